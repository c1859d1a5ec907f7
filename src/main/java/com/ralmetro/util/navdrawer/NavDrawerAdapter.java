/*
 * Renders drawer rows in three layouts chosen by each item's type code: 1 for menu items with
 * label and icon, 0 for section headers, and 2 or any other code for separator lines. View types
 * come from the same codes, so the list only recycles a view into a row of the same kind, which
 * keeps the holder casts valid. Section and separator rows report themselves disabled, so only
 * menu items can be clicked.
 */
package com.ralmetro.util.navdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetro.util.R;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

    private LayoutInflater inflater;

    /**
     * Set from the activity's isDarkTheme; it picks the separator line color.
     */
    private boolean darkText = false;

    /**
     * Optional palette for menu item icon backgrounds; null leaves icon backgrounds unchanged.
     */
    private int[] sectionColors = null;
    
    public NavDrawerAdapter(Context context, NavDrawerItem[] values, boolean darkText, int[] sectionColors) {

        super(context, 0, values);

        this.inflater = LayoutInflater.from(context);
        this.darkText = darkText;
        this.sectionColors = sectionColors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NavDrawerItem item = getItem(position);
        return item.getItemType() == 1 ? getMenuItemView(position, convertView, parent, item)
                : item.getItemType() == 0 ? getSectionView(convertView, parent, item) : getSeparatorView(convertView,
                        parent, item);

    }

    /**
     * A fresh view gets a holder stored as its tag; a recycled view reuses that holder.
     */
    public View getMenuItemView(int position, View convertView, ViewGroup parent, NavDrawerItem item) {

        NavMenuItemHolder holder = null;
        NavMenuItem menuItem = (NavMenuItem) item;

        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.navmenu_item, parent, false);

            TextView label = (TextView) convertView.findViewById(R.id.label);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            holder = new NavMenuItemHolder();
            holder.label = label;
            holder.icon = icon;
            convertView.setTag(holder);
        }

        if (holder == null) {

            holder = (NavMenuItemHolder) convertView.getTag();
        }

        holder.label.setText(menuItem.getTitle());
        holder.icon.setImageDrawable(menuItem.getIcon());
        
        // The color index counts the menu-item rows before this position, so sections and
        // separators use up no colors. E.g. with rows section, item, item, separator, item and two
        // colors: position 4 counts two items and gets colors[0], and position 2 counts one and
        // gets colors[1].
        if (this.sectionColors != null) {
            int index = 0;
            for (int loop = 0; loop < position; loop++) {
                if (getItemViewType(loop) == 1) {
                    index++;
                }
            }
            holder.icon.setBackgroundColor(this.sectionColors[index % this.sectionColors.length]);
        }
        return convertView;
    }

    public View getSectionView(View convertView, ViewGroup parent, NavDrawerItem item) {

        NavMenuSectionHolder holder = null;
        NavMenuSection menuSection = (NavMenuSection) item;

        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.navmenu_section, parent, false);

            TextView label = (TextView) convertView.findViewById(R.id.label);
            convertView.findViewById(R.id.separator);
            holder = new NavMenuSectionHolder(this);
            holder.label = label;
            convertView.setTag(holder);
        }

        if (holder == null) {

            holder = (NavMenuSectionHolder) convertView.getTag();
        }

        holder.label.setText(menuSection.getTitle());

        return convertView;
    }

    /**
     * Separators carry no data, so the color is set once at inflation and a recycled view is
     * returned unchanged.
     */
    public View getSeparatorView(View convertView, ViewGroup parent, NavDrawerItem item) {

        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.navmenu_separator, parent, false);

            if (this.darkText) {
                convertView.findViewById(R.id.separator).setBackgroundColor(
                        getContext().getResources().getColor(android.R.color.primary_text_dark));
            } else {
                convertView.findViewById(R.id.separator).setBackgroundColor(
                        getContext().getResources().getColor(android.R.color.primary_text_light));
            }
        }

        return convertView;
    }

    /**
     * Must cover every value getItemType can return, here 0 to 2.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    /**
     * Returns the menu id, which selectItemById and refreshItems match against.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    private static class NavMenuItemHolder {

        TextView label;

        ImageView icon;
    }

    private static class NavMenuSectionHolder {

        final NavDrawerAdapter adapter;

        TextView label;

        NavMenuSectionHolder(NavDrawerAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
