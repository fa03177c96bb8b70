/*
 * Provides the helpers the other test classes import: launching MainActivity, finding its WebView,
 * faking web requests and reading response bodies. It also checks that the start page is served
 * from bundled assets. Every helper works on a fully set-up activity, so tests call launch before
 * web.
 */
package com.privitor.city;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as the launcher starts it, from the manifest's MAIN/LAUNCHER intent. */
    static ActivityController<MainActivity> launch(Intent i) {
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // WebView already exists and START has been requested.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static Intent launcher() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest, so it is null if the manifest declares no
        // launcher activity.
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    }

    static WebView web(MainActivity a) {
        // The WebView is expected to be the first child of the first child of the content frame.
        // Any change to that view nesting breaks every test that uses this helper.
        android.widget.FrameLayout root = (android.widget.FrameLayout)
                a.findViewById(android.R.id.content);
        return (WebView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and the main-frame flag vary; it is always a GET
        // with a gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getData();
        in.transferTo(out);
        // The body is decoded as UTF-8, which matches how the asset file is read in the test
        // below.
        return out.toString("UTF-8");
    }

    @Test
    public void launchLoadsStartServedFromAssets() throws Exception {
        MainActivity a = launch(launcher()).get();
        WebView w = web(a);
        assertEquals(MainActivity.START, Shadows.shadowOf(w).getLastLoadedUrl());
        // Intercepting START must return the packaged HTML, not null, or the WebView would go to
        // the network.
        WebResourceResponse r = Shadows.shadowOf(w).getWebViewClient()
                .shouldInterceptRequest(w, request(MainActivity.START, true));
        assertEquals("text/html", r.getMimeType());
        // The path is relative to the working directory, so this test must run from the module
        // root.
        assertEquals(body(r), new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/assets/stonkmarket/index.html")), "UTF-8"));
    }
}
