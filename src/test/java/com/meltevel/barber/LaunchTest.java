package com.meltevel.barber;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBuildsScreenAndChannel() {
        MainActivity activity = Harness.launch("http://127.0.0.1:9");
        assertTrue(Harness.texts(activity).containsAll(
            List.of("MelteVel Barber & Salon", "v2.0", "Update", "Reload", "Server")));
        assertNotNull(Harness.webView(activity));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist right after setup, before any notification is posted.
        assertNotNull(nm.getNotificationChannel("meltevel_bookings"));
    }
}
