/*
 * Shows a changelog screen that hosts a ChangelogFragment for a given XML resource id.
 * showOnUpgrade compares the app's versionCode with the one stored in the private "changelog"
 * preferences and opens the screen through launch only on an upgrade. launch passes the resource
 * id as the "resid" extra, which onCreate hands on to the fragment.
 */
package com.ralmetro.util.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.ralmetro.util.R;

public class ChangelogActivity extends ActionBarActivity {

    public static void showOnUpgrade(Activity activity, int resid) {
        try {
            int version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionCode;
            SharedPreferences prefs = activity.getSharedPreferences("changelog", Context.MODE_PRIVATE);
            int lastVersion = prefs.getInt("lastVersion", 0);
            // A stored 0 means first run, so no changelog is shown then; e.g. stored 5 and current
            // 7 launches it, while an equal or lower version does nothing.
            if (lastVersion>0 && version > lastVersion) {
                launch(activity, resid);
            }
            // The version is saved whenever it rose, first run included, so the changelog appears
            // once per upgrade; commit writes before returning.
            if (version > lastVersion) prefs
                    .edit()
                    .putInt("lastVersion", version)
                    .commit();
        } catch(PackageManager.NameNotFoundException nnfe) {
        }
    }

    public static void launch(Activity activity, int resourceId) {
        Intent launchIntent = new Intent(activity, ChangelogActivity.class);
        launchIntent.putExtra("resid", resourceId);
        activity.startActivity(launchIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Add the fragment only on first creation; afterwards it is restored from the saved state.
        if (savedInstanceState == null) {
            Fragment changelog = ChangelogFragment.newInstance(getIntent().getIntExtra("resid", 0));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, changelog);
            ft.commit();
        }
    }
}
