/*
 * Renders ChangelogEntry items as list rows, each with a "v"-prefixed version name, a formatted
 * date and an HTML bullet list of changes loaded into a WebView.
 */
package com.ralmetro.util.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmetro.util.R;

import java.util.Collection;

public class ChangelogAdapter extends ArrayAdapter<ChangelogEntry> {

    public ChangelogAdapter(Context context, Collection<ChangelogEntry> entries) {
        // Entries are copied to an array in the collection's iteration order; from the fragment's
        // TreeSet that is highest code first.
        super(context, R.layout.changelog_entry, entries.toArray(new ChangelogEntry[entries.size()]));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only refilled; a new row is inflated when none is passed.
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.changelog_entry, null);
        }
        ChangelogEntry entry = getItem(position);
        TextView versionName = (TextView)convertView.findViewById(R.id.versionName);
        WebView changes = (WebView)convertView.findViewById(R.id.changes);
        TextView date = (TextView)convertView.findViewById(R.id.date);
        versionName.setText("v"+entry.getName());
        date.setText(entry.getDate());
        // Each change becomes one list item, e.g. changes A and B give
        // <ul><li>A</li><li>B</li></ul>.
        String changeText = "<ul>";
        for (String change : entry.getChanges()) {
            changeText += "<li>"+change+"</li>";
        }
        changes.loadData(changeText+"</ul>", "text/html; charset=utf-8", "utf-8");
        return convertView;
    }

}
