/*
 * Launches one activity the way the home screen would and reports what it shows. The launch intent
 * comes from the package manager unless the launch.activity system property names a component; the
 * activity is then built, set up, made visible, and the main looper is run for 500 ms. After that,
 * every shown non-empty text is printed depth-first and the decor view is drawn into a bitmap
 * written as a PNG. A StandInServer is started and pointProperties called before anything is
 * built.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetro.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: does what the host (Android) does and no more. Robolectric creates eMoneyApp from the
 * manifest; this launches the manifest's launcher activity (or -Dlaunch.activity=...), prints the texts on
 * screen and writes target/launch.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        new StandInServer().start().pointProperties();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // A name starting with "." is resolved against the package name, so ".MainActivity"
            // becomes the package name followed by ".MainActivity"; any other value is used as a
            // full class name.
            intent = new Intent().setComponent(new ComponentName(context,
                    name.startsWith(".") ? context.getPackageName() + name : name));
        }
        // asSubclass throws ClassCastException if the named class is not an Activity, so a wrong
        // launch.activity fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getName() + ": " + activity.getTitle());
        printTexts(root);
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, which a
        // decor view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/launch.png");
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden group skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
