/*
 * Covers the two ways a user picks the server. The Server dialog starts from the saved address,
 * offers preset buttons and normalises what is typed. The error panel's buttons save and load a
 * preset at once. Each choice is checked both in the saved preference and in the URL the WebView
 * last loaded.
 */
package com.meltevel.barber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {
    private static String saved() {
        return Harness.prefs().getString("server_url", null);
    }

    private static String loaded(Activity activity) {
        return shadowOf(Harness.webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void serverDialogFillsNormalisesSavesAndIgnoresEmptyEntry() {
        MainActivity activity = Harness.launch("http://127.0.0.1:9");
        // The result of this wait is not asserted. It only lets the probe finish before the dialog
        // opens.
        Harness.await(() -> Harness.probeDecided(activity), 15000);
        Harness.click(activity.getWindow().getDecorView(), "Server");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MelteVel Server Address", shadowOf(dialog).getTitle().toString());
        View form = shadowOf(dialog).getView();
        EditText input = Harness.find(form, EditText.class, null);
        assertEquals("http://127.0.0.1:9", input.getText().toString());
        Harness.click(form, "USB LAN");
        assertEquals("http://192.168.202.1:8080", input.getText().toString());
        Harness.click(form, "Internet");
        assertEquals("https://booking-server.example", input.getText().toString());
        Harness.click(form, "PiHotspot");
        assertEquals("http://10.42.0.1:8080", input.getText().toString());

        input.setText(" 127.0.0.1:8080/ ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080", saved());
        assertEquals("http://127.0.0.1:8080", loaded(activity));

        Harness.click(activity.getWindow().getDecorView(), "Server");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A blank entry must leave the saved address as it was.
        Harness.find(shadowOf(dialog).getView(), EditText.class, null).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080", saved());
    }

    @Test
    public void errorPanelConnectsDirectlyToPermanentUrlAndPiHotspot() {
        MainActivity activity = Harness.launch("http://127.0.0.1:9");
        // Nothing answers on port 9 here, so the probe ends on the error panel.
        assertTrue(Harness.await(() -> Harness.errorShown(activity), 15000));
        Harness.click(activity.getWindow().getDecorView(), "Connect via Internet (Permanent URL)");
        assertEquals("https://booking-server.example", saved());
        assertEquals("https://booking-server.example", loaded(activity));
        assertTrue(!Harness.errorShown(activity));

        // The saved address is set back to one that fails, so that Reload, which starts from the
        // saved setting, brings the error panel back.
        Harness.prefs().edit().putString("server_url", "http://127.0.0.1:9").commit();
        Harness.click(activity.getWindow().getDecorView(), "Reload");
        assertTrue(Harness.await(() -> Harness.errorShown(activity), 15000));
        Harness.click(activity.getWindow().getDecorView(), "Connect to PiHotspot (10.42.0.1)");
        assertEquals("http://10.42.0.1:8080", saved());
        assertEquals("http://10.42.0.1:8080", loaded(activity));
    }
}
