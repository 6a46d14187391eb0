package com.meltevel.barber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BookingServer;

/** Does the host's part for the tests and the start: the stand-in server, the launch, the main looper. */
final class Harness {
    private Harness() {
    }

    /** Starts the booking-server stand-in on a free port of 127.0.0.1 and gives its URL. */
    static String startServer(Properties settings) throws IOException {
        settings.setProperty("port", "0");
        HttpServer server = BookingServer.start(settings);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("meltevel_prefs", Context.MODE_PRIVATE);
    }

    /** Saves the server setting as a user would have it, then starts MainActivity. */
    static MainActivity launch(String serverUrl) {
        prefs().edit().putString("server_url", serverUrl).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done (the app's threads post back to it) or the time is up. */
    static boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Taps the shown view with that label and lets the main thread handle it. */
    static void click(View root, String label) {
        find(root, TextView.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The probe has decided when the WebView loaded a page or the error panel shows. */
    static boolean probeDecided(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl() != null || errorShown(activity);
    }

    static boolean errorShown(Activity activity) {
        return texts(activity).contains("Cannot Reach MelteVel Server");
    }

    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class, null);
    }

    /** The first view of that type, or the shown one with that text when text is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view)
                && (text == null || view.isShown() && text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
