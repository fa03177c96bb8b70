/*
 * Robolectric tests of how MainActivity drives its WebView through back presses, auth deep links,
 * window flags, pause and resume, and recreation. Each test starts the activity with the shared
 * helpers in MainActivityTest and reads what the WebView was told to load or run through its
 * shadow.
 */
package com.privitor.city;

import static com.privitor.city.MainActivityTest.launch;
import static com.privitor.city.MainActivityTest.launcher;
import static com.privitor.city.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Cold and warm starts expect this deep link to become BASE plus "?app=city#access_token=t1",
     * with the fragment moved across and the query added.
     */
    static final String TOKEN = "adaqcity://auth#access_token=t1";

    static String loaded(MainActivity a) {
        // This is the URL last passed to loadUrl on the shadow, so it shows which page a launch or
        // new intent opened.
        return Shadows.shadowOf(web(a)).getLastLoadedUrl();
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void backAsksThePageFirst() {
        MainActivity a = launch(launcher()).get();
        ShadowWebView w = Shadows.shadowOf(web(a));
        // A back press first asks the page through this script, and only the value passed to the
        // callback decides what happens next.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("(window.__cityBack&&window.__cityBack())?1:0", w.getLastEvaluatedJavascript());
        // An answer of "1" means the page handled back itself, so the task stays in front.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(Shadows.shadowOf(a).isTaskMovedToBack());
        // Any other answer, here "null" from a page without the hook, sends the whole task to the
        // back instead of finishing it.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(Shadows.shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void authLinkOpensTheGameAtItsFragment() {
        assertEquals(MainActivity.BASE + "?app=city#access_token=t1", loaded(launch(link(TOKEN)).get()));
        // The error fragment is carried over the same way. It also works when the activity is set
        // up with a saved-state Bundle, so a restored launch still honours the link.
        assertEquals(MainActivity.BASE + "?app=city#error=denied",
                loaded(Robolectric.buildActivity(MainActivity.class, link("adaqcity://auth#error=denied"))
                        .setup(new Bundle()).get()));
        // A fragment with neither access_token nor error, or a host other than auth, falls back to
        // the plain START page.
        assertEquals(MainActivity.START, loaded(launch(link("adaqcity://auth#state=x")).get()));
        assertEquals(MainActivity.START, loaded(launch(link("adaqcity://other#access_token=t1")).get()));

        ActivityController<MainActivity> c = launch(launcher());
        Intent warm = link(TOKEN);
        // A link delivered to a running activity loads the same URL, and the activity's intent is
        // replaced by the new one.
        c.newIntent(warm);
        assertEquals(MainActivity.BASE + "?app=city#access_token=t1", loaded(c.get()));
        assertSame(warm, c.get().getIntent());
    }

    @Test
    public void lifecycleKeepsTheGame() {
        ActivityController<MainActivity> c = launch(launcher());
        MainActivity a = c.get();
        WebView w = web(a);
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView())
                        .getSystemBarsBehavior());

        // The pause and resume checks only hold if the activity forwards its own callbacks to the
        // WebView.
        c.pause();
        assertTrue(Shadows.shadowOf(w).wasOnPauseCalled());
        c.resume();
        assertTrue(Shadows.shadowOf(w).wasOnResumeCalled());
        // After the WebView resumes, the page is also told through its optional __cityResume hook.
        assertEquals("window.__cityResume&&window.__cityResume()",
                Shadows.shadowOf(w).getLastEvaluatedJavascript());

        // A history entry is pushed here so that, after recreation, the new WebView can be seen to
        // reopen this page and not START.
        Shadows.shadowOf(w).pushEntryToHistory(MainActivity.BASE + "trade");
        c.recreate();
        assertNotEquals(a, c.get());
        // The old WebView must be destroyed when the old activity goes away.
        assertTrue(Shadows.shadowOf(w).wasDestroyCalled());
        assertEquals(MainActivity.BASE + "trade", web(c.get()).getUrl());
    }
}
