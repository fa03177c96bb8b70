/*
 * Runs a fullscreen WebView game whose pages are served from the app's bundled assets under one
 * fixed host, and relays the page's wallet requests to a separate wallet app. The WebView client
 * decides which URLs load as assets, which load in place and which open in the external browser.
 * The JavaScript bridge takes page calls, launches the wallet for a result, and reports back
 * through toPage using the request id held in walletId. Lifecycle callbacks keep fullscreen mode,
 * pause and resume the WebView, save its state, and load auth deep-link fragments into the game.
 * After the renderer dies, web is null until the activity is recreated, so every use of it checks
 * for null first.
 */
package com.privitor.city;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * AdaqCity: a fullscreen WebView shell that serves the game locally from
 * app assets via WebViewAssetLoader (origin
 * https://appassets.androidplatform.net) and relays city->wallet requests
 * (walletRequest / __cityWallet) to the official ADAQ Wallet via the
 * com.privitor.wallet.BRIDGE intent.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both WebView client callbacks compare request hosts to HOST. BASE prefixes every in-app page
     * URL that is built here, and START adds the query and fragment used when the game opens with
     * no deep link.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String BASE = "https://" + HOST + "/stonkmarket/";
    static final String START = BASE + "?app=city#city";
    static final String SITE = "https://city-site.example";
    static final String WALLET_PKG = "com.privitor.wallet";
    static final String WALLET_ACTION = "com.privitor.wallet.BRIDGE";
    static final String WALLET_DOWNLOAD = SITE + "/app/wallet/";

    /**
     * Set to null after a renderer crash or in onDestroy, so each method checks it before use.
     */
    private WebView web;
    private WebViewAssetLoader loader;
    private ActivityResultLauncher<Intent> walletLauncher;
    /**
     * Holds at most one pending wallet request. It is set just before launch, cleared in the
     * result callback or when the launch fails, and while it is non-null any new request is
     * refused.
     */
    private String walletId; // requestId of the in-flight wallet sheet
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Edge-to-edge drawing is why the root below has to pad itself for the keyboard inset.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        immersive();

        // walletId is read and cleared first, so the slot is free again even if sending the result
        // fails. A cancelled wallet with no data or no "res" extra becomes err(4001), which is
        // returned to the same request id.
        walletLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), r -> {
                    String id = walletId;
                    walletId = null;
                    if (id == null) return;
                    String res = (r.getData() != null)
                            ? r.getData().getStringExtra("res") : null;
                    if (res == null) res = err(4001, "Closed the wallet.");
                    toPage(id, res);
                    immersive(); // restore fullscreen after the wallet returns
                });

        // The single handler on "/" maps a URL path straight to an asset path, so
        // /stonkmarket/index.html is read from assets/stonkmarket/index.html.
        loader = new WebViewAssetLoader.Builder()
                .setDomain(HOST)
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0F0A14); // city purple blackness
        web = makeWeb();
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The window draws behind the system bars, so lift the root by the
        // IME inset to keep the page above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
            // The insets are returned unconsumed so the WebView child still receives them.
            v.setPadding(0, 0, 0, ins.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            return ins;
        });

        // BACK first asks the city's own back handler; only when it does not
        // consume the press is the game sent to the background.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (web == null) {
                            moveTaskToBack(true);
                            return;
                        }
                        // The callback gets the script result as a JSON value, so only the number
                        // 1 gives "1". A missing __cityBack or a page that has not loaded yet
                        // gives "null" or "0", and the task is sent to the background.
                        web.evaluateJavascript(
                                "(window.__cityBack&&window.__cityBack())?1:0", b -> {
                                    if (!"1".equals(b)) moveTaskToBack(true);
                                });
                    }
                });

        // An auth deep link wins over saved state. restoreState returns null when the bundle holds
        // no WebView state, which falls back to START.
        String frag = authFragment(getIntent());
        if (frag != null) {
            // Cold start straight in from an auth deep link.
            web.loadUrl(BASE + "?app=city#" + frag);
        } else if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(START);
        }
    }

    private WebView makeWeb() {
        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // A fixed text zoom keeps the game layout independent of the system font-size setting.
        s.setTextZoom(100);
        s.setUserAgentString(s.getUserAgentString() + " ADAQCity/1"); // identify the app
        w.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        w.setBackgroundColor(0xFF0F0A14);

        w.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning null lets the WebView fetch any other host itself.
                if (!HOST.equals(u.getHost())) return null; // never intercept the net
                // A directory path gets index.html appended, so "/stonkmarket/" is looked up as
                // "/stonkmarket/index.html".
                String path = (u.getPath() == null) ? "/" : u.getPath();
                if (path.endsWith("/")) path = path + "index.html";
                if (exists(path)) {
                    // Asset load with the query/fragment preserved verbatim.
                    return loader.shouldInterceptRequest(
                            u.buildUpon().path(path).build());
                }
                // A subframe asking for a missing index.html or an extension-less path such as
                // "/stonkmarket/trade" gets the link page. A main-frame miss or a missing file
                // with an extension such as a .png gets the empty 404 below.
                if (!req.isForMainFrame()
                        && (path.endsWith("index.html") || !path.contains("."))) {
                    // A page missing from the assets inside a frame: show a
                    // link to it on the website instead.
                    return outsidePage(u);
                }
                // The 404 has an empty body and no headers.
                return new WebResourceResponse("text/plain", "utf-8", 404,
                        "Not found", new HashMap<>(),
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // A null host, as in hostless custom schemes, becomes "" so the endsWith check
                // below cannot throw.
                String h = (u.getHost() == null) ? "" : u.getHost();
                if (HOST.equals(h)) {
                    String p = (u.getPath() == null) ? "/" : u.getPath();
                    // Returning false loads the URL in place, and its resources then pass through
                    // shouldInterceptRequest.
                    if (p.startsWith("/stonkmarket/")) return false; // ours
                    // Any other path on the asset host: open it on the website.
                    String q = u.getEncodedQuery();
                    String f = u.getEncodedFragment();
                    // The encoded query and fragment are copied unchanged, so a link to HOST
                    // "/docs/x?a=1#b" opens SITE + "/docs/x?a=1#b".
                    openOutside(Uri.parse(SITE + p
                            + (q != null ? "?" + q : "")
                            + (f != null ? "#" + f : "")));
                    return true;
                }
                // Any host ending in .supabase.co with an authorize path is matched, whatever its
                // query.
                if (h.endsWith(".supabase.co") && u.getPath() != null
                        && u.getPath().contains("/auth/v1/authorize")) {
                    // OAuth login is not done inside the WebView: open the
                    // website's login step page in the browser instead.
                    openOutside(Uri.parse(SITE + "/stonkmarket/#cityapp-login"));
                    return true;
                }
                // An adaqcity link with no fragment is still consumed, and nothing is loaded.
                if ("adaqcity".equals(u.getScheme())) {
                    // app deep link: load its fragment in the game
                    String f = u.getEncodedFragment();
                    if (f != null) v.loadUrl(BASE + "?app=city#" + f);
                    return true;
                }
                // Every other URL is consumed here. openOutside drops schemes other than http and
                // https, so a link such as mailto: does nothing.
                openOutside(u);
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Renderer died. Returning true means we handled it ourselves
                // so the app survives; recreate the activity so a fresh
                // WebView takes over. Returning false would crash the process.
                try {
                    // Errors while detaching or destroying are swallowed, so the cleanup and
                    // return below are always reached.
                    root.removeView(view);
                    view.destroy();
                } catch (Exception ignored) {
                }
                // Clearing web makes toPage and the lifecycle methods skip the dead view until
                // recreate builds a new one.
                if (view == web) web = null;
                // web is null during the recreate, so no WebView state is saved. onCreate then
                // finds restoreState returning null and loads START.
                if (!isFinishing() && !isDestroyed()) recreate();
                return true;
            }
        });
        // Page scripts reach the Bridge methods as window.AdaqCity.
        w.addJavascriptInterface(new Bridge(), "AdaqCity");
        return w;
    }

    private boolean exists(String path) {
        // AssetManager paths are relative, so the leading slash is removed. An IOException from
        // open, including a missing file, means the asset does not exist.
        String p = path.startsWith("/") ? path.substring(1) : path;
        try {
            InputStream in = getAssets().open(p);
            if (in != null) in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ===================== JavaScript bridge ==========================

    class Bridge {
        /** city->wallet request; the result comes back via __cityWallet. */
        @JavascriptInterface
        public void walletRequest(final String requestId, final String reqJson) {
            // JavascriptInterface methods run on a WebView background thread. The work is posted
            // to the UI thread so walletId and the launcher are touched from one thread only.
            runOnUiThread(() -> {
                if (walletId != null) {
                    toPage(requestId,
                            err(4001, "The wallet is already open for another request."));
                    return;
                }
                // The checks run in order: busy, then missing, then wrong signature, and the
                // wallet is launched only when walletState returns 2.
                int st = walletState();
                if (st == 0) {
                    toPage(requestId, err(4900, "NO_WALLET"));
                    return;
                }
                if (st == 1) {
                    toPage(requestId, err(4100,
                            "This ADAQ wallet is not the official one. Install it from city-site.example."));
                    return;
                }
                // The explicit package and action send the request only to that wallet package,
                // with the page's JSON passed unchanged as "req".
                Intent i = new Intent(WALLET_ACTION)
                        .setPackage(WALLET_PKG)
                        .putExtra("req", reqJson);
                // The id is stored before launch. If the package is installed but has no activity
                // for the action, ActivityNotFoundException frees the slot and reports OLD_WALLET.
                walletId = requestId;
                try {
                    walletLauncher.launch(i);
                } catch (ActivityNotFoundException ex) {
                    walletId = null;
                    toPage(requestId, err(4900, "OLD_WALLET"));
                }
            });
        }

        /** 0 = missing, 1 = present but not official, 2 = official & ready. */
        @JavascriptInterface
        public int walletInstalled() {
            // This returns synchronously on the bridge thread, because walletState only queries
            // the PackageManager.
            return walletState();
        }

        /** “Get the wallet” -> the web download page in the browser. */
        @JavascriptInterface
        public void getWallet() {
            runOnUiThread(() -> openOutside(Uri.parse(WALLET_DOWNLOAD)));
        }

        /** https link from the page -> opened in the browser. */
        @JavascriptInterface
        public void openUrl(String url) {
            runOnUiThread(() -> {
                try {
                    Uri u = Uri.parse(url);
                    // Only https URLs are opened. Parse failures and other schemes are silently
                    // ignored.
                    if ("https".equals(u.getScheme())) openOutside(u);
                } catch (Exception ignored) {
                }
            });
        }

        /** Hand an allowed web3 deep link to the wallet app that registered
         *  the scheme, returning true ONLY after startActivity succeeded.
         *  Unlike openUrl() it allows the custom wallet schemes. */
        @JavascriptInterface
        public boolean openWalletLink(String url) {
            try {
                Uri u = Uri.parse(url);
                String scheme = (u.getScheme() == null) ? "" : u.getScheme().toLowerCase();
                String host = (u.getHost() == null) ? "" : u.getHost().toLowerCase();
                boolean allowed = scheme.equals("wc")
                        || scheme.equals("metamask")
                        || scheme.equals("trust")
                        || scheme.equals("rainbow")
                        || scheme.equals("okx")
                        || scheme.equals("bitkeep")
                        || scheme.equals("zerion")
                        || (scheme.equals("https") && (host.equals("metamask.app.link")
                            || host.equals("link.trustwallet.com")))
                        || (scheme.equals("market") && "details".equals(host));
                if (!allowed) return false;
                Intent i = new Intent(Intent.ACTION_VIEW, u)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If nothing can resolve a custom scheme, do not report a
                // handoff.
                if (i.resolveActivity(getPackageManager()) == null
                        && !scheme.equals("https")) return false;
                startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** True if the package is installed on this device. */
        @JavascriptInterface
        public boolean hasApp(String pkg) {
            try {
                // Any exception, including NameNotFoundException, is reported as not installed.
                getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** 'landscape' locks to sensor landscape; anything else follows
         *  the sensor in all orientations. */
        @JavascriptInterface
        public void setOrientation(final String mode) {
            // Any mode other than exactly "landscape", null included, unlocks all orientations.
            runOnUiThread(() -> setRequestedOrientation(
                    "landscape".equals(mode)
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR));
        }

        /** Light haptic for presses, clamped to 5..400 ms. */
        @JavascriptInterface
        public void vibrate(final int ms) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v == null || !v.hasVibrator()) return;
                // For example, 2 becomes 5 ms, 1000 becomes 400 ms, and 10 stays 10 ms. Pulses of
                // 15 ms or less use amplitude 60 out of 255 to feel lighter, and longer ones use
                // the device default.
                final int d = Math.max(5, Math.min(ms, 400));
                v.vibrate(VibrationEffect.createOneShot(d,
                        d <= 15 ? 60 : VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public String version() {
            try {
                // If the package lookup fails, "1" is returned so the page always gets a string.
                return getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "1";
            }
        }

    }

    // =========================== helpers ==============================

    private WebResourceResponse outsidePage(Uri u) {
        // A small page with a link that opens the same path on the website.
        String href = SITE + u.getPath()
                + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : "");
        String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<body style='margin:0;background:#0f0a14;color:#f5f5f7;font:15px/1.5 system-ui,sans-serif;"
                + "display:flex;min-height:100vh;align-items:center;justify-content:center;text-align:center;padding:24px;box-sizing:border-box'>"
                + "<div><div style='font-size:34px'>&#128279;</div><b style='font-size:17px'>This opens on city-site.example</b>"
                + "<p style='color:#a1a1aa;margin:6px 0 16px'>Trade and launch in the ADAQ wallet app or on the website.</p>"
                + "<a href='" + TextUtils.htmlEncode(href) + "' target='_top' style='display:inline-block;padding:11px 22px;"
                + "border-radius:999px;background:#e84142;color:#fff;font-weight:700;text-decoration:none'>Open</a></div></body>";
        // This constructor produces a 200 response.
        return new WebResourceResponse("text/html", "utf-8",
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    private void openOutside(Uri u) {
        String sc = u.getScheme();
        // Non-web schemes are dropped, and a missing browser is swallowed, so callers get no
        // signal of failure.
        if (!"https".equals(sc) && !"http".equals(sc)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
        }
    }

    private void immersive() {
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The bars stay hidden and reappear only briefly after an edge swipe.
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-hides any bars that were shown while another window had focus.
        if (hasFocus) immersive();
    }

    // --- auth deep link: return leg from the OS browser ---

    /** If the intent carries an adaqcity://auth#… deep link with a token
     *  or error, return its fragment, else null. */
    private static String authFragment(Intent i) {
        if (i == null || i.getData() == null) return null;
        Uri u = i.getData();
        if (!"adaqcity".equals(u.getScheme())) return null;
        if (!"auth".equals(u.getHost())) return null;
        String f = u.getEncodedFragment();
        return (f != null && (f.contains("access_token=") || f.contains("error"))) ? f : null;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes a later getIntent return this intent instead of the launch intent.
        setIntent(i);
        String frag = authFragment(i);
        // The fragment is loaded only when a live WebView exists.
        if (frag != null && web != null) {
            // Warm app: load the session fragment into the running game.
            web.loadUrl(BASE + "?app=city#" + frag);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) {
            try {
                // Errors while saving WebView state are swallowed so the activity's own state save
                // still completes.
                web.saveState(out);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        immersive();
        if (web != null) {
            // This pairs with onPause. pauseTimers and resumeTimers act on every WebView in the
            // process, not only this one.
            web.onResume();
            web.resumeTimers();
            // let the page know it is back in the foreground
            web.evaluateJavascript("window.__cityResume&&window.__cityResume()", null);
        }
    }

    @Override
    protected void onPause() {
        if (web != null) {
            web.onPause();
            web.pauseTimers();
        }
        // The WebView is paused before super.onPause runs.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (web != null) {
                // Loading stops before destroy. Errors are swallowed so web is still cleared and
                // super.onDestroy still runs.
                web.stopLoading();
                web.destroy();
            }
        } catch (Exception ignored) {
        }
        web = null;
        super.onDestroy();
    }

    private void toPage(String id, String resJson) {
        // The result is dropped if the WebView is gone, for example after a renderer crash during
        // a wallet request.
        if (web == null) return;
        // JSONObject.quote(String) escapes both values as quoted string
        // literals before they are placed into the script.
        web.evaluateJavascript(
                "window.__cityWallet&&window.__cityWallet("
                        + JSONObject.quote(id) + "," + JSONObject.quote(resJson) + ")",
                null);
    }

    private static String err(int code, String msg) {
        try {
            // For example, err(4001,"Closed the wallet.") gives
            // {"ok":false,"error":{"code":4001,"message":"Closed the wallet."}}. The fallback
            // keeps the ok:false shape if building the JSON fails.
            return new JSONObject().put("ok", false).put("error",
                    new JSONObject().put("code", code).put("message", msg)).toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    /** 0 = not installed, 1 = installed but not OUR app, 2 = official. */
    private int walletState() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to 0.
            getPackageManager().getPackageInfo(WALLET_PKG, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        // Same signing key as this app, i.e. the official build.
        if (getPackageManager().checkSignatures(getPackageName(), WALLET_PKG)
                == PackageManager.SIGNATURE_MATCH) return 2;
        // The package is present but not signed with this app's key.
        return 1;
    }
}
