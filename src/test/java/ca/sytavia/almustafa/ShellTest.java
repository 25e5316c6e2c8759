/*
 * Tests MainActivity as a WebView shell. It covers the start-up settings and bridge, the offline
 * view with retry, and pull to refresh. It also covers which links stay in the WebView and which
 * go to other apps, back navigation, and the bridge's system-bar and refresh switches. JUnit makes
 * a new instance for each test, so the constructor launches a fresh activity every time and the
 * fields hold that activity's views. Page events come from calling the WebViewClient's callbacks
 * directly with proxy requests, because Robolectric loads no real pages.
 */
package ca.sytavia.almustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-6: the WebView shell. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The start page address; loads are checked against it and its sub-paths.
     */
    private static final String START = "https://prayer-app.example/app/";

    private final ActivityController<MainActivity> run;
    private final MainActivity activity;
    private final WebView web;
    private final View offline;

    public ShellTest() throws Exception {
        run = Host.launch();
        activity = run.get();
        web = activity.findViewById(R.id.web);
        offline = activity.findViewById(R.id.offline);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed address and every other method with mainFrame,
        // so isForMainFrame gets that value and no other getter is meaningful.
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void startSetsUpTheWebViewAndRestoresAfterRecreation() {
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The system's user agent is kept and the app's token is appended.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PrayerApp/1.3.2"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(web).getJavascriptInterface("SYTAVIAApp") != null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());

        // Recreation must reload the last history entry, not the start page.
        shadowOf(web).pushEntryToHistory(START + "qibla");
        run.recreate();
        WebView restored = run.get().findViewById(R.id.web);
        assertEquals(START + "qibla", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorShowsOfflineUntilRetryAndPullReloads() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed image is not a main-frame error, so the offline view stays hidden.
        client.onReceivedError(web, request(START + "logo.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());

        client.onReceivedError(web, request(START, true), null);
        // The offline view stays up even after the failed page reports that it finished.
        client.onPageFinished(web, START);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        web.loadUrl(START + "times");
        // Retry shows the WebView again and loads the start address, not the page loaded after the
        // error.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(START, shadowOf(web).getLastLoadedUrl());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        // A pull reloads exactly once, and the page finishing then stops the spinner.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageFinished(web, START);
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Drags a finger down the screen, as a user pulls to refresh, then ends the spinner's
     * animation, as the drawing pass that Robolectric skips would.
     */
    private void pull(SwipeRefreshLayout refresh) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t. The moves step 10 pixels down to 1000, so the drag
        // passes the trigger distance.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 10) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        // onAnimationEnd is protected on View, hence reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // Skips the WebView, so only the layout's own spinner view gets the animation end.
            if (refresh.getChildAt(i) != web) animationEnd.invoke(refresh.getChildAt(i));
        }
    }

    @Test
    public void ownHostsLoadInsideAndEverythingElseGoesOut() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Paths on the start host and its subdomain stay inside: shouldOverrideUrlLoading returns
        // false and no activity starts.
        String[] inside = {START + "month", "https://api.prayer-app.example/x"};
        for (String url : inside) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        String[] outside = {"tel:+15550100", "mailto:a@b.example", "geo:0,0?q=mosque",
                "https://other.example/", "https://notprayer-app.example/", "about:blank"};
        for (String url : outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // A download goes out the same way, by its address.
        shadowOf(web).getDownloadListener().onDownloadStart(START + "times.pdf", "", "", "", 1);
        assertEquals(START + "times.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // Now no activity resolves, so the same tel link produces the cannot_open toast.
        shadowOf(Host.app()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("tel:+15550100", true));
        assertEquals(activity.getString(R.string.cannot_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheHistoryThenCloses() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starts in the offline state, so the back step must also clear it.
        client.onReceivedError(web, request(START + "times", true), null);
        shadowOf(web).setCanGoBack(true);
        // With history, a back press goes back one page and keeps the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        client.onPageFinished(web, START);
        // After going back, the finished page shows the WebView again, unlike a page that finishes
        // after an error.
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        shadowOf(web).setCanGoBack(false);
        // Without history, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setSystemBarsTakesOnlyRrggbbAndPicksIconContrast() throws Exception {
        Window w = activity.getWindow();
        // Reads the icon appearance flags that the activity set on the same window.
        WindowInsetsControllerCompat icons = new WindowInsetsControllerCompat(w, w.getDecorView());

        // A white status bar gets dark icons, that is light appearance, and the dark green
        // navigation bar gets light icons.
        Host.page(activity, "setSystemBars", "#FFFFFF", "#0B3D2E");
        assertEquals(Color.WHITE, w.getStatusBarColor());
        assertEquals(Color.parseColor("#0B3D2E"), w.getNavigationBarColor());
        assertTrue(icons.isAppearanceLightStatusBars());
        assertFalse(icons.isAppearanceLightNavigationBars());

        // Named colours, short form, alpha form, no hash, non-hex digits and null.
        String[] ignored = {"red", "#FFF", "#80FF0000", "FF0000", "#GG0000", null};
        for (String bad : ignored) {
            // Each bad value is tried in both slots. The status colour stays white, so even the
            // valid half of the pair is not applied.
            Host.page(activity, "setSystemBars", bad, "#FF0000");
            Host.page(activity, "setSystemBars", "#FF0000", bad);
            assertEquals(Color.WHITE, w.getStatusBarColor());
        }

        // Luma cut at 160: pure green and #A1A1A1 are light, pure red and #A0A0A0 are dark.
        Host.page(activity, "setSystemBars", "#00FF00", "#FF0000");
        assertTrue(icons.isAppearanceLightStatusBars());
        assertFalse(icons.isAppearanceLightNavigationBars());
        // A luma of exactly 160 still counts as dark; 161 is light.
        Host.page(activity, "setSystemBars", "#A0A0A0", "#A1A1A1");
        assertFalse(icons.isAppearanceLightStatusBars());
        assertTrue(icons.isAppearanceLightNavigationBars());
    }

    @Test
    public void setRefreshEnabledTurnsPullToRefreshOffAndOn() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // Disabling is checked with a real pull, which must not reload.
        Host.page(activity, "setRefreshEnabled", false);
        assertFalse(refresh.isEnabled());
        pull(refresh);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        Host.page(activity, "setRefreshEnabled", true);
        assertTrue(refresh.isEnabled());
    }
}
