/*
 * Hosts the salon booking web app in a WebView and picks its server by probing several local
 * addresses and public HTTPS addresses in parallel, saving the winner in SharedPreferences. The
 * toolbar and an error overlay offer reconnects, manual URL entry and an update check. That check
 * downloads an APK, compares its package name and signing certificates with the installed app, and
 * then opens the system installer. A JavaScript bridge lets the page post native notifications,
 * open external links and ask for the device location, which goes back to the page by evaluating a
 * callback script. Network I/O runs on plain threads that hand view changes to the main thread
 * through mainHandler, and connectAttemptSeq lets each new connect attempt void older ones.
 */
package com.meltevel.barber;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * One activity owns every view, built in code rather than from layout resources. View fields are
 * assigned once in buildUi and then updated from main-thread code: posted runnables and UI
 * callbacks.
 */
public class MainActivity extends Activity {
    /** Same-Wi‑Fi Pi hotspot / USB CDC host URL (fast local first). */
    private static final String PI_HOTSPOT_URL = "http://10.42.0.1:8080";
    /**
     * Local candidates are started in the order hotspot, USB, mDNS, then any saved plain-HTTP
     * address. The LinkedHashSet in probeAndLoadServer keeps that order and drops duplicates.
     */
    private static final String PI_USB_URL = "http://192.168.202.1:8080";
    /**
     * The host name in this entry is resolved by the system resolver, so this probe succeeds only
     * on networks that answer that name.
     */
    private static final String PI_MDNS_URL = "http://raspberrypi.local:8080";
    /** Permanent internet URL — reachable from any network. */
    private static final String PERMANENT_PUBLIC_URL = "https://booking-server.example";
    /** Legacy host whose saved URLs are ignored. */
    private static final String LEGACY_PC_HOST = "192.168.137.98";
    /**
     * Returned by getServerUrl when nothing is saved or the saved value is blank, which is also
     * what the URL dialog shows on first launch.
     */
    private static final String DEFAULT_SERVER_URL = PI_HOTSPOT_URL;
    private static final String PREFS_NAME = "meltevel_prefs";
    /**
     * Holds the last URL chosen by a successful probe, a quick-connect button or the URL dialog,
     * always in normalizeUrl form.
     */
    private static final String KEY_SERVER_URL = "server_url";
    /**
     * Holds an HTTPS address reported in a server's /api/network reply, which becomes one more
     * public probe candidate.
     */
    private static final String KEY_LAST_PUBLIC_URL = "last_public_url";

    private static final String CHANNEL_ID = "meltevel_bookings";
    /**
     * Request codes route results: the file chooser and the unknown-sources settings screen come
     * back through onActivityResult, and the location prompt through onRequestPermissionsResult.
     * The notification prompt result gets no handling beyond the superclass.
     */
    private static final int REQ_FILE_CHOOSER = 1001;
    private static final int REQ_LOCATION_PERM = 1002;
    private static final int REQ_NOTIF_PERM = 1003;
    private static final int REQ_INSTALL_PACKAGES = 1004;

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorOverlay;
    private TextView errorMsgView;
    private TextView versionSubtitleView;
    private Button updateBtn;
    /**
     * Pending WebView file-chooser callback, set in onShowFileChooser and cleared once
     * onActivityResult has passed it a value, so a callback is answered once and not reused.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Set when the page asks for location before permission exists, so the later permission result
     * knows it must answer the page.
     */
    private boolean pendingJsLocationRequest = false;
    /**
     * APK URL held while the user visits the install-unknown-apps settings screen. It is used or
     * cleared when that screen returns.
     */
    private String pendingApkDownloadUrl = null;

