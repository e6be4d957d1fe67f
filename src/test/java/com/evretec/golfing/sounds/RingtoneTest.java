/*
 * Drives Audio75005's context menu through ServiceHost to set the app's sounds as ringtone,
 * notification and alarm, then reads the results back from RingtoneManager and the content
 * resolver. setUp grants storage access, allows the write-settings app op and mounts external
 * storage, so each test starts with everything permitted and refuses what it needs itself. choose
 * launches the screen on first use, keeps that activity, and runs the host until no service work
 * is pending. The refusal test walks the write-settings dialog and Settings screen first, then the
 * runtime storage request.
 */
package com.evretec.golfing.sounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final ServiceHost host = new ServiceHost();
    private Audio75005 activity;

    @Before
    public void setUp() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's own uid and package; the tests pass
     * MODE_ALLOWED to permit it and MODE_ERRORED to refuse it.
     */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Launches lazily so a test can change permissions first, and reuses the same activity so
     * later choices and permission results reach it.
     */
    private void choose(int group, int row) {
        if (activity == null) {
            activity = host.launch().get();
        }
        ServiceHost.choose(activity, group, row);
        host.run();
    }

    /**
     * Reads the current default for a sound type; null means nothing was set.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void setsEachSoundTypeToACopyOfTheTrack() throws Exception {
        // Groups 1, 2 and 3 set ringtone, notification and alarm from rows 0, 1 and 2, as the
        // expected table below pairs them.
        choose(1, 0);
        choose(2, 1);
        choose(3, 2);
        // Each entry holds the asset file name, the title, the relative-path prefix, and the one
        // is_ flag that must be 1.
        String[][] expected = {{"golf_swing.wav", "Golf Swing", "Ringtones", "is_ringtone"},
                {"ball_in_cup.wav", "Ball Dropping in the Cup", "Notifications", "is_notification"},
                {"applause.wav", "Applause on the Green", "Alarms", "is_alarm"}};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri uri = sound(types[i]);
            try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(expected[i][1], row.getString(row.getColumnIndexOrThrow("title")));
                assertEquals(expected[i][0], row.getString(row.getColumnIndexOrThrow("_display_name")));
                // Only the prefix is checked, so any subfolder under that directory passes.
                assertTrue(row.getString(row.getColumnIndexOrThrow("relative_path")).startsWith(expected[i][2]));
                // Exactly one flag may be 1, so a ringtone copy is not also marked as a
                // notification or an alarm; the flag name serves as the failure message.
                for (String flag : new String[] {"is_ringtone", "is_notification", "is_alarm"}) {
                    assertEquals(flag, flag.equals(expected[i][3]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
            // The stored copy must match the bundled asset byte for byte.
            try (InputStream copy = host.app.getContentResolver().openInputStream(uri);
                    InputStream asset = host.app.getAssets().open(expected[i][0])) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void setsNothingWhenAPermissionIsRefused() {
        // With the app op refused, choosing a ringtone shows a dialog asking for the permission
        // instead of setting anything.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button must open the system's manage-write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Coming back from Settings with result code 0 while the op is still refused must leave
        // the ringtone unset.
        activity.onActivityResult(settings.requestCode, 0, null);
        host.run();
        assertNull(sound(TYPE_RINGTONE));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Write-settings is allowed again but storage is now denied, so choosing a notification
        // must request WRITE_EXTERNAL_STORAGE.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        // First a denial, then a grant, on the same activity: only the grant leaves a notification
        // sound, and the second choice must ask again.
        for (int result : new int[] {PERMISSION_DENIED, PERMISSION_GRANTED}) {
            choose(2, 1);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(storage, request.requestedPermissions);
            if (result == PERMISSION_GRANTED) {
                // Granted before dispatching, so the app's permission state agrees with the answer
                // the activity receives.
                shadowOf(host.app).grantPermissions(storage);
            }
            // as Android answers a request, which also lets the activity ask again
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result})));
            host.run();
            assertEquals(result == PERMISSION_GRANTED, sound(TYPE_NOTIFICATION) != null);
        }
    }

    @Test
    public void refusesALiveStream() throws Exception {
        // Saved before choose launches the screen, which loads this playlist on start, so row 0 is
        // the live stream.
        TrackInfoTest.savePlaylist("http://127.0.0.1:1/live");
        choose(2, 0);
        // The toast names the sound type, and no notification sound is set.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "notification sound"),
                ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_NOTIFICATION));
    }
}
