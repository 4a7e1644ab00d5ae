/*
 * Opens the app as the launcher would, without BoardTestBase: no preferences are set and the
 * tables are not cleared first. Then it checks the first screen and saves a picture of it.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.dortatix.sketchtaskplanner.R;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the launcher activity of the manifest, as Android would, and saves its window as target/app-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardStartTest {

    @Test
    public void launcherStartsOnBoardAndSavesPicture() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortatix.sketchtaskplanner");
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(ListActivity.class, launch).setup().get();
        // Waits for the empty Next page to show its picture (the lists load on background threads).
        View empty = activity.findViewById(R.id.emptyListImage);
        // Up to 200 rounds of a 20 ms real sleep and a looper run, about four seconds, for the
        // background load to show the empty picture.
        for (int i = 0; i < 200 && empty.getVisibility() != View.VISIBLE; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Three tabs, with the first one selected.
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is taken relative to the working directory of the test run.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that the picture was written.
        assertTrue(png.length() > 0);
    }
}
