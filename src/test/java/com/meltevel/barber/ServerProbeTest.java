/*
 * Checks what the start-up probe does with an answering server and with none. It loads and saves
 * the address, and it keeps the server's public URL only when that URL uses https.
 */
package com.meltevel.barber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerProbeTest {
    @Test
    public void probeSavesAndLoadsAnsweringServerAndKeepsHttpsPublicUrl() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("public_url", "http://shop.test");
        String url = Harness.startServer(settings);

        MainActivity activity = Harness.launch(url + "/");
        assertTrue(Harness.await(() -> Harness.probeDecided(activity), 15000));
        // Launched with a trailing slash, the loaded and saved addresses are expected without it.
        assertEquals(url, shadowOf(Harness.webView(activity)).getLastLoadedUrl());
        assertEquals(url, Harness.prefs().getString("server_url", null));
        assertNull(Harness.prefs().getString("last_public_url", null));

        settings.setProperty("public_url", "https://shop.test/");
        Harness.click(activity.getWindow().getDecorView(), "Reload");
        assertTrue(Harness.await(() -> "https://shop.test".equals(Harness.prefs().getString("last_public_url", null)), 15000));
    }

    @Test
    public void probeWithNothingAnsweringShowsErrorPanel() {
        MainActivity activity = Harness.launch("http://127.0.0.1:9");
        assertTrue(Harness.await(() -> Harness.errorShown(activity), 15000));
        assertTrue(Harness.texts(activity).stream().anyMatch(t -> t.startsWith("Could not reach MelteVel on PiHotspot")));
    }
}
