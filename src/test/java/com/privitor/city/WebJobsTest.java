/*
 * Drives MainActivity's WebViewClient directly, covering request interception, link routing and
 * renderer crashes. Interception serves assets under the app's host and answers misses with either
 * a link page or a 404. It leaves other hosts to the network. Link routing either keeps a URL in
 * the WebView, opens the browser at SITE, loads an auth deep link in place, or drops it.
 */
package com.privitor.city;

import static com.privitor.city.MainActivityTest.body;
import static com.privitor.city.MainActivityTest.launch;
import static com.privitor.city.MainActivityTest.launcher;
import static com.privitor.city.MainActivityTest.request;
import static com.privitor.city.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    /**
     * The app's own origin, whose paths are served from assets rather than fetched.
     */
    static final String H = "https://" + MainActivity.HOST;
    ActivityController<MainActivity> c;
    MainActivity a;
    WebView w;
    /**
     * The client is fetched once after launch and reused, since every test runs against the same
     * activity.
     */
    WebViewClient client;

    @Before
    public void start() {
        c = launch(launcher());
        a = c.get();
        w = web(a);
        client = Shadows.shadowOf(w).getWebViewClient();
    }

    WebResourceResponse get(String url, boolean mainFrame) {
        return client.shouldInterceptRequest(w, request(url, mainFrame));
    }

    /** Whether the link was consumed, and the URL of the browser intent it started, if any. */
    String follow(String url, boolean consumed) {
        // Asserting the consumed flag here lets each call check both the return value and any
        // intent started as a side effect.
        assertEquals(consumed, client.shouldOverrideUrlLoading(w, request(url, true)));
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test
    public void assetsAreServedAndMissesGetTheLinkPageOrA404() throws Exception {
        // The asset path and START must serve identical bytes.
        assertEquals(body(get(MainActivity.START, true)), body(get(H + "/stonkmarket/index.html", true)));
        // A sub-frame miss under stonkmarket gets a small page whose link points at the same path
        // and query on SITE.
        String link = body(get(H + "/stonkmarket/trade?pair=adaq", false));
        assertTrue(link, link.contains("href='" + MainActivity.SITE + "/stonkmarket/trade?pair=adaq'"));
        assertTrue(body(get(H + "/elsewhere/", false)).contains(MainActivity.SITE + "/elsewhere/"));
        // A main-frame miss gets a 404 instead of the link page. A missing file such as logo.png
        // also gets a 404, even from a sub-frame.
        assertEquals(404, get(H + "/stonkmarket/trade", true).getStatusCode());
        assertEquals(404, get(H + "/stonkmarket/logo.png", false).getStatusCode());
        // Hosts other than the app's own return null, so the WebView loads them normally.
        assertNull(get("https://city-site.example/stonkmarket/", false));
    }

    @Test
    public void linksLoadInPlaceOrOpenTheBrowser() {
        // A link under BASE is not consumed, so it loads inside the WebView and starts nothing.
        assertNull(follow(MainActivity.BASE + "trade", false));
        // Any other path on the app's host opens the browser at SITE with the same path, query and
        // fragment.
        assertEquals(MainActivity.SITE + "/docs/x?a=1#b", follow(H + "/docs/x?a=1#b", true));
        // A Supabase authorize URL is not followed. The browser is sent to the site's login
        // fragment instead.
        assertEquals(MainActivity.SITE + "/stonkmarket/#cityapp-login",
                follow("https://abc.supabase.co/auth/v1/authorize?provider=google", true));
        // The auth deep link is consumed and loaded in place as BASE plus "?app=city" and its
        // fragment, with no browser intent.
        assertNull(follow("adaqcity://auth#access_token=t", true));
        assertEquals(MainActivity.BASE + "?app=city#access_token=t", Shadows.shadowOf(w).getLastLoadedUrl());
        // Without a fragment, the auth link is consumed and ignored, and the last loaded URL stays
        // the same.
        assertNull(follow("adaqcity://auth", true));
        assertEquals(MainActivity.BASE + "?app=city#access_token=t", Shadows.shadowOf(w).getLastLoadedUrl());
        assertEquals("https://example.com/x", follow("https://example.com/x", true));
        // A mailto link is consumed but starts nothing.
        assertNull(follow("mailto:a@b.c", true));
    }

    @Test
    public void rendererCrashDropsTheViewAndRecreates() {
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true reports the crash as handled, which keeps the WebView framework from
        // killing the app process.
        assertTrue(client.onRenderProcessGone(w, detail));
        assertNull(w.getParent());
        assertTrue(Shadows.shadowOf(w).wasDestroyCalled());
        // Recreation is posted rather than run at once, so the main looper must be idled before
        // the old activity is destroyed.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isDestroyed());
        MainActivity fresh = c.get();
        assertFalse(fresh == a);
        // The fresh activity starts again at START, not at the page that was open before the
        // crash.
        assertEquals(MainActivity.START, Shadows.shadowOf(web(fresh)).getLastLoadedUrl());
    }
}
