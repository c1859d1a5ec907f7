/*
 * Header row for a submenu that cannot be clicked, built by create from the submenu item's id and
 * title. It reports type 0 and is never enabled, selectable or title-updating. equals compares
 * only id and title, which is how refreshItems decides whether a section changed.
 */
package com.ralmetro.util.navdrawer;

public class NavMenuSection implements NavDrawerItem {

    private String title;

    /**
     * Id of the menu item that owned the submenu, which selectItemById can match.
     */
    private int itemId;

    private NavMenuSection() {
    }

    public static NavMenuSection create(int itemId, String title) {

        NavMenuSection section = new NavMenuSection();
        section.itemId = itemId;
        section.setTitle(title);
        return section;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getItemId() {
        return this.itemId;
    }

    @Override
    public boolean updatesActionBarTitle() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof NavMenuSection) {
            NavMenuSection section = (NavMenuSection)o;
            if (section.getItemId() == this.getItemId()) {
                if (section.getTitle().equals(this.getTitle())) {
                   result = true;                    
                }
            }            
        }
        return result;
    }
    
}