    /**
     * Starts at 100 and is incremented before each use, so the first notification id is 101 and
     * every later one differs, which keeps new alerts from replacing earlier ones.
     */
    private final AtomicInteger notifIdCounter = new AtomicInteger(100);
    /** Increment on every new connect attempt; stale probe threads must not apply results. */
    private final AtomicInteger connectAttemptSeq = new AtomicInteger(0);
    /**
     * Bound to the main looper so worker threads and JavaScript bridge calls can pass view updates
     * to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Order matters here. The channel is created before any notification can be posted, buildUi
     * must create webView before configureWebView reads its settings, and the first server probe
     * runs last because it changes those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#0F766E"));

        createNotificationChannel();
        requestNotificationPermissionIfNeeded();

        buildUi();
        configureWebView();
        loadConfiguredServer();
    }

    /**
     * Stacks the toolbar, a thin progress bar, the error overlay and the WebView vertically. The
     * probe and error handlers show the overlay and the WebView alternately, so only one of them
     * fills the remaining space at a time.
     */
    private void buildUi() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.parseColor("#F4F6F9"));

        // Top toolbar bar
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(Color.parseColor("#0F766E"));
        int padding = dp(12);
        int paddingY = dp(10);
        toolbar.setPadding(padding, paddingY, padding, paddingY);

        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title column take all spare toolbar width, which pushes
        // the three buttons to the right edge.
        LinearLayout.LayoutParams titleColumnParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        );
        titleColumn.setLayoutParams(titleColumnParams);

        TextView titleText = new TextView(this);
        titleText.setText("MelteVel Barber & Salon");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleText.setTypeface(null, Typeface.BOLD);
        titleColumn.addView(titleText);

        versionSubtitleView = new TextView(this);
        // Shows the installed versionName, or the fallback from getInstalledVersionName when the
        // package lookup fails.
        versionSubtitleView.setText("v" + getInstalledVersionName());
        versionSubtitleView.setTextColor(Color.parseColor("#CCFBF1"));
        versionSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        titleColumn.addView(versionSubtitleView);

        updateBtn = makeTopButton("Update", "#0D9488");
        // Manual mode makes the update check report every outcome, including errors and an
        // up-to-date state, instead of staying silent.
        updateBtn.setOnClickListener(v -> checkForAppUpdate(true));

        Button reloadBtn = makeTopButton("Reload", "#115E59");
        LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        reloadParams.leftMargin = dp(6);
        reloadBtn.setLayoutParams(reloadParams);
        // Reload does not just refresh the page. It runs a full non-auto probe, which may switch
        // to a different server.
        reloadBtn.setOnClickListener(v -> loadConfiguredServer());

        Button configBtn = makeTopButton("Server", "#115E59");
        LinearLayout.LayoutParams configParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        configParams.leftMargin = dp(6);
        configBtn.setLayoutParams(configParams);
        configBtn.setOnClickListener(v -> showServerUrlDialog());

        toolbar.addView(titleColumn);
        toolbar.addView(updateBtn);
        toolbar.addView(reloadBtn);
        toolbar.addView(configBtn);

        // The determinate horizontal style with max 100 matches the 0–100 values sent by
        // onProgressChanged. The probe switches it to indeterminate while candidates are being
        // checked.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(3)
        );
        progressBar.setLayoutParams(progressLp);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        errorOverlay = new LinearLayout(this);
        errorOverlay.setOrientation(LinearLayout.VERTICAL);
        errorOverlay.setGravity(Gravity.CENTER);
        errorOverlay.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorOverlay.setBackgroundColor(Color.WHITE);
        errorOverlay.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));
        // Hidden until a probe finds nothing or a main-frame load from the app's own server fails.
        errorOverlay.setVisibility(View.GONE);

        TextView errorTitle = new TextView(this);
        errorTitle.setText("Cannot Reach MelteVel Server");
        errorTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        errorTitle.setTypeface(null, Typeface.BOLD);
        errorTitle.setTextColor(Color.parseColor("#0F172A"));
        errorTitle.setGravity(Gravity.CENTER);
        errorOverlay.addView(errorTitle);

        errorMsgView = new TextView(this);
        errorMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorMsgView.setTextColor(Color.parseColor("#475569"));
        errorMsgView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams errMsgLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        errMsgLp.topMargin = dp(10);
        errMsgLp.bottomMargin = dp(18);
        errorMsgView.setLayoutParams(errMsgLp);
        errorOverlay.addView(errorMsgView);

        Button autoFindBtn = new Button(this);
        autoFindBtn.setText("Auto-Find Pi Server");
        autoFindBtn.setBackgroundColor(Color.parseColor("#0F766E"));
        autoFindBtn.setTextColor(Color.WHITE);
        // Auto-find differs from Reload only in where a saved HTTPS address sits in the public
        // candidate list. Both probe every local and public candidate.
        autoFindBtn.setOnClickListener(v -> probeAndLoadServer(true));
        errorOverlay.addView(autoFindBtn);

        Button internetBtn = new Button(this);
        internetBtn.setText("Connect via Internet (Permanent URL)");
        LinearLayout.LayoutParams internetLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        internetLp.topMargin = dp(10);
        internetBtn.setLayoutParams(internetLp);
        internetBtn.setOnClickListener(v -> {
            // Skips probing. The URL is saved first so that the update check that follows, which
            // reads the saved URL, queries the same server being loaded.
            saveServerUrl(PERMANENT_PUBLIC_URL);
            loadDirectUrl(PERMANENT_PUBLIC_URL);
            checkForAppUpdate(false);
        });
        errorOverlay.addView(internetBtn);

        Button piHotspotBtn = new Button(this);
        piHotspotBtn.setText("Connect to PiHotspot (10.42.0.1)");
        LinearLayout.LayoutParams piLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        piLp.topMargin = dp(10);
        piHotspotBtn.setLayoutParams(piLp);
        piHotspotBtn.setOnClickListener(v -> {
            // Same direct path as the internet button, pinned to the hotspot address. No health
            // check runs before loading.
            saveServerUrl(PI_HOTSPOT_URL);
            loadDirectUrl(PI_HOTSPOT_URL);
            checkForAppUpdate(false);
        });
        errorOverlay.addView(piHotspotBtn);

        Button enterUrlBtn = new Button(this);
        enterUrlBtn.setText("Enter Server / Public URL");
        LinearLayout.LayoutParams enterLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        enterLp.topMargin = dp(10);
        enterUrlBtn.setLayoutParams(enterLp);
        enterUrlBtn.setOnClickListener(v -> showServerUrlDialog());
        errorOverlay.addView(enterUrlBtn);

        webView = new WebView(this);
        // Zero height with weight 1 gives the WebView whatever height the toolbar and progress bar
        // leave.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ));

        mainLayout.addView(toolbar);
        mainLayout.addView(progressBar);
        mainLayout.addView(errorOverlay);
        mainLayout.addView(webView);

        setContentView(mainLayout);
    }

    /**
     * Both minimum-height setters are used: the text view one is cleared and the view one is set
     * to 32dp, which keeps the toolbar and quick-pick buttons compact.
     */
    private Button makeTopButton(String label, String colorHex) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor(colorHex));
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        button.setMinHeight(0);
        button.setMinimumHeight(dp(32));
        return button;
    }

    /**
     * Converts density-independent pixels to rounded device pixels. On a screen with density 2.0,
     * dp(12) gives 24 and dp(3) gives 6.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            getResources().getDisplayMetrics()
        ));
    }

    /**
     * On API 28 and later the long version code is read; earlier releases use the int field. Any
     * lookup failure yields 1, so a server reporting version_code 2 or higher would then look
     * newer.
     */
    private long getInstalledVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return 1L;
        }
    }

    /**
     * Falls back to "2.0" both when the lookup throws and when the package declares no version
     * name.
     */
    private String getInstalledVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName != null ? info.versionName : "2.0";
        } catch (Exception e) {
            return "2.0";
        }
    }

    // ------------------------------------------------------------------
    // Server URL persistence
    // ------------------------------------------------------------------

    private String getServerUrl() {
        // Returns the saved URL trimmed but otherwise as stored. saveServerUrl, its only writer
        // here, already normalizes, so callers such as checkForAppUpdate can append API paths
        // directly.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String stored = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        if (stored == null || stored.trim().isEmpty()) {
            return DEFAULT_SERVER_URL;
        }
        return stored.trim();
    }

    private void saveServerUrl(String serverUrl) {
        String normalized = normalizeUrl(serverUrl);
        // Null or blank input is dropped so that an empty entry cannot erase the current server.
        if (normalized.isEmpty()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(KEY_SERVER_URL, normalized).apply();
    }

    /**
     * Never returns empty: a missing, blank or legacy-host value falls back to
     * PERMANENT_PUBLIC_URL.
     */
    private String getLastPublicUrl() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String v = prefs.getString(KEY_LAST_PUBLIC_URL, "");
        v = v != null ? v.trim() : "";
        if (v.isEmpty() || isLegacyPcUrl(v)) {
            return PERMANENT_PUBLIC_URL;
        }
        return v;
    }

    private void saveLastPublicUrl(String url) {
        String normalized = normalizeUrl(url);
        if (!normalized.startsWith("https://") || isLegacyPcUrl(normalized)) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(KEY_LAST_PUBLIC_URL, normalized).apply();
    }

    private String normalizeUrl(String serverUrl) {
        if (serverUrl == null) return "";
        String trimmed = serverUrl.trim();
        if (trimmed.isEmpty()) return "";
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            trimmed = "http://" + trimmed;
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Substring match, so any URL containing one of these fragments anywhere counts as legacy.
     * Such URLs are left out of probing and the public URL cache.
     */
    private boolean isLegacyPcUrl(String url) {
        if (url == null) return false;
        return url.contains(LEGACY_PC_HOST)
                || url.contains("serveousercontent.com")
                || url.contains("serveo.net");
    }

    /**
     * Startup and the Reload button both go through the probe rather than loading the saved URL
     * directly.
     */
    private void loadConfiguredServer() {
        probeAndLoadServer(false);
    }

    /**
     * Shows the WebView and loads the URL with no health check. It then refreshes the cached
     * public URL from that server on a background thread.
     */
    private void loadDirectUrl(String url) {
        String normalized = normalizeUrl(url);
        if (normalized.isEmpty()) {
            return;
        }
        errorOverlay.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(normalized);
        cachePiPublicUrlAsync(normalized);
    }

    /**
     * Probes Pi LAN host + public HTTPS URLs in parallel (short timeouts) so on/off hotspot
     * resolves within ~2s first, then a public URL if local is unavailable.
     */
    private void probeAndLoadServer(boolean autoFind) {
        // Taking a new sequence number first makes every earlier probe stale. Its workers skip
        // their checks, and its results are dropped at each checkpoint below.
        final int attemptId = connectAttemptSeq.incrementAndGet();
        // Preferences are read on the calling thread before the worker starts, so the worker only
        // sees these snapshots.
        final String currentSaved = getServerUrl();
        final String cachedPublic = getLastPublicUrl();
        // Clears any earlier error screen and shows an indeterminate bar while candidates are
        // checked.
        mainHandler.post(() -> {
            errorOverlay.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        });

        new Thread(() -> {
            // Insertion order only sets the order in which probe threads start. The winner is
            // whoever answers healthy first, subject to the hotspot preference below. Duplicates,
            // such as a saved URL equal to PI_HOTSPOT_URL, are probed once.
            Set<String> localUrls = new LinkedHashSet<>();
            localUrls.add(PI_HOTSPOT_URL);
            localUrls.add(PI_USB_URL);
            localUrls.add(PI_MDNS_URL);
            // A saved non-HTTPS address is treated as a local server and gets the short local
            // timeouts.
            if (!isLegacyPcUrl(currentSaved) && !normalizeUrl(currentSaved).startsWith("https://")) {
                localUrls.add(normalizeUrl(currentSaved));
            }

            Set<String> publicUrls = new LinkedHashSet<>();
            // Without auto-find, a saved HTTPS URL is added first; with auto-find it is added
            // last, below. Because bestPublic keeps the first healthy reply, this only shifts the
            // order in which threads start.
            if (!autoFind && !isLegacyPcUrl(currentSaved)
                    && normalizeUrl(currentSaved).startsWith("https://")) {
                publicUrls.add(normalizeUrl(currentSaved));
            }
            publicUrls.add(PERMANENT_PUBLIC_URL);
            if (!cachedPublic.isEmpty() && cachedPublic.startsWith("https://")
                    && !isLegacyPcUrl(cachedPublic)) {
                publicUrls.add(cachedPublic);
            }
            if (autoFind && !isLegacyPcUrl(currentSaved)
                    && normalizeUrl(currentSaved).startsWith("https://")) {
                publicUrls.add(normalizeUrl(currentSaved));
            }

            // best collects a local winner and bestPublic a public one. A local winner is
            // preferred when the final choice is made.
            final AtomicReference<String> best = new AtomicReference<>(null);
            final AtomicReference<String> bestPublic = new AtomicReference<>(null);
            // Each latch is sized to its candidate count. Every candidate counts down once, either
            // in the skip branch or in its worker's finally block, even when the worker returns
            // early as stale.
            final CountDownLatch localDone = new CountDownLatch(localUrls.size());
            final CountDownLatch publicDone = new CountDownLatch(publicUrls.size());

            for (String candidate : localUrls) {
                if (candidate == null || candidate.isEmpty()) {
                    localDone.countDown();
                    continue;
                }
                new Thread(() -> {
                    try {
                        if (attemptId != connectAttemptSeq.get()) return;
                        // Local probes use a 1.5 s connect limit and a 2 s read limit so that an
                        // absent Pi fails fast.
                        if (checkServerHealth(candidate, 1500, 2000)) {
                            // The hotspot overwrites any other local winner, while other local
                            // hosts only fill an empty slot. This preference holds only if the
                            // hotspot answers before the wait loop below sees a winner and stops.
                            if (PI_HOTSPOT_URL.equals(candidate)) {
                                best.set(candidate);
                            } else {
                                best.compareAndSet(null, candidate);
                            }
                        }
                    } finally {
                        localDone.countDown();
                    }
                }).start();
            }
            for (String candidate : publicUrls) {
                if (candidate == null || candidate.isEmpty()) {
                    publicDone.countDown();
                    continue;
                }
                new Thread(() -> {
                    try {
                        if (attemptId != connectAttemptSeq.get()) return;
                        // Public servers get 6 s limits to allow for slower internet round trips,
                        // and the first healthy reply wins whatever its list position.
                        if (checkServerHealth(candidate, 6000, 6000)) {
                            bestPublic.compareAndSet(null, candidate);
                        }
                    } finally {
                        publicDone.countDown();
                    }
                }).start();
            }

            try {
                // Phase one waits up to 1650 ms in 120 ms slices. It stops early on a local winner
                // or once every local probe has finished, and the short slices let a newer attempt
                // cancel this one promptly.
                long deadline = System.currentTimeMillis() + 1650;
                while (System.currentTimeMillis() < deadline) {
                    if (attemptId != connectAttemptSeq.get()) return;
                    if (best.get() != null) break;
                    if (localDone.await(120, TimeUnit.MILLISECONDS)) break;
                }
                // Phase two waits up to 5 s more for a winner of either kind. For example, with no
                // Pi reachable, phase one ends at 1650 ms, and a public server that turns healthy
                // 900 ms into phase two is chosen about 2.5 s after the start. Local probes still
                // running can also win here.
                if (best.get() == null && !publicUrls.isEmpty()) {
                    long publicDeadline = System.currentTimeMillis() + 5000;
                    while (System.currentTimeMillis() < publicDeadline) {
                        if (attemptId != connectAttemptSeq.get()) return;
                        if (best.get() != null || bestPublic.get() != null) break;
                        if (publicDone.await(150, TimeUnit.MILLISECONDS)) break;
                    }
                }
            } catch (InterruptedException ignored) {
            }

            if (attemptId != connectAttemptSeq.get()) {
                return;
            }

            // Workers may keep running after this point, but later successes are ignored because
            // the winner is read once here.
            final String winner = best.get() != null ? best.get() : bestPublic.get();
            if (winner != null) {
                // The winner is saved and its public URL fetched on this worker thread before the
                // UI switches over.
                saveServerUrl(winner);
                cachePiPublicUrlSync(winner);
                mainHandler.post(() -> {
                    // Checked again on the main thread because a newer attempt may have started
                    // after this runnable was posted.
                    if (attemptId != connectAttemptSeq.get()) return;
                    progressBar.setIndeterminate(false);
                    loadDirectUrl(winner);
                    checkForAppUpdate(false);
                });
            } else {
                // No candidate answered in time, so the WebView is hidden and the overlay with its
                // reconnect options is shown.
                mainHandler.post(() -> {
                    if (attemptId != connectAttemptSeq.get()) return;
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    errorOverlay.setVisibility(View.VISIBLE);
                    errorMsgView.setText(
                        "Could not reach MelteVel on PiHotspot ("
                            + PI_HOTSPOT_URL
                            + ") or permanent internet URL ("
                            + PERMANENT_PUBLIC_URL
                            + ").\n\nMake sure the Raspberry Pi is powered on and connected to the "
                            + "internet, then tap Auto-Find Pi Server."
                    );
                });
            }
        }).start();
    }

    /**
     * Healthy means GET url/api/health returns 200 with a body containing "ok": true, with or
     * without the space. For example, {"ok":true} passes, while {"ok": false}, a 503 or a timeout
     * fails. Exceptions are swallowed and count as unhealthy.
     */
    private boolean checkServerHealth(String url, int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection connection = null;
        try {
            URL healthUrl = new URL(url + "/api/health");
            connection = (HttpURLConnection) healthUrl.openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                    // Reading stops once more than 512 characters are buffered, so only the start
                    // of the reply is searched for the ok flag.
                    if (body.length() > 512) {
                        break;
                    }
                }
                reader.close();
                String response = body.toString();
                return response.contains("\"ok\": true") || response.contains("\"ok\":true");
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Runs the lookup on its own thread so that page loads do not wait on the /api/network
     * request.
     */
    private void cachePiPublicUrlAsync(String serverUrl) {
        new Thread(() -> cachePiPublicUrlSync(serverUrl)).start();
    }

    private void cachePiPublicUrlSync(String serverUrl) {
        HttpURLConnection connection = null;
        try {
            URL networkUrl = new URL(serverUrl + "/api/network");
            connection = (HttpURLConnection) networkUrl.openConnection();
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            if (connection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(body.toString());
                String pub = json.optString("public_url", "");
                if (pub != null && pub.startsWith("https://")) {
                    saveLastPublicUrl(pub);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prefills the saved URL. The quick buttons only replace the text; nothing connects until
     * Connect is pressed.
     */
    private void showServerUrlDialog() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(getServerUrl());
        input.setSelection(input.getText().length());

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(12), dp(20), dp(4));

        TextView label = new TextView(this);
        label.setText("Enter your Raspberry Pi or public HTTPS URL (e.g. " + PI_HOTSPOT_URL
                + " on PiHotspot):");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(Color.parseColor("#475569"));
        container.addView(label);
        container.addView(input);

        LinearLayout quickRow = new LinearLayout(this);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setPadding(0, dp(8), 0, dp(4));

        Button piHotspotQuick = makeTopButton("PiHotspot", "#0F766E");
        piHotspotQuick.setOnClickListener(v -> {
            input.setText(PI_HOTSPOT_URL);
            input.setSelection(input.getText().length());
        });
        quickRow.addView(piHotspotQuick);

        Button usbQuick = makeTopButton("USB LAN", "#115E59");
        LinearLayout.LayoutParams usbQuickLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        usbQuickLp.leftMargin = dp(6);
        usbQuick.setLayoutParams(usbQuickLp);
        usbQuick.setOnClickListener(v -> {
            input.setText(PI_USB_URL);
            input.setSelection(input.getText().length());
        });
        quickRow.addView(usbQuick);

        Button internetQuick = makeTopButton("Internet", "#0D9488");
        LinearLayout.LayoutParams quickLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        quickLp.leftMargin = dp(6);
        internetQuick.setLayoutParams(quickLp);
        internetQuick.setOnClickListener(v -> {
            input.setText(PERMANENT_PUBLIC_URL);
            input.setSelection(input.getText().length());
        });
        quickRow.addView(internetQuick);

        container.addView(quickRow);

        new AlertDialog.Builder(this)
            .setTitle("MelteVel Server Address")
            .setView(container)
            .setPositiveButton("Connect", (dialog, which) -> {
                // Blank input does nothing.
                String url = input.getText().toString().trim();
                if (!url.isEmpty()) {
                    // Bumping the sequence voids any probe in flight, so it cannot later override
                    // this manual choice. The entered address is then saved and loaded without a
                    // health check.
                    connectAttemptSeq.incrementAndGet();
                    saveServerUrl(url);
                    loadDirectUrl(url);
                    checkForAppUpdate(false);
                }
            })
            .setNeutralButton("Auto-Find", (dialog, which) -> probeAndLoadServer(true))
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ------------------------------------------------------------------
    // Native APK auto-update from the MelteVel server (inside the app)
    // ------------------------------------------------------------------

    private void checkForAppUpdate(boolean manual) {
        // Captures the saved URL on the calling thread and queries /api/app-version on that
        // server. In manual mode each failure becomes a toast; in automatic mode failures are
        // silent.
        final String serverUrl = getServerUrl();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(serverUrl + "/api/app-version");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                int code = connection.getResponseCode();
                if (code != 200) {
                    if (manual) {
                        mainHandler.post(() -> Toast.makeText(
                            MainActivity.this,
                            "Could not check updates (HTTP " + code + ")",
                            Toast.LENGTH_SHORT
                        ).show());
                    }
                    return;
                }

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
                );
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(body.toString());
                // Missing fields fall back to defaults, notably version_code 1 and apk_available
                // false.
                long serverVersionCode = json.optLong("version_code", 1L);
                String versionName = json.optString("version_name", "2.0");
                String notes = json.optString("notes", "Latest MelteVel Barber & Salon update.");
                boolean apkAvailable = json.optBoolean("apk_available", false);
                String apkPathOrUrl = json.optString("apk_url", "/download/MelteVel-BarberSalon.apk");
                final String apkUrl = apkPathOrUrl.startsWith("http")
                    ? apkPathOrUrl
                    : serverUrl + apkPathOrUrl;
                long installed = getInstalledVersionCode();

                // Nothing is offered when apk_available is false. With installed code 5, a server
                // code of 6 highlights the button and prompts. A server code of 5 or lower only
                // resets the button and offers a reinstall when the check was manual.
                mainHandler.post(() -> {
                    if (!apkAvailable) {
                        if (manual) {
                            Toast.makeText(
                                MainActivity.this,
                                "No APK available on server.",
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                        return;
                    }
                    if (serverVersionCode > installed) {
                        updateBtn.setText("Update v" + versionName);
                        updateBtn.setBackgroundColor(Color.parseColor("#D97706"));
                        showUpdatePrompt(versionName, notes, apkUrl, true);
                    } else if (manual) {
                        updateBtn.setText("Update");
                        updateBtn.setBackgroundColor(Color.parseColor("#0D9488"));
                        showUpdatePrompt(versionName, notes, apkUrl, false);
                    }
                });
            } catch (Exception e) {
                if (manual) {
                    mainHandler.post(() -> Toast.makeText(
                        MainActivity.this,
                        "Server unreachable for update check.",
                        Toast.LENGTH_SHORT
                    ).show());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * newUpdate only changes the wording and button label; both variants lead to startApkUpdate
     * with the same URL.
     */
    private void showUpdatePrompt(String version, String notes, String apkUrl, boolean newUpdate) {
        String title = newUpdate
            ? "New App Update Available (v" + version + ")"
            : "MelteVel v" + getInstalledVersionName() + " (Up to Date)";
        String msg = newUpdate
            ? notes + "\n\nTap 'Download & Install' to update directly on your phone."
            : "You already have the latest version (v" + version + ").\n\nRelease notes: "
                + notes + "\n\nWould you like to re-download and install the latest APK?";
        String actionText = newUpdate ? "Download & Install" : "Reinstall APK";

        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(actionText, (dialog, which) -> startApkUpdate(apkUrl))
            .setNegativeButton("Close", null)
            .show();
    }

    /** Download the APK from the server and launch Android's install screen. */
    private void startApkUpdate(String apkUrl) {
        // From Android 8.0 the app must be allowed to install packages. If it is not, the URL is
        // held and the settings screen opened for a result, and onActivityResult resumes the
        // download once permission is granted. WebView links ending in .apk also enter here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                pendingApkDownloadUrl = apkUrl;
                new AlertDialog.Builder(this)
                    .setTitle("Allow App Updates")
                    .setMessage(
                        "Please enable 'Allow from this source' on the next screen so "
                            + "MelteVel can install updates directly on your phone."
                    )
                    .setPositiveButton("Open Settings", (dialog, which) -> {
                        Intent settingsIntent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())
                        );
                        startActivityForResult(settingsIntent, REQ_INSTALL_PACKAGES);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
                return;
            }
        }
        downloadAndInstallApk(apkUrl);
    }

    private void downloadAndInstallApk(String apkUrl) {
        // The user cannot dismiss the dialog; the worker's posted runnables close it on success or
        // failure.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Updating MelteVel");
        progress.setMessage("Downloading latest version from server...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The APK goes to app-private storage under updates/ and overwrites any earlier
                // download with the same fixed name.
                File updatesDir = new File(getFilesDir(), "updates");
                if (!updatesDir.exists()) {
                    updatesDir.mkdirs();
                }
                File outFile = new File(updatesDir, "MelteVel-BarberSalon.apk");

                URL url = new URL(apkUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(25000);
                int code = connection.getResponseCode();
                if (code != 200) {
                    throw new RuntimeException("Download failed (HTTP " + code + ")");
                }

                // getContentLength returns -1 when the size is unknown, which leaves the dialog
                // indeterminate; with a known size the bar counts bytes.
                int total = connection.getContentLength();
                if (total > 0) {
                    mainHandler.post(() -> {
                        progress.setIndeterminate(false);
                        progress.setMax(total);
                    });
                }

                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    int downloaded = 0;
                    // Copies in 8 KB chunks. Each chunk posts a progress update holding a copy of
                    // the running total, because the lambda needs an effectively final value.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        downloaded += bytesRead;
                        if (total > 0) {
                            int finalDownloaded = downloaded;
                            mainHandler.post(() -> progress.setProgress(finalDownloaded));
                        }
                    }
                    out.flush();
                }

                // The file is checked before the installer appears. A mismatched package or
                // certificate set deletes the file and reports failure through the catch below.
                if (!matchesInstalledApp(outFile)) {
                    outFile.delete();
                    throw new RuntimeException("Downloaded APK does not match this app's signature");
                }

                mainHandler.post(() -> {
                    progress.dismiss();
                    launchApkInstaller();
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    progress.dismiss();
                    Toast.makeText(
                        MainActivity.this,
                        "Update failed: " + e.getMessage(),
                        Toast.LENGTH_LONG
                    ).show();
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /** True when the APK file has this app's package name and the same signing certificates. */
    private boolean matchesInstalledApp(File apkFile) {
        // Both signature arrays become sets that must be equal, so order does not matter but an
        // extra or different certificate fails. Missing archive info, an empty array or any
        // exception also yields false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] apkSigs = archive.signatures;
            Signature[] ownSigs = installed.signatures;
            if (apkSigs == null || ownSigs == null || apkSigs.length == 0 || ownSigs.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(apkSigs)).equals(new HashSet<>(Arrays.asList(ownSigs)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The fixed file name matches the one downloadAndInstallApk writes. The read grant lets the
     * installer open the content URI, and NEW_TASK starts it in its own task. A missing installer
     * only produces a toast.
     */
    private void launchApkInstaller() {
        Uri apkUri = Uri.parse(
            "content://com.meltevel.barber.apkprovider/MelteVel-BarberSalon.apk"
        );
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(
                this,
                "Unable to open installer: " + e.getMessage(),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private boolean isOwnServerHost(Uri uri) {
        if (uri == null) {
            return false;
        }
        String target = uri.getHost();
        if (target == null || target.isEmpty()) {
            return false;
        }
        Uri serverUri = Uri.parse(getServerUrl());
        String serverHost = serverUri != null ? serverUri.getHost() : null;
        return (serverHost != null && serverHost.equalsIgnoreCase(target))
                || "localhost".equalsIgnoreCase(target)
                || "127.0.0.1".equals(target)
                || "10.0.2.2".equals(target);
    }

    /**
     * Opens maps, phone dialer, and other external links in the correct app.
     * Map links first try Google Maps in-app, then the phone browser as fallback.
     */
    private boolean openExternalUrlInAppOrBrowser(String rawUrl) {
        // Returns true when the link was handled here, whether an app opened or a toast was shown,
        // and false to let the WebView load it. Own-server http(s) links and unlisted schemes fall
        // through to false.
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            String scheme = uri.getScheme();
            String lower = rawUrl.toLowerCase();

            // A tel: link opens the dialer with the number filled in; it does not place the call.
            if ("tel".equalsIgnoreCase(scheme)) {
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
                return true;
            }
            if ("mailto".equalsIgnoreCase(scheme)) {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                return true;
            }
            // An intent: URI is parsed, limited to browsable targets and stripped of any explicit
            // component or selector before launch. If nothing handles it, a browser_fallback_url
            // extra is tried recursively. True is returned even when neither opens.
            if ("intent".equalsIgnoreCase(scheme)) {
                Intent intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (Exception fallbackErr) {
                        String fallback = intent.getStringExtra(
                            "browser_fallback_url"
                        );
                        if (fallback != null && !fallback.isEmpty()) {
                            return openExternalUrlInAppOrBrowser(fallback);
                        }
                    }
                }
                return true;
            }

            boolean mapsLink = "geo".equalsIgnoreCase(scheme)
                || "google.navigation".equalsIgnoreCase(scheme)
                || lower.contains("google.com/maps")
                || lower.contains("maps.google.")
                || lower.contains("maps.app.goo.gl")
                || lower.contains("goo.gl/maps");

            // Tries the maps app package first, then any app that views the URI, and finally shows
            // a toast; every branch reports the link as handled.
            if (mapsLink) {
                Intent mapsApp = new Intent(Intent.ACTION_VIEW, uri);
                mapsApp.setPackage("com.google.android.apps.maps");
                try {
                    startActivity(mapsApp);
                    return true;
                } catch (Exception ignored) {
                }
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(browser);
                    return true;
                } catch (Exception noBrowser) {
                    Toast.makeText(
                        this,
                        "Install Google Maps or a browser to view directions.",
                        Toast.LENGTH_SHORT
                    ).show();
                    return true;
                }
            }

            // Web links to other hosts go to the device's viewer app, while the app's own server
            // stays inside the WebView.
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && !isOwnServerHost(uri)) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        } catch (Exception e) {
            // Any parse or launch failure is reported and treated as handled, so the WebView does
            // not attempt the link itself.
            Toast.makeText(this, "Unable to open external link.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Sets up what the page can use: JavaScript and DOM storage for the web app, geolocation
     * answered by the chrome client below, and the bridge object the page calls.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        // Accept cookies, including third-party ones
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Page scripts reach the bridge as window.AndroidBridge.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {
            // Returns true when the app took over the navigation, and false to let the WebView
            // load the page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String urlString = url.toString().toLowerCase();

                // Launch .apk downloads directly
                if (urlString.endsWith(".apk")) {
                    // The lowercase check also catches ".APK". The URL is passed on in its
                    // received case, so the download uses it unchanged.
                    startApkUpdate(url.toString());
                    return true;
                }
                if (openExternalUrlInAppOrBrowser(url.toString())) {
                    return true;
                }
                // Let the WebView load our own server pages.
                return false;
            }

            // Only main-frame failures matter. A failing page on another host leaves the view as
            // it is rather than blaming the MelteVel server, while a null target still shows the
            // overlay.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                if (request != null && request.isForMainFrame()) {
                    Uri target = request.getUrl();
                    if (target != null && !isOwnServerHost(target)) {
                        return;
                    }
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    errorOverlay.setVisibility(View.VISIBLE);
                    errorMsgView.setText(
                        "Could not connect to MelteVel at "
                            + getServerUrl()
                            + ".\n\nTap 'Auto-Find Pi Server' to switch between PiHotspot and "
                            + "your permanent internet URL (" + PERMANENT_PUBLIC_URL + ")."
                    );
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Values below 100 show determinate progress, and 100 hides the bar.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Grants the page location only while the app holds fine or coarse permission. With
            // retain set to false, the WebView does not keep the decision.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                } else {
                    callback.invoke(origin, false, false);
                }
            }

            // A callback still pending is answered with null before being replaced, so no earlier
            // chooser is left unresolved. Returning false when no picker exists tells the WebView
            // no chooser was shown.
            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams
            ) {
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;

                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Only image content is offered to the picker.
                galleryIntent.setType("image/*");

                try {
                    startActivityForResult(
                        Intent.createChooser(galleryIntent, "Choose Shop Photo"),
                        REQ_FILE_CHOOSER
                    );
                    return true;
                } catch (Exception e) {
                    fileUploadCallback = null;
                    Toast.makeText(MainActivity.this, "No image picker found.", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
    }

    /**
     * For the file chooser, a null result reports cancellation and a picked image is sent as a
     * one-element array. For the install-permission screen, the held APK URL is used only if
     * installs are now allowed, and it is cleared either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE_CHOOSER) {
            if (fileUploadCallback == null) return;
            Uri[] results = (resultCode == RESULT_OK && data != null && data.getData() != null)
                    ? new Uri[]{ data.getData() }
                    : null;
            fileUploadCallback.onReceiveValue(results);
            fileUploadCallback = null;
        } else if (requestCode == REQ_INSTALL_PACKAGES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().canRequestPackageInstalls()
                    && pendingApkDownloadUrl != null) {
                String apkUrl = pendingApkDownloadUrl;
                pendingApkDownloadUrl = null;
                downloadAndInstallApk(apkUrl);
            } else {
                pendingApkDownloadUrl = null;
            }
        }
    }

    /**
     * Either fine or coarse counts, so an approximate-only grant also enables location.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime notification permission exists from Android 13; earlier releases skip the prompt.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    REQ_NOTIF_PERM
                );
            }
        }
    }

    /**
     * Channels exist from Android 8.0, and this id is the one showNativeNotification's builder
     * names.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "MelteVel Booking Alerts",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Instant notifications when clients book or reschedule barber slots.");
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Only location results are acted on, and only for a pending page request. The outcome comes
     * from re-checking permission rather than reading grantResults, and the page gets an answer
     * either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_LOCATION_PERM && pendingJsLocationRequest) {
            pendingJsLocationRequest = false;
            if (hasLocationPermission()) {
                fetchAndSendAndroidLocation();
            } else {
                sendLocationToJs(0, 0, "Location permission denied on device.");
            }
        }
    }

    /** Requires LOCATION permission. Prefer fresh GPS fixes over stale Wi‑Fi/network cache. */
    private void fetchAndSendAndroidLocation() {
        // Runs on the main thread. The listeners use the main looper, so the delivered flag and
        // candidate array are shared between the listener and both timeouts without locks. The
        // flag allows at most one answer once listening starts.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                sendLocationToJs(0, 0, "Location service unavailable.");
                return;
            }

            // A cached GPS location counts only if under 30 s old and within 35 m. A cached
            // network location under 60 s old becomes a fallback candidate.
            final long now = System.currentTimeMillis();
            final long maxGpsAgeMs = 30_000;
            final float goodAccuracyMeters = 35f;
            final boolean gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gpsOn && !netOn) {
                sendLocationToJs(0, 0, "Please turn on Device Location (GPS).");
                return;
            }

            Location bestGps = gpsOn ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            // For example, a 10 s old GPS reading with 20 m accuracy is sent at once, while a 45 s
            // old reading or one at 50 m falls through to live updates.
            if (bestGps != null
                    && now - bestGps.getTime() < maxGpsAgeMs
                    && bestGps.hasAccuracy()
                    && bestGps.getAccuracy() <= goodAccuracyMeters) {
                sendLocationToJs(bestGps.getLatitude(), bestGps.getLongitude(), "");
                return;
            }

            final Location[] bestCandidate = { null };
            final Location bestNetwork = netOn
                    ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    : null;
            if (bestNetwork != null && now - bestNetwork.getTime() < 60_000) {
                bestCandidate[0] = bestNetwork;
            }

            final boolean[] delivered = { false };
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (delivered[0] || location == null) return;
                    // Deliver GPS or high-accuracy fixes at once; otherwise keep the best candidate.
                    boolean isGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
                    boolean highAccuracy = location.hasAccuracy() && location.getAccuracy() <= 25f;
                    // With GPS on, a network reading worse than 25 m is only kept as a candidate;
                    // with GPS off, any reading is delivered at once. For example, an 80 m network
                    // reading is held, but a GPS reading of any accuracy is sent.
                    if (!isGps && !highAccuracy && gpsOn) {
                        // The new reading replaces the held one if none is held yet, or if it has
                        // accuracy and is tighter than the held one or the held one has none. For
                        // example, a 40 m reading replaces an 80 m one.
                        if (bestCandidate[0] == null
                                || (location.hasAccuracy()
                                        && (!bestCandidate[0].hasAccuracy()
                                                || location.getAccuracy() < bestCandidate[0].getAccuracy()))) {
                            bestCandidate[0] = location;
                        }
                        return;
                    }
                    delivered[0] = true;
                    // One removal stops both providers, since the same listener was registered for
                    // each.
                    lm.removeUpdates(this);
                    sendLocationToJs(location.getLatitude(), location.getLongitude(), "");
                }
            };

            if (gpsOn) {
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                );
            }
            if (netOn) {
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                );
            }

            // At 4 s the best held candidate, if any, is sent; otherwise listening goes on.
            mainHandler.postDelayed(() -> {
                if (delivered[0]) return;
                if (bestCandidate[0] != null) {
                    delivered[0] = true;
                    lm.removeUpdates(listener);
                    sendLocationToJs(
                        bestCandidate[0].getLatitude(),
                        bestCandidate[0].getLongitude(),
                        ""
                    );
                }
            }, 4000L);

            // Give up if no fix was delivered in time.
            mainHandler.postDelayed(() -> {
                // At 8.5 s, if nothing was sent yet, listening stops and the page receives an
                // error.
                if (delivered[0]) return;
                delivered[0] = true;
                lm.removeUpdates(listener);
                sendLocationToJs(
                    0,
                    0,
                    "GPS timed out. Try Pick Pin on Map or step near a window."
                );
            }, 8500L);
        } catch (SecurityException e) {
            // Thrown when location calls run without permission, for example if it was revoked
            // after the check.
            sendLocationToJs(0, 0, "Location permission required.");
        }
    }

    /**
     * Calls window.__onAndroidLocation(lat, lng, error) only if the page defined it. An empty
     * error means success, and (0, 0, message) means failure. Single quotes in the message are
     * backslash-escaped, so "can't" becomes 'can\'t' and the string literal stays intact. The call
     * is posted because WebView methods belong on the main thread.
     */
    private void sendLocationToJs(final double lat, final double lng, final String error) {
        String safeError = error.replace("'", "\\'");
        final String script =
                "if (window.__onAndroidLocation) { window.__onAndroidLocation("
                        + lat + ", " + lng + ", '" + safeError + "'); }";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Back walks the page history before leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------

    private void showNativeNotification(String title, String message) {
        // Tapping the notification reopens MainActivity. Request code 0 with UPDATE_CURRENT means
        // all notifications share one immutable PendingIntent.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        Intent launchIntent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        Notification.Builder builder;
        // On 8.0 and later the builder names the channel created at startup; older releases have
        // no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // A fresh id on each call keeps earlier booking alerts visible.
        manager.notify(notifIdCounter.incrementAndGet(), builder.build());
    }

    /**
     * Methods marked JavascriptInterface are callable from page scripts and run off the main
     * thread. Each one therefore posts its work to mainHandler before it touches views,
     * permissions or activities.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void notify(String title, String message) {
            mainHandler.post(() -> showNativeNotification(title, message));
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            mainHandler.post(() -> openExternalUrlInAppOrBrowser(url));
        }

        /**
         * Without permission, the request is marked pending and the system dialog is shown;
         * onRequestPermissionsResult then completes it.
         */
        @JavascriptInterface
        public void requestLocation() {
            mainHandler.post(() -> {
                if (hasLocationPermission()) {
                    fetchAndSendAndroidLocation();
                } else {
                    pendingJsLocationRequest = true;
                    requestPermissions(
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQ_LOCATION_PERM
                    );
                }
            });
        }
    }
}
