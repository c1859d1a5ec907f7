package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A category is used to classify transactions.
 */
public class Category
{
    /**
     * The ordinal order sets the category sort order in Categories and the -1, -2, -3 mapping in
     * Categories.getById(). Reordering the constants changes both.
     */
    public enum Type
    {
        Income, Expense, Transfer
    }

    /* Data */
    protected long categoryId = 0;
    protected String name = "";
    protected String description = "";
    protected int color = 0;
    protected int iconId  = 0;
    protected Type type = Type.Expense;
    /**
     * 0 means top-level.
     */
    protected long parentId = 0;

    /**
     * Default constructor. Constructs a new, empty category.
     */
    public Category()
    {
        iconId = Icons.getCurrencyIcon(Icons.IconSet.Category);
    }

    /**
     * Constructs a new category populated with data from the given cursor.
     *
     * @param cursor Cursor to read data from; usually a query on the category table.
     */
    public Category(Cursor cursor)
    {
        categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));

        String stype = cursor.getString(cursor.getColumnIndex("type"));
        // The stored codes are '+' for Income, '-' for Expense and '>' for Transfer. Any other
        // value keeps the Expense default.
        if (stype.equals("+")) type = Type.Income;
        else if (stype.equals("-")) type = Type.Expense;
        else if (stype.equals(">")) type = Type.Transfer;

        // The name is not normalized the same way.
        if (description == null) description = "";

        // Load category color
        String strColor = cursor.getString(cursor.getColumnIndex("color"));
        try
        {
            // Colors are stored as RRGGBB without '#', and Color.parseColor needs the '#'. A null
            // or unparsable value ends up as color 0.
            if (!strColor.startsWith("#")) strColor = "#" + strColor;
            color = Color.parseColor(strColor);
        }
        catch (Exception e)
        {
            color = 0;
        }

        // Load category icon
        iconId = new Icons(Icons.IconSet.Category).getIcon(cursor.getInt(cursor.getColumnIndex("icon")));

        breakParentCycle();
    }

    /**
     * Returns a copy of this object
     */
    @Override
    public Object clone()
    {
        // Every field is copied, including the ID, so saving the copy updates the same row.
        Category other = new Category();

        other.categoryId = getId();
        other.name = getName();
        other.description = getDescription();
        other.parentId = getParentId();

        other.iconId = getIconId();

        other.color = getColor();

        other.type = getType();

        return other;
    }

    @Override
    public String toString()
    {
        // Builds the full path, e.g. "Home - Utilities - Power". The loop ends only because parent
        // chains are kept acyclic.
        Category cat = this;
        String name = getName();

        for(;;)
        {
            cat = cat.getParent();
            if (cat == null) return name;
            name = cat.getName() + " - " + name;
        }
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality uses the name, ignoring case, plus the type; the ID is not compared.
        Category cat = (Category) object;

        return cat != null &&
                getName().compareToIgnoreCase(cat.getName()) == 0 &&
                type == cat.type;
    }

    /**
     * Static Constructor. Loads the category found by the given <code>id</code>.
     *
     * @param id ID of category to load.
     * @return the category found, or <code>NULL</code> if no record matches the given <code>id</code>.
     */
    public static Category findById(long id)
    {
        // Returns null for 0 or an unknown ID, and an unsaved type root for -1 to -3.
        return Database.getCategories().getById(id);
    }

    /**
     * Save the category to the database by inserting a new record or updating the existing one.
     * This method updates the value of the <code>id</code> property if the record is inserted.
     */
    public void save()
    {
        // Every save reloads the whole collection. Category objects held elsewhere are then no
        // longer the instances that Categories returns.
        SQLiteDatabase db = Database.getDatabase();
        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("description", description);

        // Save category color as RRGGBB
        String strColor = String.format("%02X%02X%02X",
                Color.red(color),
                Color.green(color),
                Color.blue(color));
        // Alpha is dropped here: 0x80336699 is stored as "336699" and reads back as the opaque
        // color 0xFF336699.
        values.put("color", strColor);

        values.put("parent_id", parentId);
        // The column holds the icon's position in the category icon set, not the resource ID. An
        // icon ID of 0 is stored as NULL.
        if (iconId != 0)
            values.put("icon", new Icons(Icons.IconSet.Category).indexOf(iconId));
        else
            values.putNull("icon");

        switch (type)
        {
            case Income:
                values.put("type", "+");
                break;
            case Expense:
                values.put("type", "-");
                break;
            case Transfer:
                values.put("type", ">");
                break;
            default:
                break;
        }

        // ID 0 means not saved yet. SQLiteDatabase.insert returns -1 on failure, and that value
        // then becomes the ID.
        if (categoryId == 0)
        {
            // Insert a new category
            categoryId = db.insert("category", null, values);
            Database.notifyChange(Database.Method.INSERT, "category", categoryId);
        }
        else
        {
            // Update existing category
            String where = "_id = ?";
            String[] whereArgs = new String[] { String.valueOf(categoryId) };
            db.update("category", values, where, whereArgs);
            Database.notifyChange(Database.Method.UPDATE, "category", categoryId);
        }

        // Reload all categories from the database so we can reflect changes
        Database.getCategories().load();
    }

    /**
     * Remove this category from the database and move its subcategories to its parent.
     *
     * @return <code>true</code> if this category was deleted successfully.
     */
    public boolean delete()
    {
        boolean deleted = false;

        // Unsaved categories and type roots (ID 0) are not deleted, and the method returns false
        // for them.
        if (categoryId > 0)
        {
            SQLiteDatabase db = Database.getDatabase();
            String where = "_id = ?";
            String[] whereArgs = new String[] { String.valueOf(categoryId) };

            // The children are read from the collection loaded before this delete, so
            // getChildren() and getParent() still see this category.
            db.delete("category", where, whereArgs);
            Database.notifyChange(Database.Method.DELETE, "category", categoryId);

            // Move subcategories to this category's old parent
            for (Category child: getChildren())
            {
                // Each child.save() reloads the whole collection. The child list was taken once,
                // before the loop started.
                child.setParent(getParent());
                child.save();
            }

            // Reload all categories from the database so we can reflect changes
            Database.getCategories().load();

            deleted = true;
        }

        return deleted;
    }

    /**
     * @return category ID
     */
    public long getId()
    {
        return categoryId;
    }

    /**
     * @return category name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set category name.
     * @param name New name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return category description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set category description.
     * @param description New description.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return color associated with this category.
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Set the color associated with this category.
     *
     * @param color New category color.
     */
    public void setColor(int color)
    {
        this.color = color;
    }

    /**
     * @return resource ID of the icon associated with this category.
     */
    public int getIconId()
    {
        return iconId;
    }

    /**
     * Set the icon associated with this category.
     *
     * @param iconId New icon (resource ID).
     */
    public void setIconId(int iconId)
    {
        this.iconId = iconId;
    }

    /**
     * @return category type.
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Set category type.
     *
     * @param type New category type.
     */
    public void setType(Type type)
    {
        this.type = type;
    }

    /**
     * @return parent category ID.
     */
    public long getParentId()
    {
        return parentId;
    }

    /**
     * @return parent category, or <code>null</code> if this is a top-level category.
     */
    public Category getParent()
    {
        // Also returns null when the parent ID is not loaded.
        return parentId == 0 ? null : findById(parentId);
    }

    /**
     * Set parent category ID.
     *
     * @param parentId New parent category ID.
     */
    public void setParentId(long parentId)
    {
        // The cycle check may reset the parent to 0, so the value read back can differ from the
        // argument.
        this.parentId = parentId;

        // Make sure there isn't a cycle anywhere in the parent chain, which would cause infinite recursion
        breakParentCycle();
    }

    /**
     * Set parent category by category object.
     *
     * @param parent Parent category.
     */
    public void setParent(Category parent)
    {
        if (parent == null)
            setParentId(0);
        else
            setParentId(parent.getId());
    }

    /**
     * @return whether this category is a top-level category.
     */
    public boolean isTopLevel()
    {
        return parentId == 0;
    }

    /**
     * @return the list of subcategories directly under this category.
     * This is equivalent to <code>getSubcategories(false)</code>.
     *
     * @see #getSubcategories(boolean)
     */
    public List<Category> getChildren()
    {
        return getSubcategories(false);
    }

    /**
     * @return the depth of a category. The depth value is the number
     * of levels above a category; therefore, all top-level categories
     * have a depth of zero.
     */
    public int getDepth()
    {
        int depth = 0;
        Category c = this;

        // For example, a category directly under a top-level category has depth 1.
        while ((c = c.getParent()) != null)
            depth++;

        return depth;
    }

    /**
     * @return a list of subcategories. If no subcategories are found for the current category,
     * an empty list is returned. If <code>recursive</code> is <code>true</code>, the returned
     * list contains all categories that are hierarchically under the current category.
     *
     * @param recursive If <code>true</code>, return all subcategories hierarchically under this category
     */
    public List<Category> getSubcategories(boolean recursive)
    {
        List<Category> list;

        // ID 0 is a type root from Categories.getById(-n). Its children are the top-level
        // categories of its type, and its descendants are all categories of that type.
        if (getId() == 0)
        {
            // List top-level categories or all categories (if recursive)
            list = recursive ?
               Database.getCategories().getListByType(getType()) :
               Database.getCategories().getTopLevelByType(getType());
        }
        else
        {
            // Get specified category's children
            list = new ArrayList<Category>();
            // Depth-first: each child is followed by its own descendants, in the collection's
            // sorted order.
            for (Category cat: Database.getCategories().getAll())
            {
                if (cat.getParentId() == getId())
                {
                    list.add(cat);
                    if (recursive) list.addAll(cat.getSubcategories(recursive));
                }
            }
        }

        return list;
    }

    /**
     * Set an (optional) tag name for this category.
     * @param newName New tag name.
     */
    public void setTag(String newName)
    {
        // A tag names one category. A new tag is inserted. A tag held by another category is
        // moved to this one. Otherwise nothing is written.
        SQLiteDatabase db = Database.getDatabase();
        ContentValues values = new ContentValues();

        values.put("category_id", categoryId);
        values.put("name", newName);

        // Find out if the given name is already taken
        Category otherCategory = Database.getCategories().getByTag(newName);
        if (otherCategory == null)
        {
            // Name not in category_tag table; insert new record
            db.insert("category_tag", null, values);
        }
        else if (otherCategory.getId() != categoryId)
        {
            // Update existing category tag
            String where = "name = ?";
            String[] whereArgs = new String[] { newName };
            db.update("category_tag", values, where, whereArgs);
        }
    }

    /**
     * @return transactions assigned to this category, and all its subcategories, between the given dates.
     *
     * @param dates Date range to filter transactions by.
     */
    public Transactions getTransactions(DateRange dates)
    {
        // 7 = 1 + 2 + 4, the Income, Expense and Transfer flags used below, so all types are
        // included.
        return getTransactionsFiltered(dates, 7);
    }

    /**
     * @return transactions with a specified type assigned to this category, and
     * all its subcategories, between the given dates.
     *
     * @param dates Date range of transactions.
     * @param tranType Transaction type. The value is a logical sum of transaction type flags.
     */
    public Transactions getTransactionsFiltered(DateRange dates, int tranType)
    {
        Filter filter = new Filter(dates);

        // For a type root, the passed flags are replaced by the single flag of its type, and no
        // category condition is set.
        if (getId() == 0)
        {
            // If we're dealing with the topmost category (e.g. income instead of gifts), then only fetch
            // transactions with the same category type.
            switch (getType())
            {
            case Expense:
                tranType = 2;
                break;
            case Income:
                tranType = 1;
                break;
            case Transfer:
                tranType = 4;
                break;
            }
        }
        else filter.setCategory(this, true);

        filter.setFlags(tranType);

        return new Transactions(filter);
    }

    /**
     * @return transactions assigned to this category, and all its subcategories, that
     * satisfy a set of conditions.
     *
     * @param filter <code>Filter</code> whose conditions the returned transactions must meet.
     */
    public Transactions getTransactionsWith(Filter filter)
    {
        // The category condition is set on the clone, not on the given filter.
        Filter myFilter = (Filter)filter.clone();

        myFilter.setCategory(this, true);

        return new Transactions(myFilter);
    }

    /**
     * @return true if this category is a subcategory to other
     */
    public boolean isDescendantOf(Category other)
    {
        // Ancestors are matched with equals(), so by name and type, not by ID.
        Category parent = getParent();

        if (parent != null)
            if (parent.equals(other)) return true;
            else return parent.isDescendantOf(other);
        else return false;
    }

    /**
     * Make sure there isn't a cycle anywhere in the parent chain, which would cause infinite recursion.
     */
    public void breakParentCycle()
    {
        // Walks up the chain, recording each category. For A under B, B under C and C under A: A,
        // B and C are recorded, A comes up again, and C, the last new one, gets parent 0. A
        // category that is its own parent gets parent 0 directly.
        List<Long> parents = new ArrayList<Long>();
        Category last = null;
        Category parent = this;

        parents.add(parent.getId());

        while ((parent = parent.getParent()) != null)
        {
            // Ancestors are matched by ID, so a repeated name and type is no cycle.
            if (parents.contains(parent.getId()))
                break;
            parents.add(parent.getId());
            last = parent;
        }

        // The chain reached a top-level category, so there is no cycle
        if (parent == null)
            return;

        // Only the in-memory object changes; nothing is saved here.
        if (last != null)
            last.setParentId(0);
        else
            parentId = 0;
    }
}
