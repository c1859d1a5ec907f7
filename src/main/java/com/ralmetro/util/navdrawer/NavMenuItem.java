/*
 * Clickable drawer row that carries a menu item's id, title, icon and two flags, built only
 * through create. It reports type 1, which the adapter renders with label and icon. equals
 * compares id, title and flags but not the icon, so refreshItems keeps the adapter when only an
 * icon changed.
 */
package com.ralmetro.util.navdrawer;

import android.graphics.drawable.Drawable;

public class NavMenuItem implements NavDrawerItem {

    private int itemId;

    private String title;

    private Drawable icon;

    /**
     * A selectable row stays checked after a pick; any other row leaves the previous check in
     * place.
     */
    private boolean selectable;

    /**
     * When true, selectItem copies the title to the action bar according to the activity's title
     * mode.
     */
    private boolean updatesActionBarTitle;

    private NavMenuItem() {
    }

    public static NavMenuItem create(int itemId, String title, Drawable icon, boolean selectable,
            boolean updatesActionBarTitle) {

        NavMenuItem item = new NavMenuItem();
        item.setItemId(itemId);
        item.setTitle(title);
        item.setIcon(icon);
        item.setSelectable(selectable);
        item.setUpdatesActionBarTitle(updatesActionBarTitle);
        return item;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public int getItemId() {
        return this.itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Menu item rows are always enabled, so the list lets them be clicked.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean updatesActionBarTitle() {
        return this.updatesActionBarTitle;
    }

    public void setUpdatesActionBarTitle(boolean updatesActionBarTitle) {
        this.updatesActionBarTitle = updatesActionBarTitle;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof NavMenuItem) {
            NavMenuItem item = (NavMenuItem)o;
            if (item.getItemId() == this.getItemId()) {
                if (item.getTitle().equals(this.getTitle())) {
                    if (item.isSelectable() == this.isSelectable()) {
                        if (item.isEnabled() == this.isEnabled()) {
                            if (item.updatesActionBarTitle() == this.updatesActionBarTitle()) {
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
}
