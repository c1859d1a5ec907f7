/*
 * Reads a changelog XML resource with a pull parser and shows its versions as a list. The resource
 * id arrives in the "resid" argument set by newInstance; onViewCreated calls loadEntries, which
 * walks from the changelog element through its version children, builds ChangelogEntry objects in
 * readVersion, adds them through addEntry to a TreeSet, and then binds them through
 * ChangelogAdapter. The helpers nextTagName, skipElement and seekTag share the parser position, so
 * each one works from where the previous one left it.
 */
package com.ralmetro.util.app;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.util.R;

import java.io.IOException;
import java.util.Collection;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment listing the changes read from a changelog XML resource.
 */
public class ChangelogFragment extends ListFragment {

    protected String appName;

    /**
     * Ordered by ChangelogEntry.compareTo: highest code first, with any later entry of the same
     * code dropped.
     */
    protected Collection<ChangelogEntry> entries = new TreeSet<ChangelogEntry>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param xmlResId The id of the changelog resource.
     * @return A Instance of fragment ChangelogFragment.
     */
    public static ChangelogFragment newInstance(int xmlResId) {
        ChangelogFragment fragment = new ChangelogFragment();
        Bundle args = new Bundle();
        args.putInt("resid", xmlResId);
        fragment.setArguments(args);
        return fragment;
    }

    public ChangelogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_changelog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments are present whenever the fragment came from newInstance; without them the list
        // gets no adapter.
        if (getArguments() != null) {
            loadEntries();
            ChangelogAdapter adapter = new ChangelogAdapter(getActivity(), entries);
            getListView().setAdapter(adapter);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void loadEntries()
    {
        XmlResourceParser parser = openParser();;
        if (parser==null) return;
        // seekTag scans start tags in document order until the first end tag, so the changelog
        // element must open before any element closes.
        if (seekTag(parser,"changelog")) {
            appName = parser.getAttributeValue(null, "appName");
            String tagName;
            while ((tagName = nextTagName(parser))!=null) {
                if (tagName.equals("version")) {
                    readVersion(parser);
                }
                // After readVersion the parser sits on the version's end tag, where this returns
                // at once; for other children it moves on to the next end tag.
                skipElement(parser);
            }
            skipElement(parser);
        }
        parser.close();
    }

    protected XmlResourceParser openParser() {
        int xmlResId = getArguments().getInt("resid", 0);
        XmlResourceParser parser = getResources().getXml(xmlResId);
        try {
            // Advance until the parser reports the start of the document
            int eventType = parser.next();
            while (eventType != XmlPullParser.START_DOCUMENT) {
                eventType = parser.next();
            }
            return parser;
        } catch (XmlPullParserException e) {
            Log.e("Changelog", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Changelog", e.getMessage(), e);
        }
        // On a parse or read error the parser is closed and null returned, so loadEntries loads
        // nothing.
        if (parser != null) parser.close();
        return null;
    }

    protected String nextTagName(XmlResourceParser parser) {
        try {
            // Returns the name of the next start tag, or null when an end tag, the end of the
            // document or an error comes first; null thus signals that the current element has no
            // more children.
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        return null;
                    case XmlPullParser.START_TAG:
                        return parser.getName();
                    default:
                        //ignore any other events
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e("Changelog", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Changelog", e.getMessage(), e);
        }
        return null;
    }

    protected void skipElement(XmlResourceParser parser) {
        try {
            // Starts from the current event, so a parser already on an end tag does not move;
            // otherwise it advances to the next end tag of any element.
            int eventType = parser.getEventType();
            while (eventType!=XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.END_TAG) {
                    return;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e("Changelog", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Changelog", e.getMessage(), e);
        }
    }

    protected boolean seekTag(XmlResourceParser parser, String tagName) {
        String nextTagName;
        while ((nextTagName = nextTagName(parser))!=null) {
            if (nextTagName.equals(tagName)) {
                return true;
            }
        }
        return false;
    }

    protected void readVersion(XmlResourceParser parser) {
        String versionName = parser.getAttributeValue(null, "name");
        // A missing code attribute gives 0.
        int code = parser.getAttributeIntValue(null, "code", 0);
        String date = parser.getAttributeValue(null, "date");
        ChangelogEntry entry = new ChangelogEntry(versionName, code, date);
        String tagName;
        while ((tagName = nextTagName(parser))!=null) {
            if (tagName.equals("change")) {
                String text = parser.getAttributeValue(null, "text");
                // Change elements without a text attribute or with empty text are ignored, and any
                // other child element is skipped as well.
                if ((text!=null) && !text.isEmpty()) entry.addChange(text);
            }
            skipElement(parser);
        }
        addEntry(entry);
    }

    public void addEntry(ChangelogEntry entry) {
        // A version with no kept changes is left out of the list.
        if (entry.getChanges().size()>0) {
            entries.add(entry);
        }
    }

}
