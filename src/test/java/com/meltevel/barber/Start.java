package com.meltevel.barber;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: Robolectric is the host that launches MainActivity with the saved server
 * (-Dmeltevel.server), lets it find the server, and prints what the screen shows.
 * mvn -B -q test -Dtest=Start -Dmeltevel.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        MainActivity activity = Harness.launch(System.getProperty("meltevel.server", "http://127.0.0.1:8080"));
        Harness.await(() -> Harness.probeDecided(activity), 20000);
        Harness.await(() -> false, 2000);
        System.out.println("Screen:       " + Harness.texts(activity));
        System.out.println("Loaded URL:   " + shadowOf(Harness.webView(activity)).getLastLoadedUrl());
        System.out.println("Error panel:  " + (Harness.errorShown(activity) ? "shown" : "hidden"));
        System.out.println("Update:       "
            + Harness.find(activity.getWindow().getDecorView(), Button.class, null).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:       " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast:        " + ShadowToast.getTextOfLatestToast());
        }
    }
}
