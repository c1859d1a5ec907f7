/*
 * Common contract for drawer rows: type code, id, title and behaviour flags.
 */
package com.ralmetro.util.navdrawer;

public interface NavDrawerItem {
    
    int getItemType();

    int getItemId();

    String getTitle();

    boolean updatesActionBarTitle();

    boolean isEnabled();
    
    boolean isSelectable();

}
