/*
 * Exercises the object the page reaches as "AdaqCity". It covers wallet detection and the
 * signature check, the single-request relay to the wallet app, link opening, orientation and
 * vibration. A wallet call goes out through startActivityForResult, and its answer comes back as a
 * quoted JSON string passed to window.__cityWallet under the request id the page supplied. Only
 * one wallet request may be open at a time.
 */
package com.privitor.city;

import static com.privitor.city.MainActivityTest.launch;
import static com.privitor.city.MainActivityTest.launcher;
import static com.privitor.city.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The exact reply for a request made when no wallet package is installed.
     */
    static final String NO_WALLET = "{\"ok\":false,\"error\":{\"code\":4900,\"message\":\"NO_WALLET\"}}";
    MainActivity a;
    WebView w;
    MainActivity.Bridge bridge;
    ShadowPackageManager pm;

    @Before
    public void start() {
        a = launch(launcher()).get();
        w = web(a);
        // The bridge is fetched from the WebView under the name the page uses, so renaming it
        // breaks these tests.
        bridge = (MainActivity.Bridge) Shadows.shadowOf(w).getJavascriptInterface("AdaqCity");
        pm = Shadows.shadowOf(a.getPackageManager());
    }

    /** The wallet as another app on the device, signed with the app's own key or another. */
    void installWallet(boolean official) {
        PackageInfo p = new PackageInfo();
        p.packageName = MainActivity.WALLET_PKG;
        // Whether the wallet counts as official is decided only by comparing its signature with
        // the host app's own signature, which is set just below.
        p.signatures = new Signature[] {new Signature(official ? "c17e" : "0bad")};
        pm.installPackage(p);
        // The host package's signature is overwritten so that the comparison has a known value on
        // both sides.
        pm.getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[] {new Signature("c17e")};
    }

    String toPage(String id, String res) {
        // Both arguments are JSON-quoted, so a wallet reply arrives in the page as a string
        // literal rather than an object. That is why other checks look for escaped quotes.
        return "window.__cityWallet&&window.__cityWallet(" + JSONObject.quote(id) + ","
                + JSONObject.quote(res) + ")";
    }

    String lastScript() {
        return Shadows.shadowOf(w).getLastEvaluatedJavascript();
    }

    String browsed() {
        // getNextStartedActivity removes the intent from the queue, so each call sees a new start
        // or null.
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test
    public void noWalletIsReported() {
        // walletInstalled reports 0 when the package is absent, 1 when the signature differs and 2
        // when it matches.
        assertEquals(0, bridge.walletInstalled());
        assertFalse(bridge.hasApp(MainActivity.WALLET_PKG));
        bridge.walletRequest("r1", "{}");
        assertEquals(toPage("r1", NO_WALLET), lastScript());
    }

    @Test
    public void unofficialWalletIsRefused() {
        installWallet(false);
        assertEquals(1, bridge.walletInstalled());
        assertTrue(bridge.hasApp(MainActivity.WALLET_PKG));
        bridge.walletRequest("r1", "{}");
        // A wrongly signed wallet is refused with code 4100, matched in its escaped form inside
        // the script.
        assertTrue(lastScript(), lastScript().contains("\\\"code\\\":4100"));
    }

    @Test
    public void officialWalletAnswersTheSameRequest() {
        installWallet(true);
        assertEquals(2, bridge.walletInstalled());
        bridge.walletRequest("r1", "{\"method\":\"sign\"}");
        // The request JSON is forwarded unchanged in the "req" extra of an explicit intent aimed
        // at the wallet package.
        ShadowActivity.IntentForResult sent =
                Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.WALLET_ACTION, sent.intent.getAction());
        assertEquals(MainActivity.WALLET_PKG, sent.intent.getPackage());
        assertEquals("{\"method\":\"sign\"}", sent.intent.getStringExtra("req"));

        // While r1 is still open, r2 is refused with code 4001 and the reply goes to r2, so r1
        // keeps waiting.
        bridge.walletRequest("r2", "{}");
        assertEquals(toPage("r2", "{\"ok\":false,\"error\":{\"code\":4001,"
                + "\"message\":\"The wallet is already open for another request.\"}}"), lastScript());

        // The reply is addressed to r1, which shows the pending id was kept until the result
        // arrived.
        Shadows.shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().putExtra("res", "{\"ok\":true}"));
        assertEquals(toPage("r1", "{\"ok\":true}"), lastScript());

        bridge.walletRequest("r3", "{}");
        sent = Shadows.shadowOf(a).getNextStartedActivityForResult();
        // A cancelled result with no data frees the slot and reports "Closed the wallet." to r3.
        Shadows.shadowOf(a).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(toPage("r3", "{\"ok\":false,\"error\":{\"code\":4001,"
                + "\"message\":\"Closed the wallet.\"}}"), lastScript());
    }

    @Test
    public void walletWithoutTheBridgeIsOldAndFreesTheSlot() {
        installWallet(true);
        // With checkActivities on, Robolectric refuses to start an activity nothing resolves. The
        // installed wallet has no handler for WALLET_ACTION, so the start fails.
        Shadows.shadowOf(a.getApplication()).checkActivities(true);
        String old = "{\"ok\":false,\"error\":{\"code\":4900,\"message\":\"OLD_WALLET\"}}";
        bridge.walletRequest("r1", "{}");
        assertEquals(toPage("r1", old), lastScript());
        bridge.walletRequest("r2", "{}");
        // r2 also gets OLD_WALLET rather than the "already open" reply, which shows that a failed
        // start does not leave the slot taken.
        assertEquals(toPage("r2", old), lastScript());
    }

    @Test
    public void versionIsTheManifests() {
        // The version comes from the manifest, so this needs changing whenever the version name
        // changes.
        assertEquals("1.0", bridge.version());
    }

    @Test
    public void linksFromThePage() {
        bridge.getWallet();
        assertEquals(MainActivity.WALLET_DOWNLOAD, browsed());
        // Plain http and text that is not a URL are both ignored. Since browsed() consumes the
        // queue, the null below covers both calls.
        bridge.openUrl("http://example.com/");
        bridge.openUrl("::not a url");
        assertNull(browsed());
        bridge.openUrl("https://example.com/");
        assertEquals("https://example.com/", browsed());

        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.wc";
        ri.activityInfo.name = "com.example.wc.Open";
        // Registering a resolver makes the wc: link resolvable, as if a wallet app that handles it
        // were installed.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wc:abc")), ri);
        assertTrue(bridge.openWalletLink("wc:abc"));
        assertEquals("wc:abc", browsed());
        // A custom scheme nothing resolves, and an ftp link, are both refused and start nothing.
        // An https app link is opened even without a resolver.
        assertFalse(bridge.openWalletLink("metamask://dapp/x"));
        assertFalse(bridge.openWalletLink("ftp://metamask.app.link/x"));
        assertNull(browsed());
        assertTrue(bridge.openWalletLink("https://metamask.app.link/dapp/x"));
        assertEquals("https://metamask.app.link/dapp/x", browsed());
    }

    @Test
    public void orientationAndVibration() {
        bridge.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        bridge.setOrientation("portrait");
        // "portrait" maps to full sensor, so the screen is unlocked rather than pinned to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.getRequestedOrientation());

        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // Without this, the shadow reports no vibrator and vibrate has nothing to record.
        Shadows.shadowOf(v).setHasVibrator(true);
        bridge.vibrate(2);
        // The duration is clamped: a request for 2 ms becomes 5 ms, and one for 1000 ms becomes
        // 400 ms.
        assertEquals(5, Shadows.shadowOf(v).getMilliseconds());
        bridge.vibrate(1000);
        assertEquals(400, Shadows.shadowOf(v).getMilliseconds());
    }
}
