/*
 * Robolectric tests of MemoMain's ad handling and its developer-page menu item. The
 * activity-context system property is set before each test and cleared after, so MemoMain can size
 * its banner. The first test fills the provider with three memos and cycles the activity and the
 * process lifecycle five times. It then checks that the list stays visible, that its title counts
 * the memos, that three item clicks each start an edit of the right memo, and that the ad slot is
 * hidden with the list above it. The second test checks the store link and its web fallback.
 */
package com.ralnerix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.MemoMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Ads through the stand-in, which never fills, and "more from developer". */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * MemoMain sizes its banner from getDisplay(), which Robolectric only allows on activities
     * created with display-bound contexts (this flag); otherwise the whole ad set-up is skipped.
     */
    private static final String ACTIVITY_CONTEXTS = "robolectric.createActivityContexts";

    @Before
    public void displayBoundActivities() {
        System.setProperty(ACTIVITY_CONTEXTS, "true");
    }

    @After
    public void resetFlag() {
        System.clearProperty(ACTIVITY_CONTEXTS);
    }

    @Test
    public void noFillKeepsListUsable() {
        // Runs the AndroidX startup initializers, which ProcessLifecycleOwner needs before it
        // follows activity starts and stops.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralnerix.memo.androidx-startup");
        for (int i = 1; i <= 3; i++) {
            ContentValues values = new ContentValues();
            values.put(MemoColumns.COLUMN_CONTENT, "memo " + i);
            // Times of 1000, 2000 and 3000 ms give a fixed newest-first order for the clicks
            // below.
            values.put(MemoColumns.COLUMN_DATETIME, i * 1000L);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MemoColumns.CONTENT_URI, values);
        }
        ActivityController<MemoMain> controller = Robolectric.buildActivity(MemoMain.class).setup();
        MemoMain main = controller.get();
        View content = main.findViewById(R.id.content);
        Lifecycle process = ProcessLifecycleOwner.get().getLifecycle();
        // Every fifth return to the foreground would show an app-open ad.
        for (int i = 0; i < 5; i++) {
            controller.pause().stop();
            // The process lifecycle notices a stop only after a short delay, so the looper is run
            // a second ahead before CREATED is checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // ProcessLifecycleOwner is a JVM singleton: it follows the first app it was set up for.
            assertEquals("process lifecycle set up by an earlier test?", Lifecycle.State.CREATED, process.getCurrentState());
            controller.restart().resume(); // restart() already runs onStart (performRestart(true))
            assertEquals(Lifecycle.State.RESUMED, process.getCurrentState());
            assertEquals(View.VISIBLE, content.getVisibility());
        }
        ShadowLooper.idleMainLooper(); // the "no fill" answers
        assertEquals(View.VISIBLE, content.getVisibility());
        TextView title = main.findViewById(R.id.list_textview);
        // The title is polled for up to 50 looper steps of 100 ms each, five seconds in all,
        // before the final check.
        for (int i = 0; i < 50 && !title.getText().toString().equals("Memo(3)"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("Memo(3)", title.getText().toString());

        // The first of every three opened memos would show an interstitial. Newest first: memo
        // i (below the header) has id 3 - i.
        ListView list = main.findViewById(R.id.listview_iphonememo_main);
        for (int i = 0; i < 3; i++) {
            // Position i + 1 skips the header row; with i = 0 the click at position 1 must open id
            // 3, the newest memo.
            list.performItemClick(null, i + 1, i);
            Intent edit = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_EDIT, edit.getAction());
            assertEquals(ContentUris.withAppendedId(MemoColumns.CONTENT_URI, 3 - i), edit.getData());
        }

        // The ad bar is found under the list layout by the platform's custom id, and its first
        // child must not be visible when no ad was filled.
        ViewGroup adBar = main.findViewById(R.id.list_layout).findViewById(android.R.id.custom);
        assertNotEquals(View.VISIBLE, adBar.getChildAt(0).getVisibility());
        // The list must end at or above the ad bar's top, so the bar never covers list rows.
        assertTrue(list.getBottom() <= adBar.getTop());
        main.finish();
    }

    @Test
    public void moreFromDeveloperOpensStorePage() {
        MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_more_from_developer));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store scheme is tried first, while a store app can resolve it.
        assertEquals(Uri.parse("market://details?id=com.ralnerix.memo.pro"), store.getData());

        // Without a store app, the web page opens instead.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.ralnerix.memo.pro");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With only a browser registered for the web intent and checkActivities on, starting the
        // store intent fails, so the menu item has to fall back to the web address.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(main.getApplication()).checkActivities(true);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_more_from_developer));
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
        main.finish();
    }
}
