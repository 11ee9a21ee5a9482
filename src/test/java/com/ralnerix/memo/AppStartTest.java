/*
 * Starts whatever activity the manifest names as launcher, through the real application class, and
 * checks the empty first screen. With no memos inserted the title must read Memo(0) and the empty
 * view must be visible. The decor view is then drawn into a bitmap in native graphics mode, on a
 * 360 by 640 dp xhdpi screen, and written as a PNG whose size is checked.
 */
package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralnerix.memo.ui.MemoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the manifest's MAIN/LAUNCHER activity through MemoApp,
 * prints the list's title and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherShowsEmptyList() throws Exception {
        MemoApp app = (MemoApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so the test follows the manifest
        // rather than a fixed activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted work so the list's title and empty view are set before they are read.
        ShadowLooper.idleMainLooper();

        String title = ((TextView) activity.findViewById(R.id.list_textview)).getText().toString();
        System.out.println("List title: " + title);
        assertEquals("Memo(0)", title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smslist_emptyview).getVisibility());

        View root = activity.getWindow().getDecorView();
        // At xhdpi, two pixels per dp, a full-screen decor view gives a bitmap of 720 by 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
