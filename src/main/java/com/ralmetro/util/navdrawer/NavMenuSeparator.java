/*
 * Divider row placed between menu groups, with id 0 and a null title. It reports type 2 and is
 * never enabled or selectable.
 */
package com.ralmetro.util.navdrawer;

public class NavMenuSeparator implements NavDrawerItem {

    private NavMenuSeparator() {

    }

    public static NavMenuSeparator create() {

        return new NavMenuSeparator();
    }

    @Override
    public int getItemId() {
        return 0;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean updatesActionBarTitle() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * All separators are equal, so refreshItems sees no change when separators stay at the same
     * positions.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof NavMenuSeparator) {
            result = true;
        }
        return result;
    }
}
