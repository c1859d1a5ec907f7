package com.ralmetro.emoney.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Contains all transaction categories found in the database.
 */
public class Categories
{
    /* Data */
    protected Set<Category> categorySet = new TreeSet<Category>(new CategoryComparator());
    /**
     * Both collections hold the same Category instances. getById() reads this map, and the parent
     * lookups in Category go through it.
     */
    protected Map<Long, Category> categoriesById = new HashMap<Long, Category>();

    /**
     * Load all transaction categories from the database.
     */
    public void load()
    {
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = "name";
        Cursor cursor;

        // Clearing both collections makes load() a full refresh. Category.save() and delete() call
        // it after every write.
        categorySet.clear();
        categoriesById.clear();

        cursor = Database.getDatabase().query(
                "category",
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);

        // Every row goes into the ID map before any is added to the sorted set. The comparator and
        // breakParentCycle() walk parents by ID, and that fails for parents not loaded yet.
        while (cursor.moveToNext())
        {
            // The constructor's own cycle check only sees the rows read so far, so it is repeated
            // once the map is complete.
            Category category = new Category(cursor);

            // Allow referencing this by ID while the list is being built
            categoriesById.put(category.getId(), category);
        }

        cursor.close();

        // Now that all the categories are fully loaded (with parents), add them to the categories list
        for (Category category: categoriesById.values())
        {
            // Be sure that no category is listed as a descendant of itself
            category.breakParentCycle();

            // Now add it
            categorySet.add(category);
        }
    }

    /**
     * @return all transaction categories in the database
     */
    public Set<Category> getAll()
    {
        // This is the live set, not a copy.
        return categorySet;
    }

    /**
     * @return an array of all categories matching the given type. If type is null, all categories are returned.
     */
    public Category[] getArrayByType(Category.Type type)
    {
        List<Category> list = getListByType(type);

        return list.toArray(new Category[list.size()]);
    }

    /**
     * @return a list containing all transaction categories
     */
    public List<Category> getList()
    {
        List<Category> list = new ArrayList<Category>();

        // Returns a new list in tree order: by type, then each parent before its children, with
        // siblings sorted by name.
        for (Category category: categorySet) list.add(category);

        return list;
    }

    /**
     * @return a list of all categories matching the given type. If type is null, all categories are returned.
     */
    public List<Category> getListByType(Category.Type type)
    {
        List<Category> list;

        if (type == null)
        {
            list = getList();
        }
        else
        {
            list = new ArrayList<Category>();
            for (Category category: categorySet)
                if (category.getType() == type)
                    list.add(category);
        }

        return list;
    }

    /**
     * @return a list containing all the top level transaction categories of the given type.
     */
    public List<Category> getTopLevelByType(Category.Type type)
    {
        List<Category> list = new ArrayList<Category>();

        for (Category category: categorySet)
            if (category.isTopLevel() && category.getType() == type)
                list.add(category);

        return list;
    }

    /**
     * @return a list containing the names of all transaction tags.
     */
    public List<String> getTagNames()
    {
        List<String> list = new ArrayList<String>();

        Cursor cursor = Database.getDatabase().query(
            "category_tag",                     /* table */
            new String[] { "name" },            /* columns */
            null,                               /* selection */
            null,                               /* selectionArgs */
            null,                               /* groupBy */
            null,                               /* having */
            null);                              /* orderBy */

        while (cursor.moveToNext())
        {
            list.add(cursor.getString(0));
        }

        cursor.close();

        return list;
    }

