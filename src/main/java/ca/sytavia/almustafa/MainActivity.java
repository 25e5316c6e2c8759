package ca.sytavia.almustafa;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Full-screen WebView shell for the web app at START_URL. A JS bridge lets the page set the system
 * bars, feed the home screen widget, manage reminders and export calendar files.
 */
public class MainActivity extends AppCompatActivity {

    private static final String HOST = "prayer-app.example";
    private static final String START_URL = "https://prayer-app.example/app/";

    private WebView web;
    private SwipeRefreshLayout refresh;
    private View offline;
    /**
     * Set by showOffline on a main-frame error. onPageFinished still runs after a failed load, and
     * this flag stops it from hiding the offline view again. It is cleared before every reload,
     * retry and step back.
     */
    private boolean loadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        refresh = findViewById(R.id.refresh);
        offline = findViewById(R.id.offline);

        // WebView settings.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appended rather than replaced, so the page still sees the normal WebView user agent plus
        // the app tag.
        s.setUserAgentString(s.getUserAgentString() + " PrayerApp/1.3.2");

        CookieManager.getInstance().setAcceptCookie(true);
        // A WebView rejects third-party cookies by default from Android 5 on; this turns them on
        // for this one.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // The page reaches AppBridge as window.SYTAVIAApp, and only @JavascriptInterface methods are
        // visible. They run on a WebView background thread, so all view and window work is posted
        // with runOnUiThread.
        web.addJavascriptInterface(new AppBridge(), "SYTAVIAApp");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // True cancels the load in the WebView; false lets it load here.
                return handleUrl(uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                refresh.setRefreshing(false);
                if (!loadFailed) {
                    offline.setVisibility(View.GONE);
                    web.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Sub-resource failures such as an image or a script are ignored, so one broken
                // asset never replaces the whole page with the offline view.
                if (request.isForMainFrame()) {
                    showOffline();
                }
            }
        });

        // Downloads get handed to whatever app handles them.
        web.setDownloadListener((url, ua, disposition, mime, length) ->
                startExternal(Uri.parse(url)));

        refresh.setOnRefreshListener(() -> {
            loadFailed = false;
            web.reload();
        });

        // Unlike pull-to-refresh, retry starts over at START_URL instead of reloading the current
        // page. The views are switched back first; a new error calls showOffline again.
        findViewById(R.id.retry).setOnClickListener(v -> {
            loadFailed = false;
            offline.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE);
            web.loadUrl(START_URL);
        });

        // Back walks back through the web app before exiting the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    loadFailed = false;
                    web.goBack();
                } else {
                    finish();
                }
            }
        });

        // After recreation, the page and back history come from the saved bundle instead of
        // starting over.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(START_URL);
        }
    }

    /** Returns true if the URL was consumed (not loaded inside the WebView). */
    private boolean handleUrl(Uri uri) {
        // A null scheme or host becomes "", so the checks below never see null. A hostless URI
        // therefore counts as foreign and goes to startExternal.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();

        // tel:, mailto: and geo: always go to their own apps.
        if ("tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)) {
            startExternal(uri);
            return true;
        }
        boolean ours = host.equals(HOST) || host.endsWith("." + HOST);
        if (!ours) {
            startExternal(uri);
            return true;
        }
        // our own domain: load inside the app
        return false;
    }

    /**
     * Shared by links, other schemes and downloads. When no app handles the URI, a toast is shown
     * instead of a crash.
     */
    private void startExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    private void showOffline() {
        loadFailed = true;
        refresh.setRefreshing(false);
        web.setVisibility(View.GONE);
        offline.setVisibility(View.VISIBLE);
    }

    /**
     * Small JS bridge so the page can talk to the phone.
     */
    private class AppBridge {

        /** Lets the page colour the status bar and navigation bar itself. */
        @JavascriptInterface
        public void setSystemBars(String statusColor, String navColor) {
            if (statusColor == null || navColor == null) return;
            // Only #RRGGBB is accepted. That keeps Color.parseColor from throwing, and it refuses
            // colour names and the #AARRGGBB form, so the bars stay opaque.
            if (!statusColor.matches("#[0-9a-fA-F]{6}")
                    || !navColor.matches("#[0-9a-fA-F]{6}")) return;
            final int sc = Color.parseColor(statusColor);
            final int nc = Color.parseColor(navColor);
            // Parsed before the hop, so the UI-thread lambda only captures ints.
            runOnUiThread(() -> {
                getWindow().setStatusBarColor(sc);
                getWindow().setNavigationBarColor(nc);
                WindowInsetsControllerCompat ctl = new WindowInsetsControllerCompat(
                        getWindow(), getWindow().getDecorView());
                // Dark icons on light bars, light icons on dark bars.
                ctl.setAppearanceLightStatusBars(isLight(sc));
                ctl.setAppearanceLightNavigationBars(isLight(nc));
            });
        }

        private boolean isLight(int c) {
            // Rec. 709 luma weights on 0..255 channels, cut at 160. White scores 255 and pure
            // green about 182, so both get dark icons. Pure red scores about 54 and gets light
            // icons.
            double lum = 0.2126 * Color.red(c)
                    + 0.7152 * Color.green(c)
                    + 0.0722 * Color.blue(c);
            return lum > 160;
        }

        /** Hand the day list to the home screen widget. JSON in, nothing out. */
        @JavascriptInterface
        public void setWidgetData(String json) {
            // Strings longer than 300000 characters are dropped unparsed. Errors from save are
            // swallowed, so the page gets no answer either way.
            if (json == null || json.length() > 300000) return;
            try {
                PrayerWidget.save(MainActivity.this, json);
            } catch (Exception ignored) {
            }
        }

        /**
         * Ask Android to place the widget on the home screen.
         * Returns "manual" where pinning is not supported so the page can
         * show instructions instead.
         */
        @JavascriptInterface
        public String pinWidget() {
            // Pinning needs API 26 and a launcher that supports it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager wm = AppWidgetManager.getInstance(MainActivity.this);
                if (wm.isRequestPinAppWidgetSupported()) {
                    // "requested" only means the launcher was asked; the user can still decline,
                    // and the page is not told.
                    runOnUiThread(() -> {
                        try {
                            wm.requestPinAppWidget(
                                    new android.content.ComponentName(
                                            MainActivity.this, PrayerWidget.class),
                                    null, null);
                        } catch (Exception ignored) {
                        }
                    });
                    return "requested";
                }
            }
            return "manual";
        }

        /** Lets the page turn the pull-to-refresh gesture on and off. */
        @JavascriptInterface
        public void setRefreshEnabled(final boolean on) {
            runOnUiThread(() -> refresh.setEnabled(on));
        }

        // ---- Reminders ------------------------------------------------------

        @JavascriptInterface
        public String getReminders() {
            return Reminders.state(MainActivity.this);
        }

        /**
         * Save the page's reminder settings; asks for the notification
         * permission when reminders are enabled.
         */
        @JavascriptInterface
        public void setReminders(String json) {
            // If save throws, this returns without asking for the notification permission.
            if (json == null || json.length() > 200000) return;
            try {
                Reminders.save(MainActivity.this, json);
            } catch (Exception e) {
                return;
            }
            // A literal text match on the raw JSON. The prompt is shown only when "enabled":true
            // appears anywhere, written with no space.
            if (json.contains("\"enabled\":true")) {
                runOnUiThread(MainActivity.this::askForNotifications);
            }
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(() -> {
                Intent it;
                // API 26+ opens the app's own notification page; older versions only have the app
                // details screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it = new Intent(
                            android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,
                                    getPackageName());
                } else {
                    it = new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                }
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, R.string.cannot_open,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Write an .ics file to the cache and offer it to a calendar app
         * through a chooser.
         */
        @JavascriptInterface
        public void saveIcs(String body, String name) {
            // An empty body writes nothing and shows no message.
            if (body == null || body.isEmpty()) return;
            // Keep the file name to safe characters.
            final String fname = (name == null || name.isEmpty())
                    ? "event.ics"
                    : name.replaceAll("[^A-Za-z0-9._-]", "_");
            // Runs on the UI thread, including the file write. The name was sanitised above, e.g.
            // "Eid prayer/2.ics" becomes "Eid_prayer_2.ics", so it stays inside the calendar
            // folder.
            runOnUiThread(() -> {
                try {
                    java.io.File dir = new java.io.File(getCacheDir(), "calendar");
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new Exception("cache dir");
                    }
                    // The same name overwrites the earlier file.
                    java.io.File f = new java.io.File(dir, fname);
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                        fos.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    // The authority must match the FileProvider declared in the manifest, and its
                    // paths must cover cache/calendar.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", f);
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(uri, "text/calendar");
                    // The read grant lets the chosen app open the content URI.
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(it,
                            getString(R.string.add_to_calendar)));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.calendar_failed,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    // Only used to distinguish the answer in onRequestPermissionsResult.
    private static final int ASK_NOTIFICATIONS = 7;

    /**
     * Asks only on API 33+ and only while not yet granted. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void askForNotifications() {
        // Below 13 there is no runtime permission for notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                ASK_NOTIFICATIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the answer, the page is only told to re-check; the result itself is not passed
        // on.
        if (requestCode != ASK_NOTIFICATIONS) return;
        tellPageAboutReminders();
    }

    /** Tell the page to re-check the reminder permission state. */
    private void tellPageAboutReminders() {
        if (web == null) return;
        // Each && step checks that the previous one exists, so a page without this hook is
        // unaffected.
        web.evaluateJavascript(
                "window.SYTAVIAReminders&&window.SYTAVIAReminders.onPermission&&"
                        + "window.SYTAVIAReminders.onPermission()", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arm the reminders every time the app comes to the foreground.
        Reminders.schedule(this);
        // The permission may have changed in Android settings meanwhile.
        tellPageAboutReminders();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Goes into the same bundle that onCreate hands to restoreState.
        web.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // web keeps its reference after destroy, so it must not be used again.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
