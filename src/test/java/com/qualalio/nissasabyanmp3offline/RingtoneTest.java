/*
 * Runs once per screen and checks setting a row's track as a default sound from context-menu
 * groups 1 to 3: ringtone, notification and alarm. A successful request sends a RINGTONE_SET
 * broadcast and leaves the chosen setting pointing at a media-store row for a copy of the track in
 * the kind's public folder. That row is flagged as that kind only. A refused request shows a
 * toast, starts no service and leaves the setting unset. The permission tests walk the
 * write-settings dialog and settings screen, and the storage rationale and system request,
 * answering each before checking the outcome.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Setting a row's track as ringtone, notification or alarm sound from its context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest extends ScreenCase {
  /**
   * Prefix of the SetRingtoneService broadcast actions.
   */
  private static final String P = "com.qualalio.nissasabyanmp3offline.SetRingtoneService.";
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /** By context-menu group 1 to 3: the default-sound setting, public folder and media kind. */
  private static final String[] SETTINGS = {Settings.System.RINGTONE,
      Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
  /**
   * Indexed in the same group order as SETTINGS.
   */
  private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES,
      Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
  /**
   * Columns of the media-store row; assertSound expects 1 only in the column of the group's kind.
   */
  private static final String[] KINDS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
      MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

  public RingtoneTest(String screen) {
    super(screen);
  }

  @Before
  public void mountStorage() {
    // Storage is mounted before each test; only the no-storage test unmounts it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @Test
  public void eachTypeSetsDefaultSoundToCopiedTrack() throws IOException {
    // Storage is granted up front so no permission dialog comes between the menu click and the
    // service.
    shadowOf(host.app).grantPermissions(STORAGE);
    open();
    // Rows 0 and 1 are the asset tracks.
    for (int group = 1; group <= 3; group++) {
      // (group - 1) % 2 picks rows 0, 1, 0 for groups 1, 2, 3, so both asset tracks are used.
      contextItem((group - 1) % 2, group);
      assertEquals(P + "RINGTONE_SET", lastBroadcast().getAction());
      assertSound(group, (group - 1) % 2);
    }
  }

  @Test
  public void liveStreamIsRefused() {
    shadowOf(host.app).grantPermissions(STORAGE);
    serve();
    open();
    // Group 2 on the live-stream row is refused before any copy, with the notification-sound name
    // in the toast.
    contextItem(position(AudioItem.Type.LIVE_STREAM), 2);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream,
        activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    // getNextStartedService returning null proves that nothing was queued for a service.
    assertNull(shadowOf(host.app).getNextStartedService());
  }

  @Test
  public void remoteRowSetsNotificationSound() throws IOException {
    shadowOf(host.app).grantPermissions(STORAGE);
    serve();
    open();
    contextItem(position(AudioItem.Type.REMOTE_FILE), 2);
    assertEquals(P + "RINGTONE_SET", lastBroadcast().getAction());
    // The copy must equal the served MP3, so the remote track is fetched rather than read from
    // assets.
    assertSound(2, bytes(new FileInputStream("stubs/remote/remote.mp3")));
  }

  @Test
  public void noExternalStorageIsRefusedWithToast() {
    shadowOf(host.app).grantPermissions(STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    open();
    // Group 3, the alarm sound, with storage unmounted.
    contextItem(0, 3);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
        activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(host.app).getNextStartedService());
    assertNull(sound(Settings.System.ALARM_ALERT));
  }

  @Test
  public void refusingWriteSettingsSetsNothingAndGrantResumes() throws IOException {
    shadowOf(host.app).grantPermissions(STORAGE);
    // An errored write-settings mode makes the app ask through its dialog first.
    writeSettings(AppOpsManager.MODE_ERRORED);
    open();
    ShadowActivity shadow = shadowOf(activity);
    // No in the dialog: the settings screen is not opened.
    contextItem(0, 1);
    answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadow.getNextStartedActivityForResult());
    // Yes, then back from the settings screen without the grant.
    contextItem(0, 1);
    answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
    // The settings screen is asked for with request code 50.
    assertEquals(50, asked.requestCode);
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
    // A cancelled result while the mode is still errored must start nothing.
    shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    host.pump();
    assertNull(shadowOf(host.app).getNextStartedService());
    assertNull(sound(Settings.System.RINGTONE));
    // Granted in the settings screen: the request resumes.
    contextItem(0, 1);
    answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
    asked = shadow.getNextStartedActivityForResult();
    // The mode is allowed before the result comes back, so the resumed request finds the grant.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
    host.pump();
    assertSound(1, 0);
  }

  @Test
  public void grantingStorageAfterRationaleSetsSound() throws IOException {
    // With a rationale due, a dialog explains the storage request before the system one.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    open();
    // A cancelled rationale asks for nothing.
    contextItem(1, 2);
    // Cancelling the rationale dialog, rather than pressing a button, must leave no permission
    // request.
    dialog(R.string.file_save_permission_request).cancel();
    host.pump();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // Refused in the system request: nothing is set.
    contextItem(1, 2);
    answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The system request for storage is made with request code 2.
    assertEquals(2, request.requestCode);
    assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    storageAnswer(PackageManager.PERMISSION_DENIED);
    assertNull(shadowOf(host.app).getNextStartedService());
    // Granted: the notification sound is set to row 1.
    contextItem(1, 2);
    answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
    // Granted in the shadow before the answer arrives, so the app's own check passes as well.
    shadowOf(host.app).grantPermissions(STORAGE);
    storageAnswer(PackageManager.PERMISSION_GRANTED);
    assertSound(2, 1);
  }

  /** The system's answer to the pending storage request, delivered as the platform does. */
  private void storageAnswer(int result) {
    Intent answer = new Intent();
    answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE});
    answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
    // The pending request is the next activity started for result; answering it with the name and
    // result extras makes the activity dispatch its permission result, and the pump delivers any
    // service start that follows.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, answer);
    host.pump();
  }

  private void writeSettings(int mode) {
    AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
    // Sets the write-settings app-op in the shadow for this process's uid and the app's package.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        host.app.getPackageName(), mode);
  }

  private AlertDialog dialog(int message) {
    // The latest dialog must be showing and carry the expected message, or the test fails here.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(message),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    return dialog;
  }

  private void answer(int message, int button) {
    // The pump after the click delivers the service start or activity that the button leads to.
    dialog(message).getButton(button).performClick();
    host.pump();
  }

  private String sound(String setting) {
    // Null while the setting has never been written.
    return Settings.System.getString(host.app.getContentResolver(), setting);
  }

  /**
   * The default sound of the group's type is a media-store row of that kind only, for a copy of
   * the row's track in the type's public folder.
   */
  private void assertSound(int group, int position) throws IOException {
    Playlist playlist = service().getPlaylist();
    // Only asset rows fit here: the expected bytes come from the playlist's asset folder and the
    // row's uri.
    assertSound(group,
        bytes(host.app.getAssets().open(playlist.folder + "/" + playlist.getItem(position).uri)));
  }

  /** As above, for a copy that holds the given track. */
  private void assertSound(int group, byte[] track) throws IOException {
    String uri = sound(SETTINGS[group - 1]);
    assertNotNull(SETTINGS[group - 1], uri);
    // DATA gives the copy's path; the three kind flags follow in index order and are read as
    // columns 1 to 3.
    String[] columns = {MediaStore.MediaColumns.DATA, KINDS[0], KINDS[1], KINDS[2]};
    Cursor row = host.app.getContentResolver().query(Uri.parse(uri), columns, null, null, null);
    assertTrue(row.moveToFirst());
    File copy = new File(row.getString(0));
    for (int kind = 0; kind < 3; kind++) {
      // For group 2, for example, IS_NOTIFICATION must be 1 and IS_RINGTONE and IS_ALARM must be
      // 0.
      assertEquals(KINDS[kind], kind == group - 1 ? 1 : 0, row.getInt(1 + kind));
    }
    row.close();
    // The copy sits in the group's public folder directly under external storage.
    assertEquals(new File(Environment.getExternalStorageDirectory(), FOLDERS[group - 1]),
        copy.getParentFile());
    assertArrayEquals(track, bytes(new FileInputStream(copy)));
  }

  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    // Fails with an index error if nothing was broadcast.
    return sent.get(sent.size() - 1);
  }

  private static byte[] bytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads in 8 KB chunks until the end of the stream, then closes the stream.
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    in.close();
    return out.toByteArray();
  }
}
