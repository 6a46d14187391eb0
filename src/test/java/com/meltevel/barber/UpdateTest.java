package com.meltevel.barber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.incremental.IncrementalManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.ShadowIncrementalManager.class)
public class UpdateTest {
    /**
     * The host's part: the platform's APK signature check maps the file into a buffer class that a
     * JVM keeps private; with the file taken as an incremental one the check reads it plainly.
     */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class ShadowIncrementalManager {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    private File dir;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own temporary folder, so keystores and APKs from one test never meet
        // another's.
        dir = Files.createTempDirectory("meltevel-apk").toFile();
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The device's part: the installed app carries the signature of the run's own key.
        PackageInfo installed = pm.getPackageInfo("com.meltevel.barber",
            PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        // Signing own.apk with key own here is what makes a later download of that file match the
        // installed app's signature.
        installed.signatures = new Signature[] { new Signature(signedApk("own", new File(dir, "own.apk"))) };
        shadowOf(pm).installPackage(installed);
    }

    /** This app's manifest and resources, packed by aapt, signed by apksigner with a new key; gives the certificate. */
    private byte[] signedApk(String key, File apk) throws Exception {
        File store = new File(dir, key + ".jks");
        run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "android", "-alias", key,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + key);
        // keytool and apksigner must be on the PATH, and target/resources.ap_ must already be
        // built. v4 signing is off, so apksigner writes no extra signature file.
        run("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", store.getPath(), "--ks-pass", "pass:android",
            "--out", apk.getPath(), "target/resources.ap_");
        // keytool writes PKCS12 by default on current JDKs, so the store loads with that type and
        // the same password.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "android".toCharArray());
        }
        // The DER-encoded certificate is the byte form that an Android Signature wraps.
        return keyStore.getCertificate(key).getEncoded();
    }

    private static void run(String... command) throws Exception {
        // inheritIO sends the tools' output to the test log. Any exit code other than 0 fails the
        // test.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    private static AlertDialog awaitDialog(String title) {
        assertTrue(title, Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 15000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitToast(String text) {
        assertTrue(text, Harness.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    @Test
    public void newerVersionAsksForInstallRightThenDownloadsAndOpensInstaller() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("version_code", "2");
        settings.setProperty("version_name", "2.1");
        settings.setProperty("apk_file", new File(dir, "own.apk").getPath());
        MainActivity activity = Harness.launch(Harness.startServer(settings));
        // Without the right to install packages, accepting the offer must lead to the Allow App
        // Updates dialog first.
        shadowOf(pm).setCanRequestPackageInstalls(false);

        awaitDialog("New App Update Available (v2.1)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Update button's label takes the offered version once the offer is accepted.
        assertTrue(Harness.texts(activity).contains("Update v2.1"));
        awaitDialog("Allow App Updates").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(1004, request.requestCode);
        assertEquals("package:com.meltevel.barber", request.intent.getDataString());

        // The right is granted before the result comes back, so returning from settings is
        // expected to go on to the download.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent[] install = { null };
        assertTrue(Harness.await(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) install[0] = started;
            return install[0] != null;
        }, 15000));
        Uri uri = install[0].getData();
        assertEquals("content://com.meltevel.barber.apkprovider/MelteVel-BarberSalon.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(dir, "own.apk").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void manualCheckAnswersAndMismatchedApkIsRefused() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apk_file", new File(dir, "missing.apk").getPath());
        String url = Harness.startServer(settings);
        MainActivity activity = Harness.launch(url);
        Harness.await(() -> Harness.probeDecided(activity), 15000);
        // With the install right already granted, no permission dialog comes between the checks
        // below.
        shadowOf(pm).setCanRequestPackageInstalls(true);

        Harness.click(activity.getWindow().getDecorView(), "Update");
        awaitToast("No APK available on server.");
        Harness.prefs().edit().putString("server_url", url + "/gone").commit();
        Harness.click(activity.getWindow().getDecorView(), "Update");
        awaitToast("Could not check updates (HTTP 404)");
        Harness.prefs().edit().putString("server_url", "http://127.0.0.1:9").commit();
        Harness.click(activity.getWindow().getDecorView(), "Update");
        awaitToast("Server unreachable for update check.");

        Harness.prefs().edit().putString("server_url", url).commit();
        signedApk("other", new File(dir, "missing.apk"));
        Harness.click(activity.getWindow().getDecorView(), "Update");
        // Default version 1 is up to date, but accepting this dialog is expected to download the
        // APK anyway, and the signature check then refuses it.
        awaitDialog("MelteVel v2.0 (Up to Date)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitToast("Update failed: Downloaded APK does not match this app's signature");
    }
}
