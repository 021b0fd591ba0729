/*
 * Exercises the OTA bridge methods and receivers through a running activity. Each test builds a
 * fresh activity and its updates directory in the cache dir. It then either sends method calls
 * with Dart.call and checks the replies, or sends a broadcast and idles the main looper before
 * reading what reached Dart.
 */
package com.pelderio.pelderio_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.pelderio.pelderio_client.ota.OtaInstallResultReceiver;
import com.pelderio.pelderio_client.ota.OtaPackageReplacedReceiver;
import com.pelderio.pelderio_client.ota.OtaPlatformHelper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** OTA calls over the bridge and the package receivers. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private MainActivity activity;
    private File updates;

    @Before
    public void start() {
        Dart.received.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        updates = new File(activity.getCacheDir(), OtaPlatformHelper.OTA_UPDATES_DIR);
        updates.mkdirs();
    }

    private File write(File file, byte[] bytes) throws Exception {
        // Parents are created so nested paths such as sub/b.apk and the sibling directory work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating keys and values, e.g. args("a", 1, "b", 2) gives {a=1, b=2}; an odd
        // count throws out of bounds.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private Object reason(File apk, String sha, long size, String packageId, long minVersion) {
        Map<?, ?> reply = (Map<?, ?>) Dart.call(activity, "verifyApkFileSha256", args("apkPath", apk.getPath(),
                "expectedSha256", sha, "expectedSizeBytes", size, "expectedPackageId", packageId, "minVersionCode", minVersion));
        return reply.get("reason");
    }

    @Test
    public void verifyChecksPathFileSizeHashArchivePackageAndVersionInOrder() throws Exception {
        // A real package archive from the build output, so correct inputs can pass the archive,
        // package and version checks and reach ok.
        File apk = write(new File(updates, "app.apk"), Files.readAllBytes(new File("target/resources.ap_").toPath()));
        // %064x keeps leading zeros, so the digest is always 64 lowercase hex digits.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))));
        String pkg = "com.pelderio.pelderio_client";
        // The sibling path is the updates path plus 2, so it begins with the same string; it must
        // be rejected even though a plain prefix test would accept it.
        File sibling = write(new File(updates.getPath() + "2", "app.apk"), Files.readAllBytes(apk.toPath()));
        // Each case breaks one input while the inputs of the checks that run before it stay valid,
        // so the reason shows the order of the checks. A size of 0 is not reported as a mismatch.
        assertEquals("path_outside_ota_cache", reason(sibling, sha, 0, pkg, 0));
        assertEquals("file_missing", reason(new File(updates, "none.apk"), sha, 0, pkg, 0));
        assertEquals("size_mismatch", reason(apk, sha, apk.length() + 1, pkg, 0));
        assertEquals("invalid_expected_sha256", reason(apk, "xyz", apk.length(), pkg, 0));
        // Replacing every character gives 64 zeros, a well-formed hash that does not match; xyz
        // instead fails the format check.
        assertEquals("sha256_mismatch", reason(apk, sha.replaceAll(".", "0"), apk.length(), pkg, 0));
        File text = write(new File(updates, "text.apk"), new byte[] {'a'});
        // The one-byte file is not an archive, so it stops at the archive check.
        assertEquals("invalid_apk_archive", reason(text,
                "ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb", 0, pkg, 0));
        assertEquals("package_id_mismatch", reason(apk, sha, 0, "other", 0));
        assertEquals("archive_downgrade_blocked", reason(apk, sha, 0, pkg, 42));
        // Surrounding spaces and uppercase are accepted, so the expected hash is compared trimmed
        // and without regard to case.
        assertEquals("ok", reason(apk, " " + sha.toUpperCase() + " ", apk.length(), pkg, 0));
        assertTrue(Dart.lastReplyOnMain);
    }

    @Test
    public void installRefusesThenStartsASessionWhoseResultReachesDart() throws Exception {
        File apk = write(new File(updates, "u.apk"), new byte[] {1, 2, 3});
        // The shadow package manager refuses install requests by default, so the call is refused
        // with this reason.
        assertEquals("permission_required", ((Map<?, ?>) Dart.call(activity, "installApkSession", args("apkPath", apk.getPath()))).get("reason"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File sibling = write(new File(updates.getPath() + "2", "u.apk"), new byte[] {1});
        // Once installs are allowed, a path outside the updates directory gets the same reason as
        // a missing file.
        assertEquals("apk_file_missing", ((Map<?, ?>) Dart.call(activity, "installApkSession", args("apkPath", sibling.getPath()))).get("reason"));
        assertEquals("apk_file_missing", ((Map<?, ?>) Dart.call(activity, "installApkSession",
                args("apkPath", new File(updates, "none.apk").getPath()))).get("reason"));
        Map<?, ?> started = (Map<?, ?>) Dart.call(activity, "installApkSession", args("apkPath", apk.getPath()));
        assertEquals(true, started.get("started"));
        assertTrue(Dart.lastReplyOnMain);

        Intent confirm = new Intent("confirm");
        // Sends what the package installer would send for a session waiting on the user, with the
        // confirmation intent attached.
        activity.sendBroadcast(new Intent(OtaInstallResultReceiver.ACTION_INSTALL_RESULT)
                .setClass(activity, OtaInstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, (Integer) started.get("sessionId"))
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> event = (Map<?, ?>) Dart.last("onOtaInstallResult").arguments;
        assertEquals("pending_user_action", event.get("statusName"));
        assertEquals(started.get("sessionId"), event.get("sessionId"));
        assertEquals("confirm", shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void otaHelpersAnswerOverTheBridge() {
        assertEquals(activity.getPackageName(), ((Map<?, ?>) Dart.call(activity, "getInstalledPackageInfo", null)).get("packageName"));
        assertEquals(false, Dart.call(activity, "canRequestPackageInstalls", null));
        assertEquals(true, Dart.call(activity, "openUnknownAppSourcesSettings", null));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // registerStats takes total, free and available block counts. With 20 available, the reply
        // is 20 blocks times BLOCK_SIZE, so the free count of 50 is not what gets reported.
        ShadowStatFs.registerStats(activity.getCacheDir(), 100, 50, 20);
        assertEquals(20L * ShadowStatFs.BLOCK_SIZE, Dart.call(activity, "getAvailableStorageBytes", null));
    }

    @Test
    public void abandonStaleSessionsCountsOwnSessions() throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        // The first call abandons the one session this package created and counts it; the second
        // finds none left.
        assertEquals(1, Dart.call(activity, "abandonStaleSessions", null));
        assertEquals(0, Dart.call(activity, "abandonStaleSessions", null));
    }

    @Test
    public void postUpdateMarkerIsReadOnce() {
        // The version name is stored trimmed, read back once, and is null after that.
        Dart.call(activity, "writePostUpdateMarker", args("versionName", " 2.0 "));
        assertEquals("2.0", Dart.call(activity, "consumePostUpdateMarker", null));
        assertNull(Dart.call(activity, "consumePostUpdateMarker", null));
    }

    @Test
    public void wipeCountsDeletedEntriesAndFreesOnlyFileBytes() throws Exception {
        write(new File(updates, "a.apk"), new byte[3]);
        write(new File(updates, "sub/b.apk"), new byte[5]);
        // removedCount 2 counts a.apk and the sub directory. freedBytes 3 is a.apk's length only,
        // so the 5 bytes in sub are not added. The map types must match too: an Integer count and
        // a Long byte total.
        assertEquals(args("removedCount", 2, "freedBytes", 3L), Dart.call(activity, "wipeOtaUpdatesCache", null));
        assertFalse(new File(updates, "sub").exists());
        // With the directory gone, the wipe still answers, with zero counts.
        updates.delete();
        assertEquals(args("removedCount", 0, "freedBytes", 0L), Dart.call(activity, "wipeOtaUpdatesCache", null));
    }

    @Test
    public void packageReplacedWipesCacheWritesMarkerAndNotifies() throws Exception {
        write(new File(updates, "old.apk"), new byte[4]);
        // A plain ACTION_PACKAGE_REPLACED sent straight to the receiver leaves the file, as the
        // count of 1 shows.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(activity, OtaPackageReplacedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates.list().length);
        // This broadcast wipes the cache, writes the post-update marker and posts one
        // notification.
        activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, updates.list().length);
        assertEquals("1.4.1", Dart.call(activity, "consumePostUpdateMarker", null));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