    /**
     * @return the transaction category with the given <code>id</code>.
     * If id is zero, return <code>null</code>.
     * If id is less than zero, return a new, unsaved category whose type is
     * the category type at index <code>-id - 1</code>.
     */
    public Category getById(long id)
    {
        Category category = null;

        // Positive IDs are looked up among the loaded categories. An ID that is not loaded gives
        // null.
        if (id > 0)
        {
            category = categoriesById.get(id);
        }
        else if (id != 0)
        {
            // Negative IDs stand for type roots, using the index -id - 1: -1 gives Income, -2
            // Expense and -3 Transfer. Each call returns a new unsaved category with ID 0.
            int i = (-(int)id) - 1;

            // An out-of-range negative ID such as -4 gives null.
            if (i >= 0 && i < Category.Type.values().length)
            {
                Category.Type type = Category.Type.values()[i];

                category = new Category();
                category.setType(type);
            }
        }

        return category;
    }

    /**
     * @return the transaction category associated with the given <code>tag-name</code>.
     */
    public Category getByTag(String tag)
    {
        Category category = null;

        Cursor cursor = Database.getDatabase().query(
            "category_tag",                         /* table */
            new String[] { "category_id" },         /* columns */
            "name = ?",                             /* selection */
            new String[] { tag },                   /* selectionArgs */
            null,                                   /* groupBy */
            null,                                   /* having */
            null);                                  /* orderBy */

        // Only the first row for the tag is used. The ID is read as text and parsed, so a
        // non-numeric value throws NumberFormatException.
        if (cursor.moveToFirst())
        {
            long categoryId = Long.valueOf(cursor.getString(0));

            category = getById(categoryId);
        }

        cursor.close();

        return category;
    }

    /**
     * Remove the given category from the set of categories.
     */
    public void remove(Category category)
    {
        // The set must be updated first, because its comparator resolves parents through the ID
        // map. Removal only finds the category if its type, parent and name are unchanged since it
        // was loaded.
        categorySet.remove(category);
        categoriesById.remove(category.getId());
    }

    /**
     * Take the given category out of the set of categories before its name, type or parent is
     * changed, while remove() can still find it. Category.save() reloads the set afterwards.
     */
    public void beginEdit(Category category)
    {
        remove(category);
    }

    /**
     * Associate the given <code>tag</code> name with the specified transaction <code>category</code>.
     */
    public void setCategoryTag(Category category, String tag)
    {
        category.setTag(tag);
    }

    /**
     * This class is used to compare Category objects to be able to list them in tree structure.
     */
    public static class CategoryComparator implements Comparator
    {

        @Override
        public int compare(Object first, Object second)
        {
            // A non-Category argument throws ClassCastException.
            return compareCategories((Category)first, (Category)second);
        }

        public int compareCategories(Category first, Category second)
        {
            if (first.getId() == second.getId())
            {
                return 0;
            }
            if (first.getType().ordinal() < second.getType().ordinal())
            {
                return -1;
            }
            if (first.getType().ordinal() > second.getType().ordinal())
            {
                return 1;
            }
            // Siblings with identical names compare as 0, so the TreeSet keeps only the first of
            // them.
            if (first.getParentId() == second.getParentId())
            {
                return first.getName().compareTo(second.getName());
            }
            if (first.getId() == second.getParentId()) return -1;
            if (first.getParentId() == second.getId()) return 1;
            // Otherwise the deeper side, or each side at equal depth, is replaced by its parent and
            // the comparison is retried. For C under B under A against a top-level D, this compares
            // B with D, then A with D by name.
            Category firstParent = first.getParent();
            Category secondParent = second.getParent();
            // If no parent, compare categories' names
            if (firstParent == null && secondParent == null)
            {
                // This case is reached when the parent IDs differ but neither parent resolves, for
                // example when the parent ID is not loaded.
                return first.getName().compareTo(second.getName());
            }
            if (firstParent == null && secondParent != null)
            {
                return compareCategories(first, secondParent);
            }
            if (firstParent != null && secondParent == null)
            {
                return compareCategories(firstParent, second);
            }
            if (first.getDepth() > second.getDepth()) return compareCategories(firstParent, second);
            if (first.getDepth() < second.getDepth()) return compareCategories(first, secondParent);
            return compareCategories(firstParent, secondParent);
        }
    }
}
