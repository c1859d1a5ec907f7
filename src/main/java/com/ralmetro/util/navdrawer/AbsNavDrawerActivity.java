/*
 * Base activity that turns a menu into a navigation drawer list and sends each row pick through
 * the options-menu path. Subclasses opt in with hasNavDrawer and the two layout id methods.
 * setContentView then calls setupDrawer, which fills a drawer menu through onCreateDrawerMenu and
 * onPrepareDrawerMenu, flattens it with buildItems into NavDrawerItem rows and hands them to a
 * NavDrawerAdapter. Clicks go through onItemClicked, wait while an open drawer closes, and end in
 * selectItem, which also checks the row and updates the title. selectedPosition is a list position
 * that counts header views, and it survives restarts through the saved state bundle.
 */
package com.ralmetro.util.navdrawer;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ralmetro.util.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbsNavDrawerActivity extends ActionBarActivity {

    /**
     * Chooses where selectItem writes the picked row's title: the action bar title or its
     * subtitle.
     */
    public enum UpdateActionBarTitleMode {

        UPDATE_TITLE,

        UPDATE_SUBTITLE
    }

    private DrawerLayout drawerLayout;

    private ListView drawerList;

    /**
     * Title captured when the drawer was set up; it is shown while the drawer is open.
     */
    CharSequence originalTitle;

    /**
     * Title to restore when the drawer closes; setTitle keeps it current.
     */
    CharSequence currentTitle;

    private BaseAdapter adapter;

    /**
     * Menu the drawer rows were built from; selectItem looks ids up in it and refreshItems
     * rebuilds from it. It stays null when only setAdapter is used.
     */
    private Menu menu;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * List position of the checked row, header views included; -1 means nothing is selected.
     */
    private int selectedPosition = -1;

    /**
     * Row clicked while the drawer was open, which onDrawerClosed runs; -1 means none.
     */
    int pendingPosition = -1;

    /**
     * Optional icon background palette, passed to each adapter built after setDrawerColors.
     */
    private int[] drawerColors = null;

    private UpdateActionBarTitleMode titleMode = UpdateActionBarTitleMode.UPDATE_TITLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Drawer setup runs here rather than in onCreate because the drawer views exist only once the
     * layout is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupDrawer();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupDrawer();
    }

    /**
     * drawerList must already have been found by setupDrawer, so call this after setContentView.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        this.drawerList.setAdapter(this.adapter);
    }

    /**
     * Keeps the menu so later selections and refreshItems can find its items, then builds rows
     * with the current theme flag and palette.
     */
    public void setupFromMenu(Menu menu) {
        this.menu = menu;
        setAdapter(new NavDrawerAdapter(this, buildItems(menu), isDarkTheme(), drawerColors));
    }

    /**
     * Flattens a menu into rows and skips hidden items. A submenu becomes a section row followed
     * by its own flattened items, which come from a recursive call with a fresh group set. The
     * first visible item of each new non-zero group gets a separator before it, unless it would be
     * the first row; e.g. A (group 0), B and C (group 5), D (group 7) give A, separator, B, C,
     * separator, D. Plain items use isCheckable for both the selectable flag and the
     * title-updating flag.
     */
    protected NavDrawerItem[] buildItems(Menu menu) {
        List<NavDrawerItem> items = new ArrayList<NavDrawerItem>();
        Set<Integer> groups = new TreeSet<Integer>();
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            if (item.isVisible()) {
                if (item.getGroupId() != 0) {
                    Integer groupId = item.getGroupId();
                    if (!groups.contains(groupId)) {
                        groups.add(groupId);
                        if (items.size() > 0) {
                            items.add(NavMenuSeparator.create());
                        }
                    }
                }
                if (item.hasSubMenu()) {
                    items.add(NavMenuSection.create(item.getItemId(), item.getTitle().toString()));
                    for (NavDrawerItem subItem : buildItems(item.getSubMenu())) {
                        items.add(subItem);
                    }
                } else {
                    items.add(NavMenuItem.create(item.getItemId(), item.getTitle().toString(), item.getIcon(), item
                            .isCheckable(), item.isCheckable()));
                }
            }
        }
        return items.toArray(new NavDrawerItem[items.size()]);
    }

    /**
     * Layout ids of the DrawerLayout and its ListView; returning 0 from either one disables the
     * drawer.
     */
    protected abstract int getDrawerLayoutResId();

    protected abstract int getDrawerListResId();

    /**
     * Subclasses return true to get a drawer at all.
     */
    protected boolean hasNavDrawer() {
        return false;
    }

    /**
     * Returns quietly when hasNavDrawer is false, when either resource id is 0 or when either view
     * is missing, which leaves the activity without a drawer.
     */
    protected void setupDrawer() {

        if (!hasNavDrawer() || getDrawerLayoutResId() == 0 || getDrawerListResId() == 0) {
            return;
        }

        // Both titles start as the activity title at setup time.
        this.currentTitle = this.originalTitle = getTitle();
        this.drawerLayout = (DrawerLayout) findViewById(getDrawerLayoutResId());
        this.drawerList = (ListView) findViewById(getDrawerListResId());

        if (this.drawerLayout == null || this.drawerList == null) {
            return;
        }

        this.drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        // With no adapter yet, rows come from a menu the subclass fills; a PopupMenu with no
        // anchor serves only as a Menu container. If either hook returns false, setup stops with
        // no adapter and no toggle.
        if (adapter == null) {
            this.menu = new PopupMenu(this, null).getMenu();
            if (!onCreateDrawerMenu(this.menu)) {
                return;
            }

            if (!onPrepareDrawerMenu(this.menu)) {
                return;
            }

            setupFromMenu(this.menu);
        } else {
            this.drawerList.setAdapter(adapter);
        }

        // An empty drawer is locked shut and gets no toggle, so the home button is left as it was.
        if (adapter.getCount() == 0) {

            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            setupDrawerShadow();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The toggle ties the drawer to the home button; its callbacks swap titles and run
            // clicks that were held back.
            this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open,
                    R.string.drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    getSupportActionBar().setTitle(currentTitle);
                    // A click made while the drawer was open runs now and is then cleared, so it
                    // fires once.
                    if (pendingPosition >= 0) {
                        selectItem(pendingPosition);
                        pendingPosition = -1;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Opening drops any stale pending click and gives refreshItems a chance to
                    // rebuild rows from the current menu state.
                    pendingPosition = -1;
                    getSupportActionBar().setTitle(originalTitle);
                    refreshItems();
                }
            };
            this.drawerLayout.setDrawerListener(this.drawerToggle);
        }
    }

    /**
     * Applies the subclass's shadow drawable to the start edge; 0 means no shadow.
     */
    protected void setupDrawerShadow() {
        if (getDrawerShadow() != 0) {
            this.drawerLayout.setDrawerShadow(getDrawerShadow(), GravityCompat.START);
        }
    }

    protected int getDrawerShadow() {
        return 0;
    }

    /**
     * Passed to the adapter to pick the separator line color.
     */
    protected boolean isDarkTheme() {
        return false;
    }

    public void setTitleMode(UpdateActionBarTitleMode titleMode) {
        this.titleMode = titleMode;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Reads selectedPosition, which counts headers, through the list rather than the adapter.
     * Returns 0 when there is no adapter or no valid selection.
     */
    public int getSelectedItemId() {
        if (this.adapter == null) {
            return 0;
        } else if (this.selectedPosition >= 0 && this.selectedPosition < this.drawerList.getCount()) {
            Object item = this.drawerList.getItemAtPosition(this.selectedPosition);
            if (item instanceof NavDrawerItem) {
                return ((NavDrawerItem) item).getItemId();
            }
        }
        return 0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toggle is null whenever setupDrawer stopped early or the drawer is empty.
        if (this.drawerToggle != null) {

            // Syncs the indicator after state restore so it matches whether the drawer is open.
            this.drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.drawerToggle != null) {

            this.drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Fallback for drawer rows whose id has no menu item, or whose item onOptionsItemSelected did
     * not handle.
     */
    protected void onDrawerItemSelected(int itemId) {
    }

    /**
     * Fill the drawer menu and return true to build rows; the default false leaves the drawer
     * without rows.
     */
    protected boolean onCreateDrawerMenu(Menu menu) {
        return false;
    }

    /**
     * Called at setup and from refreshItems on each drawer open; return true for rows to be built
     * or rebuilt.
     */
    protected boolean onPrepareDrawerMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer.
        if (this.drawerToggle != null && this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the activity.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(drawerList)) {
            this.drawerLayout.closeDrawer(this.drawerList);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reselects the saved position, which runs the full selectItem path including callbacks
        // and the title. A saved -1 with nothing selected matches the current value and is
        // skipped.
        if (savedInstanceState.containsKey("selected_navigation_item")) {
            int pos = savedInstanceState.getInt("selected_navigation_item");
            if (getSelectedPosition() != pos) {
                selectItem(pos);
            }
        }
    }

    /**
     * Stores the selected position besides the activity's own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_item", getSelectedPosition());
    }

    /**
     * Handles a row pick. The menu item with the row's id goes to onOptionsItemSelected first; if
     * that returns false or there is no such item, onDrawerItemSelected gets the id. Selectable
     * rows become the checked row. Titles change only for rows that ask for it, following
     * titleMode.
     */
    public void selectItem(int position) {

        // position in the list includes header views, the adapter index does not
        int index = position - this.drawerList.getHeaderViewsCount();

        if (this.adapter != null && index < this.adapter.getCount()) {

            Object item = this.adapter.getItem(index);

            if (item instanceof NavDrawerItem) {
                boolean selected = false;
                NavDrawerItem navItem = (NavDrawerItem) item;

                if (this.menu != null) {
                    MenuItem menuItem = this.menu.findItem(navItem.getItemId());
                    if (menuItem != null) {
                        selected = onOptionsItemSelected(menuItem);
                    }
                }
                if (!selected) {
                    onDrawerItemSelected(navItem.getItemId());
                }
                if (navItem.isSelectable()) {
                    this.drawerList.setItemChecked(position, true);
                    this.selectedPosition = position;
                } else {
                    // A row that is not selectable, such as an action, leaves the earlier row
                    // checked.
                    this.drawerList.setItemChecked(this.selectedPosition, true);
                }
                if (navItem.updatesActionBarTitle()) {
                    if (this.titleMode == UpdateActionBarTitleMode.UPDATE_TITLE) {
                        setTitle(navItem.getTitle());
                    } else if (this.titleMode == UpdateActionBarTitleMode.UPDATE_SUBTITLE) {
                        getSupportActionBar().setSubtitle(navItem.getTitle());
                    }
                }
            }
        }
    }

    /**
     * With checkDrawer true, an open drawer is closed first and the pick waits for onDrawerClosed;
     * otherwise the pick runs at once.
     */
    public void onItemClicked(int position, boolean checkDrawer) {

        if (checkDrawer && this.drawerLayout.isDrawerOpen(this.drawerList)) {
            this.pendingPosition = position;
            this.drawerLayout.closeDrawer(this.drawerList);
        } else {
            selectItem(position);
        }
    }

    /**
     * Recording currentTitle lets onDrawerClosed restore it after the drawer has shown
     * originalTitle.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.currentTitle = title;
        getSupportActionBar().setTitle(this.currentTitle);
    }

    /**
     * Finds the first adapter row with this id and turns its index into a list position by adding
     * the header count. Unknown ids do nothing.
     */
    public void selectItemById(int itemId) {
        if (this.adapter == null) {
            return;
        }

        for (int index = 0; index < this.adapter.getCount(); index++) {
            if (this.adapter.getItemId(index) == itemId) {
                selectItem(index + this.drawerList.getHeaderViewsCount());
                return;
            }
        }
    }

    /**
     * Rebuilds rows only when onPrepareDrawerMenu returns true and the new rows differ in count
     * or, by equals, at any position, so an unchanged menu keeps its adapter. After a rebuild the
     * row with the earlier selected id is checked again, while selectedPosition is left as it was.
     */
    public void refreshItems() {

        if (this.menu == null) {
            return;
        }

        int selectedItemId = getSelectedItemId();
        if (onPrepareDrawerMenu(this.menu)) {
            NavDrawerItem[] items = buildItems(this.menu);
            boolean changed = false;
            if (items.length == this.adapter.getCount()) {
                for (int i = 0; i < items.length; i++) {
                    if (!items[i].equals(this.adapter.getItem(i))) {
                        changed = true;
                        break;
                    }
                }
            } else {
                changed = true;
            }
            if (changed) {
                setAdapter(new NavDrawerAdapter(this, items, isDarkTheme(), drawerColors));
                for (int index = 0; index < this.adapter.getCount(); index++) {
                    if (this.adapter.getItemId(index) == selectedItemId) {
                        this.drawerList.setItemChecked(index + this.drawerList.getHeaderViewsCount(), true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Forwards each click with checkDrawer true, so an open drawer closes before the pick runs.
     */
    private static class DrawerItemClickListener implements ListView.OnItemClickListener {

        private final AbsNavDrawerActivity activity;

        DrawerItemClickListener(AbsNavDrawerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            this.activity.onItemClicked(position, true);
        }
    }

    /**
     * Each string must be a color that Color.parseColor accepts, such as #RRGGBB, or it throws
     * IllegalArgumentException. Only adapters built after this call use the colors.
     */
    public void setDrawerColorsFromResource(int resId) {
        String[] values = getResources().getStringArray(resId);
        int[] colors = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            colors[index] = Color.parseColor(values[index]);
        }
        setDrawerColors(colors);
    }

    public void setDrawerColors(int[] colors) {
        this.drawerColors = colors;
    }
}
