/*
 * Robolectric tests that drive WindowChangeDetectingService by hand with accessibility events and
 * read the stream volumes it leaves in AudioManager. setUp registers a home launcher, a music app
 * and a maps app, and sets the starting volumes: music 4, ring 5, alarm 3, notification 1. Each
 * test stores settings and a rule, connects the service and brings apps to the front with
 * window-state events. Music's rule is on and maps' is off, so entering music applies its on
 * values and leaving it for maps runs music's off actions. The tests cover the speaker, wired
 * headset and Bluetooth outputs, delays, playback priority, the earlier key format, reloading
 * rules, notification sounds and headset broadcasts.
 */
package com.mitezo.appvolumecontrolpro;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_NOTIFICATION;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {

    private static final String MUSIC = "com.example.music";
    /**
     * The three placeholders are, in order, the entry toast, vibration and playback priority.
     * Formatting booleans into them produces JSON true or false.
     */
    private static final String SETTINGS =
            "{\"ConfigVersion\":3.0,\"ConfigNotification\":%s,\"ConfigVibration\":%s,\"ConfigPlaybackPriority\":%s}";
    /** Music's rule as TabsDetailApp.saveRule stores it (only the keys these tests read). */
    private static final String MUSIC_RULE = "{\"com.example.music\":{"
            + "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":12,"
            + "\"switchDetailRingOnSpeaker\":true,\"seekBarDetailRingOnSpeaker\":2,"
            + "\"switchDetailAlarmOnSpeaker\":false,\"seekBarDetailAlarmOnSpeaker\":1,"
            + "\"switchDetailNotificationOnSpeaker\":true,\"seekBarDetailNotificationOnSpeaker\":6,"
            + "\"switchDetailTakeOnSpeakerSettingsOnHeadset\":false,"
            + "\"switchDetailMediaOnHeadset\":true,\"seekBarDetailMediaOnHeadset\":5,"
            + "\"switchDetailTakeOnSpeakerSettingsOnBluetooth\":false,"
            + "\"switchDetailMediaOnBluetooth\":true,\"seekBarDetailMediaOnBluetooth\":9,"
            + "\"switchAdjustNotifications\":true,\"editDelayOn\":\"%s\","
            + "\"spinnerDetailMediaOffSpeaker\":2,\"spinnerDetailRingOffSpeaker\":1,\"seekBarDetailRingOffSpeaker\":6,"
            + "\"spinnerDetailAlarmOffSpeaker\":0,\"seekBarDetailAlarmOffSpeaker\":7,"
            + "\"spinnerDetailNotificationOffSpeaker\":2,"
            + "\"switchDetailTakeOnSpeakerSettingsOffHeadset\":true,\"editDelayOff\":\"\"}}";

    private SharedPreferences prefs;
    /**
     * Volumes set through it are the starting values the service records and puts back, and
     * reading it shows what the service changed.
     */
    private AudioManager audio;
    /**
     * Created in connect(). Every event is passed to it directly, not through the system.
     */
    private WindowChangeDetectingService service;

    @Before
    public void setUp() {
        Phone.resetApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context());
        audio = (AudioManager) Phone.context().getSystemService(Context.AUDIO_SERVICE);
        PackageManager pm = Phone.context().getPackageManager();
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(pm).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(home, filter);
        shadowOf(pm).addActivityIfNotPresent(new ComponentName(MUSIC, MUSIC + ".Player"));
        shadowOf(pm).addActivityIfNotPresent(new ComponentName("com.example.maps", "com.example.maps.Map"));
        audio.setStreamVolume(STREAM_MUSIC, 4, 0);
        audio.setStreamVolume(STREAM_RING, 5, 0);
        audio.setStreamVolume(STREAM_ALARM, 3, 0);
        audio.setStreamVolume(STREAM_NOTIFICATION, 1, 0);
    }

    private void store(String settings, String rule) {
        // Music's rule is enabled and maps' is disabled. A test that needs maps active overwrites
        // configApp after calling this.
        prefs.edit().putString("configSettings", settings)
                .putString("configApp", "{\"com.example.music\":true,\"com.example.maps\":false}")
                .putString("configAppDetails", rule).commit();
    }

    private void storeRule(boolean toast, boolean vibrate, boolean priority, String delayOn) {
        // delayOn fills the rule's editDelayOn. An empty string means no delay, and the tests that
        // pass "1" expect the on change to stay pending when toFront returns.
        store(String.format(SETTINGS, toast, vibrate, priority), String.format(MUSIC_RULE, delayOn));
    }

    /** Android enables the service: it is created and connected, then the home screen is in front. */
    private void connect() {
        // buildService with create() does not bind the service, so onServiceConnected is called
        // directly. The home event that follows gives the service a foreground app to start from.
        service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        service.onServiceConnected();
        toFront("com.example.launcher", "Home");
    }

    private void toFront(String packageName, String simpleClass) {
        // A TYPE_WINDOW_STATE_CHANGED event with a package and class stands for a window coming to
        // the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + "." + simpleClass);
        service.onAccessibilityEvent(event);
        Phone.idleUntil(() -> true);
    }

    /**
     * The notification stream is checked separately, only in the tests where the rule changes it.
     */
    private void assertVolumes(int music, int ring, int alarm) {
        assertEquals("music", music, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals("ring", ring, audio.getStreamVolume(STREAM_RING));
        assertEquals("alarm", alarm, audio.getStreamVolume(STREAM_ALARM));
    }

    @Test
    public void enteringAnAppAppliesItsOnVolumesAndLeavingRunsTheOffActions() {
        storeRule(true, true, false, "");
        connect();

        toFront(MUSIC, "Player");
        assertVolumes(12, 2, 3);
        assertEquals("Volumes adjusted", ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) Phone.context().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 100}, shadowOf(vibrator).getPattern());

        // media: put back the volume from before; ring: set its level; alarm: leave it
        audio.setStreamVolume(STREAM_ALARM, 2, 0);
        toFront("com.example.maps", "Map");
        assertVolumes(4, 6, 2);
    }

    @Test
    public void withoutToastAndVibrationSettingsNeitherFollows() {
        storeRule(false, false, false, "");
        connect();

        toFront(MUSIC, "Player");

        assertVolumes(12, 2, 3);
        assertNull(ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) Phone.context().getSystemService(Context.VIBRATOR_SERVICE);
        assertNull(shadowOf(vibrator).getPattern());
    }

    @Test
    public void theOutputPicksTheKeysOfItsOwnSettings() {
        storeRule(false, false, false, "");
        connect();
        audio.setWiredHeadsetOn(true);
        toFront(MUSIC, "Player");
        assertVolumes(5, 5, 3);

        toFront("com.example.maps", "Map");
        audio.setWiredHeadsetOn(false);
        audio.setBluetoothA2dpOn(true);
        toFront(MUSIC, "Player");
        assertVolumes(9, 6, 3);

        // the "off" side of the headset takes the speaker's settings
        toFront("com.example.maps", "Map");
        audio.setBluetoothA2dpOn(false);
        audio.setWiredHeadsetOn(true);
        audio.setStreamVolume(STREAM_RING, 1, 0);
        toFront(MUSIC, "Player");
        toFront("com.example.maps", "Map");
        assertEquals(6, audio.getStreamVolume(STREAM_RING));
    }

    @Test
    public void aRepeatedEventForTheSameAppKeepsTheVolumesFromBefore() {
        storeRule(false, false, false, "");
        connect();
        toFront(MUSIC, "Player");
        toFront(MUSIC, "Player");

        toFront("com.example.maps", "Map");

        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void aDelayDefersTheChange() {
        storeRule(false, false, false, "1");
        connect();

        toFront(MUSIC, "Player");
        assertVolumes(4, 5, 3);

        Phone.idleUntil(() -> audio.getStreamVolume(STREAM_MUSIC) == 12);
        Phone.idleUntil(() -> audio.getStreamVolume(STREAM_RING) == 2);
        Phone.idleUntil(() -> audio.getStreamVolume(STREAM_NOTIFICATION) == 6);

        // every delayed stream kept its volume from before, not only the first
        toFront("com.example.maps", "Map");
        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(1, audio.getStreamVolume(STREAM_NOTIFICATION));
    }

    @Test
    public void leavingBeforeTheOnDelayEndsDropsEveryDelayedChange() {
        storeRule(false, false, false, "1");
        connect();
        toFront(MUSIC, "Player");
        toFront("com.example.maps", "Map");

        Phone.waitFor(1500);

        assertVolumes(4, 6, 3);
        assertEquals(1, audio.getStreamVolume(STREAM_NOTIFICATION));
    }

    @Test
    public void aDelayedOffStillPutsBackWhatTheNextAppsRuleLeaves() {
        store(String.format(SETTINGS, false, false, false), "{\"com.example.music\":{"
                + "\"switchDetailAlarmOnSpeaker\":true,\"seekBarDetailAlarmOnSpeaker\":6,"
                + "\"switchDetailNotificationOnSpeaker\":true,\"seekBarDetailNotificationOnSpeaker\":6,"
                + "\"spinnerDetailAlarmOffSpeaker\":2,\"spinnerDetailNotificationOffSpeaker\":2,\"editDelayOff\":\"1\"},"
                + "\"com.example.maps\":{\"switchDetailNotificationOnSpeaker\":true,\"seekBarDetailNotificationOnSpeaker\":4}}");
        // Replaces the configApp written by store so that maps' rule is enabled as well.
        prefs.edit().putString("configApp", "{\"com.example.music\":true,\"com.example.maps\":true}").commit();
        connect();
        toFront(MUSIC, "Player");
        toFront("com.example.maps", "Map");

        Phone.waitFor(1500);

        // alarm: put back by music's rule; notification: left at the level maps' rule set
        assertEquals(3, audio.getStreamVolume(STREAM_ALARM));
        assertEquals(4, audio.getStreamVolume(STREAM_NOTIFICATION));
    }

    @Test
    public void withPlaybackPriorityNothingChangesWhileMusicPlays() {
        storeRule(false, false, true, "");
        connect();
        shadowOf(audio).setIsMusicActive(true);

        toFront(MUSIC, "Player");

        assertVolumes(4, 5, 3);
    }

    @Test
    public void rulesInTheEarlierKeyFormatStillApply() {
        prefs.edit()
                .putString("configApp", "{\"ConfigVersion\":1.0,\"ConfigNotification\":false,\"com.example.music\":true}")
                .putString("configAppDetails", "{\"com.example.music\":{\"switchDetailMediaOn\":true,"
                        + "\"seekBarDetailMediaOn\":11,\"spinnerDetailMediaOff\":1,\"seekBarDetailMediaOff\":3}}")
                .commit();
        connect();

        toFront(MUSIC, "Player");
        assertEquals(11, audio.getStreamVolume(STREAM_MUSIC));
        toFront("com.example.maps", "Map");
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void leavingTheAppsOwnScreensReloadsTheRules() {
        connect();
        toFront(MUSIC, "Player");
        assertVolumes(4, 5, 3);

        storeRule(false, false, false, "");
        toFront(Phone.context().getPackageName(), "TabsDetailApp");
        toFront(MUSIC, "Player");

        assertVolumes(12, 2, 3);
    }

    @Test
    public void aNotificationRaisesItsVolumeThenRunsTheOffActionAfterTheSound() {
        storeRule(false, false, false, "");
        connect();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.context(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(MUSIC);
        event.setClassName("android.app.Notification");
        event.setParcelableData(new Notification());
        service.onAccessibilityEvent(event);

        assertEquals(6, audio.getStreamVolume(STREAM_NOTIFICATION));
        assertEquals(12, audio.getStreamVolume(STREAM_MUSIC));
        // "off": put the notification volume back once the one-second sound is over
        Phone.idleUntil(() -> audio.getStreamVolume(STREAM_NOTIFICATION) == 1);
    }

    @Test
    public void pluggingAHeadsetReappliesTheOnVolumesForIt() {
        storeRule(false, false, false, "");
        connect();
        toFront(MUSIC, "Player");
        assertEquals(12, audio.getStreamVolume(STREAM_MUSIC));

        audio.setWiredHeadsetOn(true);
        Phone.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Phone.idleUntil(() -> true);
        assertEquals(5, audio.getStreamVolume(STREAM_MUSIC));

        audio.setWiredHeadsetOn(false);
        audio.setBluetoothA2dpOn(true);
        Phone.context().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        Phone.idleUntil(() -> true);
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void aHeadsetChangeAfterLeavingTheAppChangesNothing() {
        storeRule(false, false, false, "");
        connect();
        toFront(MUSIC, "Player");
        toFront("com.example.maps", "Map");

        audio.setWiredHeadsetOn(true);
        Phone.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Phone.idleUntil(() -> true);

        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
    }
}
