/*
 * Drives the player screen under Robolectric by long-pressing playlist rows, picking context-menu
 * items by their shown titles and checking what follows: a broadcast from SetRingtoneService, the
 * system default sound, a rationale dialog, a toast or a started share intent. setUp builds and
 * resumes the screen, collects the service's RINGTONE_SET and ERROR broadcasts into results, and
 * opens every gate the sound items check: storage mounted, write-settings allowed, storage
 * permission granted and a GSM phone. Each test then closes single gates to reach the refusal and
 * permission paths. handPlaylist swaps the rows shown, and the options-menu helpers cover Share
 * and Go to current track.
 */
package nl.ixrarix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The track context menu's sound items (through the permission steps to
 * SetRingtoneService), Share from both menus and Go to current track.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
    /**
     * One permission name serves three uses: granting it, denying it, and matching the request the
     * screen makes.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private AppHarness harness;
    private Audio458818 activity;
    /**
     * Every matching local broadcast is appended in arrival order, so results.get(0) is the first
     * outcome after a clear.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        harness = new AppHarness();
        // setup() runs create, start and resume, so the recycler has laid-out rows before any
        // long-press reaches them.
        activity = Robolectric.buildActivity(Audio458818.class, new Intent(harness.app, Audio458818.class)).setup().get();
        harness.pump();
        // Every category on an intent must appear in the filter, so adding CATEGORY_DEFAULT lets
        // service broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter("nl.ixrarix.apps.SetRingtoneService.RINGTONE_SET");
        filter.addAction("nl.ixrarix.apps.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered through LocalBroadcastManager, so only in-process local broadcasts reach
        // results, never system-wide ones.
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // Each precondition starts satisfied here; a test that closes one expects only that gate's
        // refusal or permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(harness.app).grantPermissions(STORAGE);
        setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app op for this uid and package; the tests expect MODE_ERRORED
        // to send the screen into the rationale dialog.
        shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode("android:write_settings",
                Process.myUid(), harness.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void setPhoneType(int type) {
        // The ringtone item depends on the phone type: with PHONE_TYPE_NONE the tests expect it
        // refused and left out of later menus.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(type);
    }

    /** Long-presses a row and returns the context menu dialog the window shows. */
    private AlertDialog contextMenu(int row) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        rows.getChildAt(row).performLongClick();
        // Idling runs the long-press handlers, so the dialog exists before getLatestAlertDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // The adapter's items are MenuItems in the order the dialog lists them, so an index into
        // this list is also a click position.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    private void choose(AlertDialog menu, int titleRes) {
        // Items are picked by title because which items show varies; a title the menu lacks gives
        // indexOf -1.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(activity.getString(titleRes)));
        // Pumping lets the work the click starts run before the caller asserts.
        harness.pump();
    }

    /** Presses a button of the screen's latest choice dialog (the permission rationale). */
    private void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the button's click handler run before the caller inspects started activities
        // or requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the screen a playlist as the playlist manager does once it has loaded one. */
    private void handPlaylist(String[] files, String[] titles, String[] types) {
        // new String[files.length] gives every track a null description.
        Audio458818_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("Audio458818/playlist_test", "Test")
                .configure(files, titles, new String[files.length], types).build());
        LocalBroadcastManager.getInstance(harness.app).sendBroadcast(new Intent(
                "nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        harness.pump();
    }

    @Test
    public void soundItemsCopyRegisterAndSetTheDefault() throws Exception {
        byte[] track;
        try (InputStream in = harness.app.getAssets().open("Audio458818/track1.wav")) {
            // The asset's bytes are kept so each copy the service makes can be compared with them
            // byte for byte.
            track = in.readAllBytes();
        }
        // Each pair is a menu title and the RingtoneManager type it must set; dirs[i] is the
        // expected MediaStore folder for the same item, so the three arrays share an index.
        int[][] items = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < items.length; i++) {
            // Cleared each pass so results.get(0) belongs to this item and not to the one before.
            results.clear();
            // Row 0 of the playlist loaded at setup must be the track1.wav asset, since its copy
            // has to match those bytes.
            choose(contextMenu(0), items[i][0]);
            // The copy happens away from the test thread, so the test waits until a broadcast
            // arrives.
            harness.await(() -> !results.isEmpty());
            assertEquals("nl.ixrarix.apps.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
            // The service reports its copy's content uri in the URI extra as a string.
            Uri uri = Uri.parse(results.get(0).getStringExtra("nl.ixrarix.apps.SetRingtoneService.URI"));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(harness.app, items[i][1]));
            try (InputStream in = harness.app.getContentResolver().openInputStream(uri);
                 Cursor row = harness.app.getContentResolver().query(uri, null, null, null, null)) {
                assertArrayEquals(track, in.readAllBytes());
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH must start with the folder for the type, for example the ringtones
                // folder for TYPE_RINGTONE.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
            }
        }
    }

    @Test
    public void aFailedCopyBroadcastsError() {
        // The single row names an asset that cannot be opened, so the copy fails.
        handPlaylist(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{"asset"});
        choose(contextMenu(0), R.string.audio_context_menu_notification_sound);
        harness.await(() -> !results.isEmpty());
        assertEquals("nl.ixrarix.apps.SetRingtoneService.ERROR", results.get(0).getAction());
        // The failure leaves the default notification sound unset, still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheRationaleLeadsToSettingsThenStorage() {
        // Closing both gates makes the screen ask for write-settings first, with storage to
        // follow.
        setCanWrite(false);
        shadowOf(harness.app).denyPermissions(STORAGE);
        choose(contextMenu(0), R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button must open the system write-settings screen for this package,
        // expecting a result.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:nl.ixrarix.apps"), settings.intent.getData());
        assertEquals(50, settings.requestCode);

        // Allowing writes before the result arrives makes the screen go on to the storage request
        // even with RESULT_CANCELED, so the grant itself, not the result code, decides.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(harness.app).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; the callback is called directly, and the service
        // must then set the alarm default.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        harness.await(() -> !results.isEmpty());
        assertEquals(Uri.parse(results.get(0).getStringExtra("nl.ixrarix.apps.SetRingtoneService.URI")),
                RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDenialDropsTheRequest() {
        setCanWrite(false);
        shadowOf(harness.app).denyPermissions(STORAGE);
        choose(contextMenu(0), R.string.audio_context_menu_ringtone);
        // Declining the rationale starts no settings screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        choose(contextMenu(0), R.string.audio_context_menu_ringtone);
        // Agreeing but returning with writes still refused must lead to no storage request.
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        setCanWrite(true);
        choose(contextMenu(0), R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED; after it no SetRingtoneService may appear among
        // the started services.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        // Drains the started-service queue until it returns null, checking every entry.
        for (Intent started; (started = shadowOf(harness.app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutTelephony() {
        // Row 0 is a live stream and row 1 an asset, so one playlist reaches both the stream
        // refusal and the storage refusal.
        handPlaylist(new String[]{"http://127.0.0.1:9/live", "track1.wav"}, new String[]{"Radio", "Tone"},
                new String[]{"live", "asset"});
        choose(contextMenu(0), R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // An asset row with storage unmounted is refused before any copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(contextMenu(1), R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu is opened while the phone is GSM, so the ringtone item is present; the type
        // changes before the choice, so the refusal happens when the item is chosen.
        AlertDialog menu = contextMenu(1);
        setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened afterwards leaves the ringtone item out.
        assertFalse(titles(contextMenu(1)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        // No refusal reached the service, so no broadcast arrived.
        assertTrue(results.isEmpty());
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each call checks one new share.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void option(int id) {
        // Acts as a tap on the options item with that id; flags 0.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        harness.pump();
    }

    @Test
    public void shareFromBothMenusSendsTheScreensText() {
        option(R.id.share);
        // With no track playing, Share sends the app's name.
        assertEquals("Listening to Audio Player", sharedText());
        // Sharing from a row's menu sends that row's title, here row 2.
        choose(contextMenu(2), R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", sharedText());

        // Every source reports a 1500 ms duration and no preparation delay, so the live url can be
        // prepared without a network.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        handPlaylist(new String[]{"http://127.0.0.1:9/live"}, new String[]{"Radio"}, new String[]{"live"});
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The share text depends on the playing track, so the test waits until AudioService has
        // one.
        harness.await(() -> harness.service(AudioService.class).hasTrack());
        option(R.id.share);
        // For a live stream the shared text is the title followed by its url.
        assertEquals("Listening to Radio http://127.0.0.1:9/live", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsMessage() {
        // Right after start no track has been chosen, so the screen reports that there is none.
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
