package com.meltevel.barber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        activity = Harness.launch(Harness.startServer(new Properties()));
        // Waiting until the probe has loaded a page or shown the error panel keeps its later
        // main-thread posts out of the test.
        assertTrue(Harness.await(() -> Harness.probeDecided(activity), 15000));
        web = Harness.webView(activity);
    }

    /**
     * A main-frame GET with a user gesture and no headers. Only the URL varies, so each routing
     * case depends on the URL alone.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private Intent link(String url, boolean handled) {
        // The URL doubles as the assertion message, so a failure names the link. False from
        // shouldOverrideUrlLoading means the WebView keeps the page itself.
        assertEquals(url, handled, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url)));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls the page's AndroidBridge as the page's JavaScript does, and lets the main thread answer. */
    private void bridge(String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // getMethod picks the public method whose parameter count matches the number of strings
        // given. setAccessible lets the call through even when the bridge's class is not public.
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Bridge calls may post their work to the main thread, so it is idled before the test
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult nextForResult(String action) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (!action.equals(next.intent.getAction())) next = shadowOf(activity).getNextStartedActivityForResult();
        return next;
    }

    @Test
    public void linksOpenInTheirAppsAndOwnPagesStay() {
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(Intent.ACTION_DIAL, link("tel:5550100", true).getAction());
        assertEquals(Intent.ACTION_SENDTO, link("mailto:desk@shop.test", true).getAction());
        assertEquals("com.google.android.apps.maps", link("https://maps.google.com/?q=shop", true).getPackage());
        Intent browser = link("https://shop.test/about", true);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getPackage());
        assertNull(link("http://127.0.0.1:9/bookings", false));
        Intent named = link("intent://app#Intent;scheme=shop;component=com.meltevel.barber/.MainActivity;end", true);
        assertNull(named.getComponent());
        assertTrue(named.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Without the named app, intent:// falls back to its browser URL; with no app at all, map links say so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.test/app"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);
        // Package test.shop is not installed, so the percent-encoded browser_fallback_url is
        // decoded and opened instead.
        Intent fallback = link("intent://app#Intent;scheme=shop;package=test.shop;"
            + "S.browser_fallback_url=https%3A%2F%2Fshop.test%2Fapp;end", true);
        assertEquals("https://shop.test/app", fallback.getDataString());
        // Nothing is registered for geo: links, so no activity starts and the app shows a toast
        // instead.
        link("geo:0,0?q=shop", true);
        assertEquals("Install Google Maps or a browser to view directions.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameErrorOfServerShowsPanelButOtherHostsDoNot() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error argument is null, so the handler decides from the request alone. A failed
        // script on another host leaves the panel hidden.
        client.onReceivedError(web, request("https://cdn.shop.test/x.js"), null);
        assertFalse(Harness.errorShown(activity));
        client.onReceivedError(web, request("http://127.0.0.1:9/"), null);
        assertTrue(Harness.errorShown(activity));
    }

    @Test
    public void bridgeNotifiesAndOpensLinks() throws Exception {
        bridge("notify", "New booking", "Ana booked 10:00");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("meltevel_bookings", notification.getChannelId());
        assertEquals("New booking", notification.extras.getString(Notification.EXTRA_TITLE));

        shadowOf(activity).clearNextStartedActivities();
        bridge("openExternalUrl", "https://shop.test/review");
        assertEquals("https://shop.test/review", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bridgeLocationAsksPermissionAndAnswersThePage() throws Exception {
        bridge("requestLocation");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the location permission, the bridge asks with request code 1002. The answer
        // below denies both requested permissions.
        assertEquals(1002, asked.requestCode);
        activity.onRequestPermissionsResult(1002, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'Location permission denied on device.'"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With permission granted but both GPS and network providers off, the bridge answers at
        // once with the device-location message.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge("requestLocation");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'Please turn on Device Location (GPS).'"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge("requestLocation");
        // GPS is on but no fix arrives. Advancing the main looper's clock by 8.6 seconds must
        // reach the bridge's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8600));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'GPS timed out."));

        bridge("requestLocation");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(14.5);
        fix.setLongitude(121.25);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // A simulated GPS fix answers the pending request with its latitude and longitude and an
        // empty third argument.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__onAndroidLocation(14.5, 121.25, '')"));
    }

    @Test
    public void fileChooserReturnsPickedPhotoOrNothing() {
        Uri[][] picked = { null };
        // The callback stores into a one-element array because a lambda cannot assign a local.
        // Returning true means the app will answer it.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null));
        ShadowActivity.IntentForResult chooser = nextForResult(Intent.ACTION_CHOOSER);
        assertEquals(1001, chooser.requestCode);
        assertEquals("Choose Shop Photo", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri photo = Uri.parse("content://media/external/images/7");
        // An OK result carrying one data URI must reach the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] { photo }, picked[0]);

        // The empty array differs from null, so the assertion below proves the cancel called back
        // with null rather than leaving the old value.
        picked[0] = new Uri[0];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);
        shadowOf(activity).receiveResult(nextForResult(Intent.ACTION_CHOOSER).intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void backProgressAndGeolocationPrompt() {
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/bookings");
        // With two history entries, the first back press goes back in the WebView. With none left,
        // the second finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        android.widget.ProgressBar bar = Harness.find(activity.getWindow().getDecorView(), android.widget.ProgressBar.class, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Starting at true proves the first prompt was answered with false, not left unanswered,
        // while the app has no location permission.
        boolean[] allowed = { true };
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (o, allow, keep) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (o, allow, keep) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }
}
