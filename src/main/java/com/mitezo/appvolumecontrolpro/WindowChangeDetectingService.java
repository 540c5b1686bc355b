/*
 * Watches foreground-window and notification events as an accessibility service and changes stream
 * volumes per app, using per-package settings that Gson reads from default SharedPreferences. When
 * the front package changes, adjustVolumesForPackage first lowers or restores the volumes for the
 * package being left, then applies the "On" volumes for the package coming in. Before applying, it
 * saves the old volumes in savedVolumes. Changes with a delay go through a Handler as
 * DelayedVolumeSet or DelayedVolumeRestore tasks, which share pendingPackage and currentPackage
 * with the service. A notification from an enabled app raises its volumes for about the length of
 * its sound. Headset and Bluetooth broadcasts re-apply the last package's settings.
 * onServiceConnected must run first, because it builds the handler, the maps and the audio manager
 * that every other path uses.
 */
package com.mitezo.appvolumecontrolpro;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class WindowChangeDetectingService extends AccessibilityService {

	/**
	 * Result of loadConfig, refreshed whenever the user leaves this app's own package; false when
	 * a needed map is missing or loading throws, and then no volume is changed.
	 */
	boolean serviceEnabled;
	AudioManager audioManager;
	Vibrator vibrator;
	Handler handler;
	HashMap<String, DetailNames> detailNamesByKey; // map of preference key and preference detail/summary names
	/**
	 * Refreshed from AudioManager at the start of each adjustment; with playback priority on, a
	 * true value blocks new settings unless the call is a re-apply.
	 */
	boolean musicActive;
	String currentPackage;
	String previousPackage;
	String ownPackage;
	String systemUiPackage;
	String launcherPackage;
	private HeadsetReceiver headsetReceiver;
	/**
	 * Refreshed at each adjustment and read by resolveDetailName to pick headset-specific keys;
	 * wired headset wins over Bluetooth.
	 */
	boolean wiredHeadsetOn;
	boolean bluetoothOn;
	// per-app enabled flags; also holds the settings for config versions below 2
	HashMap<String, Object> configApp;
	/**
	 * Holds the notification, vibration and playback-priority flags when ConfigVersion is 2 or
	 * more.
	 */
	HashMap<String, Object> configSettings;
	/**
	 * Values come straight from Gson, so numbers are Double, switches are Boolean and the delay
	 * fields are String; the getter helpers below rely on these types.
	 */
	HashMap<String, HashMap<String, Object>> configAppDetails; // package name key, HashMap String, Object
	boolean configNotification;
	boolean configVibration;
	boolean configPlaybackPriority;
	/**
	 * Below 2, resolveDetailName uses the single default key per setting; from 2 up it picks
	 * speaker, headset or Bluetooth keys.
	 */
	int configVersion;
	String eventPackage;
	String pendingPackage; // could be currentPackage (set) or previousPackage (restore)
	/**
	 * Set to the last argument of each applied change, so it is true after an "On" volume and
	 * false after an "Off" or restore. While true, notification events are ignored and headset
	 * broadcasts re-apply settings.
	 */
	boolean adjustmentRestoring;
	/**
	 * Package whose settings were applied last; HeadsetReceiver re-applies for it when an audio
	 * route changes.
	 */
	String lastAdjustedPackage;
	/**
	 * Holds stream volumes from before the current app's "On" settings. Only applyVolumeChange
	 * fills it, when preserve is true, unless a change is pending and the stream has a value.
	 */
	HashMap<Integer,Integer> savedVolumes; // stream type key, int value
	boolean notificationPolicyMissing;	// available on Nougat+, for DND access

	/**
	 * Builds the key table before anything can call resolveDetailName, subscribes to window-state
	 * and notification events, and sets up shared objects in this order: handler, saved-volume
	 * map, audio and vibrator services, then the config. The handler is created on the thread that
	 * runs this callback, so every delayed task and toast later runs there.
	 */
	@Override
    protected void onServiceConnected() {
    	super.onServiceConnected();

		buildDetailNames();

		AccessibilityServiceInfo config = new AccessibilityServiceInfo();
		config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		// Both event types are needed: window changes drive per-app volumes and notification
		// changes drive the temporary notification volume.
		config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
				| AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

		// This flag exists only from API 16, hence the version check.
		if (Build.VERSION.SDK_INT >= 16)
			config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

		setServiceInfo(config);

		handler=new Handler();
		ownPackage=getPackageName();
		savedVolumes = new HashMap<>();

    	audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    	// A failed load leaves the service connected but disabled until the next reload.
    	serviceEnabled=loadConfig();
		musicActive=false;

		// The receiver stays registered until onDestroy unregisters it.
		headsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(headsetReceiver, filter);

		// Resolves the package of the default home activity through the MATCH_DEFAULT_ONLY query.
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final ResolveInfo res = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		launcherPackage = res.activityInfo.packageName;
		Log.d("Current launcher: ", launcherPackage);

		// Window events from this package are skipped, so pulling down the status bar does not
		// count as leaving the current app.
		systemUiPackage = "com.android.systemui";

    }

    /**
     * Reads the three JSON maps and sets the version and the three global flags. Any exception,
     * such as a stored value that is not a Boolean, lands in the catch and returns false. Gson
     * decodes every JSON number as Double, so a stored 2 arrives as 2.0 and is read through the
     * Double cast.
     */
    private boolean loadConfig() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String configSettingsString=prefs.getString("configSettings", "");
			String configAppString=prefs.getString("configApp", "");
			String configAppDetailsString=prefs.getString("configAppDetails", "");

			configSettings = new Gson().fromJson(configSettingsString,new TypeToken<HashMap<String,Object>>(){}.getType());
			configApp = new Gson().fromJson(configAppString,new TypeToken<HashMap<String,Object>>(){}.getType());
			configAppDetails = new Gson().fromJson(configAppDetailsString,new TypeToken<HashMap<String,HashMap<String,Object>>>(){}.getType());

			notificationPolicyMissing = isPolicyAccessMissing(this);

			// If configSettings is null, configVersion keeps its earlier value, which is 0 on the
			// first load.
			if (configSettings!=null)
				configVersion = configSettings.get("ConfigVersion")!=null ? ((Double)configSettings.get("ConfigVersion")).intValue() : 0;

			// Example: settings holding ConfigVersion 2.0 give 2, so the else branch reads the
			// flags from configSettings; a missing value gives 0, so they come from configApp.
			if (configVersion<2) {
				// if not new style configuration, bother with app config
				if (configApp==null || configAppDetails==null)
					return false;
				configVersion = configApp.get("ConfigVersion")!=null ? ((Double)configApp.get("ConfigVersion")).intValue() : 0;
				configNotification = configApp.get("ConfigNotification")!=null ? (Boolean)configApp.get("ConfigNotification") : false;
				configVibration = configApp.get("ConfigVibration")!=null ? (Boolean)configApp.get("ConfigVibration") : false;
				configPlaybackPriority = configApp.get("ConfigPlaybackPriority")!=null ? (Boolean)configApp.get("ConfigPlaybackPriority") : false;
			} else {
				// if on new style configuration, bother with settings config but need at least app config to exist
				if (configSettings==null || configApp==null || configAppDetails==null)
					return false;
				configVersion = configSettings.get("ConfigVersion")!=null ? ((Double)configSettings.get("ConfigVersion")).intValue() : 0;
				configNotification = configSettings.get("ConfigNotification")!=null ? (Boolean)configSettings.get("ConfigNotification") : false;
				configVibration = configSettings.get("ConfigVibration")!=null ? (Boolean)configSettings.get("ConfigVibration") : false;
				configPlaybackPriority = configSettings.get("ConfigPlaybackPriority")!=null ? (Boolean)configSettings.get("ConfigPlaybackPriority") : false;
			}

			return true;
		} catch (Throwable e) {
			return false; // anything from trying to load pref to conversion to HashMap could fail
		}
    }

	/**
	 * Acts only while adjustmentRestoring is true, that is, while the last package's "On" settings
	 * are in effect. A plug, unplug, connect or disconnect re-applies that package with
	 * isRestoring true: no volumes are saved and playback priority is ignored. A missing or null
	 * config makes getBooleanOrTrue return true, so nothing is re-applied.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (adjustmentRestoring) {
				HashMap<String, Object> thisConfig = configAppDetails.get(lastAdjustedPackage);
				if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
					// State 0 and 1 lead to the same re-apply; the default -1 matches neither
					// case, so an intent without the extra is ignored.
					int state = intent.getIntExtra("state", -1);
					switch (state) {
						case 0:
							if (!getBooleanOrTrue(thisConfig, "switchDetailTakeOnSpeakerSettingsOnHeadset"))
								adjustVolumesForPackage(true, lastAdjustedPackage);
							break;
						case 1:
							if (!getBooleanOrTrue(thisConfig, "switchDetailTakeOnSpeakerSettingsOnHeadset"))
								adjustVolumesForPackage(true, lastAdjustedPackage);
							break;
					}
				}
				if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
					// A missing extra counts as a disconnect, which still triggers the same
					// re-apply.
					int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,BluetoothHeadset.STATE_DISCONNECTED);
					switch (state) {
						case BluetoothHeadset.STATE_DISCONNECTED:
							if (!getBooleanOrTrue(thisConfig,"switchDetailTakeOnSpeakerSettingsOnBluetooth"))
								adjustVolumesForPackage(true,lastAdjustedPackage);
							break;
						case BluetoothHeadset.STATE_CONNECTED:
							if (!getBooleanOrTrue(thisConfig,"switchDetailTakeOnSpeakerSettingsOnBluetooth"))
								adjustVolumesForPackage(true,lastAdjustedPackage);
							break;
					}
				}
			}
		}
	}

    /**
     * Window events shift currentPackage into previousPackage and run a full restore-and-apply.
     * Notification events feed onNotificationPosted. Every failure, from a null package name to a
     * parcelable that is not a Notification, is swallowed.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

		if (event.getEventType()== AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

			ComponentName cn=null;
			try {
				cn=new ComponentName(event.getPackageName().toString(),event.getClassName().toString());
			} catch (Throwable e) {
				// ignored, cn stays null
			}

			if (cn!=null) {
				// Windows whose class is not an activity of that package, such as dialogs or
				// views, resolve to null and are ignored, so they do not count as an app switch.
				ActivityInfo aInfo = getActivityInfoOrNull(cn);
				if (aInfo != null && !aInfo.packageName.equals(systemUiPackage)) {
					Log.d("APP", String.valueOf(System.currentTimeMillis()) + "  " + aInfo.packageName);
					previousPackage = currentPackage;
					currentPackage = aInfo.packageName;

					// If previousPackage AND currentPackage are available,
					// AND different from each other, AND previousPackage is our own,
					// then reload config
					if (previousPackage != null
							&& currentPackage != null
							&& !previousPackage.equals(currentPackage)
							&& previousPackage.equals(ownPackage))
						serviceEnabled = loadConfig();
					// With packageName null the method decides restore and apply from
					// previousPackage and currentPackage.
					adjustVolumesForPackage(false, null);
				} else if (cn.getPackageName().equals("com.amazon.avod.thirdpartyclient")) {
					previousPackage = currentPackage;
					currentPackage = cn.getPackageName();

					// If previousPackage AND currentPackage are available,
					// AND different from each other, AND previousPackage is our own,
					// then reload config
					if (previousPackage != null
							&& currentPackage != null
							&& !previousPackage.equals(currentPackage)
							&& previousPackage.equals(ownPackage))
						serviceEnabled = loadConfig();

					adjustVolumesForPackage(false, null);
				}
			}
		} else if (event.getEventType()== AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {

			ComponentName comp=null;

			try {
				comp = new ComponentName(	event.getPackageName().toString(), event.getClassName().toString());

				// A null parcelable or one of another type throws here and the event is dropped by
				// the catch below.
				Notification nf = (Notification) event.getParcelableData();

				String category = nf.category;
				Uri sound = nf.sound;

				eventPackage = comp.getPackageName();
				// Notifications are skipped while "On" settings are active, so they cannot
				// overwrite savedVolumes for the app in front.
				if (!adjustmentRestoring)
					onNotificationPosted(false, eventPackage, true, category, sound);

			} catch (Throwable e) {
				// ignored
			}
		}
    }

	/**
	 * Raises the notification volume, and optionally media, at once with the "On" seekbar values,
	 * then schedules the "Off" spinner action after roughly the sound's length. Its caller passes
	 * isRestoring false and state true. The package must be enabled in configApp and have
	 * switchAdjustNotifications set.
	 */
	private void onNotificationPosted(boolean isRestoring, String packageName, boolean state, String category, Uri sound) {

		boolean showToast;
		boolean vibrate;
		boolean isSetting = !isRestoring;

		musicActive = audioManager.isMusicActive();
		wiredHeadsetOn = audioManager.isWiredHeadsetOn();
		bluetoothOn = audioManager.isBluetoothA2dpOn() | audioManager.isBluetoothScoOn();

		String myPackage = packageName !=null ? packageName : currentPackage;

		if (serviceEnabled &&
				(configApp.get(myPackage) != null && (boolean) configApp.get(myPackage)) &&
				state) {

			HashMap<String, Object> thisConfig = configAppDetails.get(myPackage);
			if (thisConfig == null || !getBooleanValue(thisConfig, "switchAdjustNotifications"))
				return;

			// With playback priority on, nothing changes while music plays, unless the call is a
			// restore.
			if (
					(isRestoring || !configPlaybackPriority || !musicActive)
							&& (configApp.get(myPackage) != null && (boolean) configApp.get(myPackage))
					) {

				showToast = configNotification;
				vibrate = configVibration;

				lastAdjustedPackage = myPackage;

				if (isSetting) {
					// Dropping the old entry guarantees the preserve step in applyVolumeChange
					// stores the current notification volume, even when a delayed change is
					// pending.
					savedVolumes.remove(AudioManager.STREAM_NOTIFICATION);
				}
				if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchNotificationOn"))) {
					applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarNotificationOn"), AudioManager.STREAM_NOTIFICATION, 0, showToast, vibrate, isSetting, true);
					if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchMediaOn"))) {
						applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarMediaOn"), AudioManager.STREAM_MUSIC, 0, showToast, vibrate, isSetting, true);
					}
					// Delay in seconds before the "Off" action: 4 by default, 30 for call
					// notifications, replaced by the sound's length when a sound resolves.
					// Example: a 2300 ms sound gives ceil(2.3) = 3 seconds.
					int timeOff = 4;
					if (category != null && category.equals(Notification.CATEGORY_CALL))
						timeOff = 30;
					if (sound == null)
						sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if (sound != null) {
						MediaPlayer notificationPlayer = MediaPlayer.create(this, sound);
						// restore after the notification sound has finished playing
						timeOff = (int) Math.ceil((double) notificationPlayer.getDuration() / 1000);
						notificationPlayer.release();
						// When the saved notification volume was 0, the sound is played once here
						// through playSound.
						if (savedVolumes.get(AudioManager.STREAM_NOTIFICATION) == 0)
							playSound(sound, AudioManager.STREAM_NOTIFICATION, 0);
					}
					showToast = configNotification;
					vibrate = configVibration;
					// Spinner value 1 sets the "Off" seekbar volume after the delay, 2 restores
					// the saved volume, and any other value, including a missing key read as 0,
					// does nothing.
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerNotificationOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarNotificationOff"), AudioManager.STREAM_NOTIFICATION, timeOff, showToast, vibrate, isSetting, false);
							break;
						case 2:
							restoreSavedVolume(AudioManager.STREAM_NOTIFICATION, timeOff, showToast, vibrate, false);
							break;
					}
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerMediaOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarMediaOff"), AudioManager.STREAM_MUSIC, timeOff, showToast, vibrate, isSetting, false);
							break;
						case 2:
							restoreSavedVolume	(AudioManager.STREAM_MUSIC, timeOff, showToast, vibrate, false);
							break;
					}
				}
			}
		}
	}

	/**
	 * With a packageName it only applies that package's "On" settings and makes it currentPackage.
	 * Without one it restores the settings for previousPackage if that package is enabled and
	 * differs from currentPackage, then applies them for currentPackage if it is enabled and
	 * differs from previousPackage. Example: leaving enabled A for enabled B runs A's "Off"
	 * actions, then B's "On" volumes. Coming back to the same package does neither.
	 */
	private void adjustVolumesForPackage(final boolean isRestoring, String packageName) {

		int delay;
		boolean showToast;
		boolean vibrate;
		boolean isSetting = !isRestoring;
		boolean restore = false;
		boolean apply = false;

		musicActive = audioManager.isMusicActive();
		wiredHeadsetOn = audioManager.isWiredHeadsetOn();
		bluetoothOn = audioManager.isBluetoothA2dpOn() | audioManager.isBluetoothScoOn();

		// Decide whether to restore volumes for previousPackage and/or apply them for currentPackage
		if (packageName != null) {
			currentPackage = packageName;
			if (serviceEnabled && (
							configApp.get(currentPackage) != null && (boolean)configApp.get(currentPackage)))
				apply = true;
		} else {
			restore =
					serviceEnabled && previousPackage != null && (configApp.get(previousPackage) != null && !previousPackage.equals(currentPackage) && (boolean) configApp.get(previousPackage));
			apply =
					serviceEnabled && (configApp.get(currentPackage) != null && !(previousPackage != null && previousPackage.equals(currentPackage)) && (boolean)configApp.get(currentPackage));
		}

		if (serviceEnabled) {

			// Restore runs before apply, and a delayed restore copies its volume from savedVolumes
			// when it is scheduled. So clearing the map in the apply block below does not change a
			// restore already queued.
			if (restore) {
				HashMap<String, Object> thisConfig = configAppDetails.get(previousPackage);

				if (
						thisConfig != null && (isRestoring
								|| !configPlaybackPriority
								|| !musicActive)) {

					// The delay is stored as text; an empty, missing or non-numeric value gives 0,
					// which makes every change below immediate.
					delay = getIntFromString(thisConfig,"editDelayOff");

					showToast = configNotification;
					vibrate = configVibration;
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerMediaOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarMediaOff"), AudioManager.STREAM_MUSIC, delay, showToast, vibrate, isSetting, false);
							// Only the first change in a switch shows the toast and vibrates;
							// later ones pass false.
							showToast=false; vibrate=false;
							break;
						case 2:
							restoreSavedVolume(AudioManager.STREAM_MUSIC, delay, showToast, vibrate, false);
							showToast=false; vibrate=false;
							break;
					}
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerRingOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarRingOff"), AudioManager.STREAM_RING, delay, showToast, vibrate, isSetting, false);
							showToast=false; vibrate=false;
							break;
						case 2:
							restoreSavedVolume(AudioManager.STREAM_RING, delay, showToast, vibrate, false);
							showToast=false; vibrate=false;
							break;
					}
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerAlarmOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarAlarmOff"), AudioManager.STREAM_ALARM, delay, showToast, vibrate, isSetting, false);
							showToast=false; vibrate=false;
							break;
						case 2:
							restoreSavedVolume(AudioManager.STREAM_ALARM, delay, showToast, vibrate, false);
							showToast=false; vibrate=false;
							break;
					}
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerNotificationOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarNotificationOff"), AudioManager.STREAM_NOTIFICATION, delay, showToast, vibrate, isSetting, false);
							showToast=false; vibrate=false;
							break;
						case 2:
							restoreSavedVolume(AudioManager.STREAM_NOTIFICATION, delay, showToast, vibrate, false);
							showToast=false; vibrate=false;
							break;
					}
					switch (getIntValue(thisConfig, resolveDetailName(thisConfig, "SpinnerSystemOff"))) {
						case 1:
							applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarSystemOff"), AudioManager.STREAM_SYSTEM, delay, showToast, vibrate, isSetting, false);
							break;
						case 2:
							restoreSavedVolume(AudioManager.STREAM_SYSTEM, delay, showToast, vibrate, false);
							break;
					}
				}
			}

			if (apply) {
				// A null config, or music playing with playback priority on, skips the apply step
				// entirely.
				HashMap<String, Object> thisConfig = configAppDetails.get(currentPackage);

				if (
						thisConfig != null && (isRestoring
								|| !configPlaybackPriority
								|| !musicActive)) {

					delay = getIntFromString(thisConfig,"editDelayOn");

					showToast = configNotification;
					vibrate = configVibration;

					// Recorded before the changes so the headset receiver re-applies for this
					// package.
					lastAdjustedPackage = currentPackage;

					// The old saved volumes are dropped only when no delayed change is waiting.
					// When one is waiting, applyVolumeChange keeps the values already saved.
					if (isSetting && pendingPackage == null)
						savedVolumes.clear();
					if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchMediaOn"))) {
						applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarMediaOn"), AudioManager.STREAM_MUSIC, delay, showToast, vibrate, isSetting, true);
						showToast=false; vibrate=false;
					}
					if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchRingOn"))) {
						applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarRingOn"), AudioManager.STREAM_RING, delay, showToast, vibrate, isSetting, true);
						showToast=false; vibrate=false;
					}
					if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchAlarmOn"))) {
						applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarAlarmOn"), AudioManager.STREAM_ALARM, delay, showToast, vibrate, isSetting, true);
						showToast=false; vibrate=false;
					}
					if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchNotificationOn"))) {
						applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarNotificationOn"), AudioManager.STREAM_NOTIFICATION, delay, showToast, vibrate, isSetting, true);
						showToast=false; vibrate=false;
					}
					if (getBooleanValue(thisConfig, resolveDetailName(thisConfig, "SwitchSystemOn"))) {
						applyVolumeChange(thisConfig, resolveDetailName(thisConfig, "SeekbarSystemOn"), AudioManager.STREAM_SYSTEM, delay, showToast, vibrate, isSetting, true);
					}
				}
			}
		}
	}

	/**
	 * Reads the target volume from thisConfig[keyName] and sets whichStream to it, now or after
	 * timeOff seconds. Preserve saves the previous volume for a later restore, and setting becomes
	 * adjustmentRestoring once the change lands. A missing or non-Double value throws before
	 * anything is saved or changed, and the catch makes the call a no-op. Example: a stored 7.0
	 * sets volume 7.
	 */
	private void applyVolumeChange(HashMap<String, Object> thisConfig, String keyName, int whichStream, int timeOff, final boolean showToast, final boolean vibrate, boolean preserve, final boolean setting) {
		int vol;
		int oldVol;
		try {
			vol = ((Double)thisConfig.get(keyName)).intValue();
			oldVol=audioManager.getStreamVolume(whichStream);
			final Context context = getApplicationContext();
			// A delay from an earlier call is still waiting. The pending package is moved to
			// whatever is in front now; each waiting task keeps the package it was scheduled for.
			if (pendingPackage!=null)
				// currentPackage *MIGHT* have changed
				pendingPackage=currentPackage;
			// Each applied stream saves its volume from before. While a delayed change is pending,
			// a value already in savedVolumes is kept.
			if (preserve && (pendingPackage == null || !savedVolumes.containsKey(whichStream)))
				savedVolumes.put(whichStream, oldVol);
			// This change replaces a delayed restore still waiting for the same stream. The stream
			// type is the restore's token, and small boxed integers are always the same object.
			handler.removeCallbacksAndMessages(whichStream);
			if (timeOff>0) {
				// Must be set before the task is built, because DelayedVolumeSet copies
				// pendingPackage into its field while it is constructed.
				pendingPackage=currentPackage;
				// The delayed change runs through the handler, on the thread that handles events.
				handler.postDelayed(new DelayedVolumeSet(this,whichStream, vol, setting, vibrate, context, showToast), timeOff * 1000L);
			} else {
				setStreamVolume(whichStream, vol);
				adjustmentRestoring = setting;
				vibrate(vibrate);
				// The toast is posted rather than shown inline, so it appears after the current
				// event handling finishes.
				postToHandler(new Runnable() {
					public void run() {
						showToast(context,showToast);
					}
				});
			}
			Log.i("MediaActivity", String.valueOf(vol));
		} catch (Throwable e) {
			// ignored
		}
	}

	// Sets the volume after a delay, unless the foreground package changed meanwhile
	private class DelayedVolumeSet implements Runnable {
		/**
		 * Holds everything the set needs, because the service fields may change before the delay
		 * ends.
		 */
		final WindowChangeDetectingService service;
		final int streamType;
		final int volume;
		final boolean restoring;
		final boolean vibrate;
		final Context context;
		final boolean showToast;
		// The package this change was scheduled for. pendingPackage itself is shared by every
		// scheduled change, and each run clears it.
		final String scheduledPackage = pendingPackage;

		DelayedVolumeSet(WindowChangeDetectingService service,int streamType, int volume, boolean restoring, boolean vibrate, Context context, boolean showToast) {
			this.service = service;
			this.streamType = streamType;
			this.volume = volume;
			this.restoring = restoring;
			this.vibrate = vibrate;
			this.context = context;
			this.showToast = showToast;
		}

		@Override
		public void run() {
			// The set goes ahead only while the package it was scheduled for is still in front.
			if (scheduledPackage == null || scheduledPackage.equals(service.currentPackage)) {
				service.setStreamVolume(streamType, volume);
				service.adjustmentRestoring = restoring;
				service.vibrate(vibrate);
				service.postToHandler(new ToastAfterSet());
			}
			// Cleared even when the set was skipped; once any delayed task runs, a later apply may
			// clear savedVolumes again.
			service.pendingPackage=null;
		}

		/**
		 * Posted after the volume change, so the toast shows once the new volume is in place.
		 */
		class ToastAfterSet implements Runnable {
			public void run() {
				service.showToast(context, showToast);
			}
		}
	}

	/**
	 * Does nothing when no volume was saved for the stream, as when the "On" side never changed
	 * it. The delayed path posts with the stream type as token, so a later applyVolumeChange for
	 * the same stream cancels this restore.
	 */
	private void restoreSavedVolume(int streamType, int timeOff, final boolean showToast, final boolean vibrate, final boolean setting) {
		int vol;
		if (savedVolumes.get(streamType)!=null) {
			vol = savedVolumes.get(streamType);
			final Context context = getApplicationContext();
			if (timeOff>0) {
				// Set before construction so DelayedVolumeRestore captures the package being left.
				pendingPackage=previousPackage;
				// Example: timeOff 3 runs the restore at the current uptime plus 3000 ms.
				handler.postAtTime(new DelayedVolumeRestore(this,streamType, vol, setting, vibrate, context, showToast), streamType, SystemClock.uptimeMillis() + timeOff * 1000L);
			} else {
				setStreamVolume(streamType, vol);
				adjustmentRestoring = setting;
				vibrate(vibrate);
				postToHandler(new Runnable() {
					public void run() {
						showToast(context,showToast);
					}
				});
			}
			Log.i("MediaActivity OLD", String.valueOf(vol));
		}
	}

	// Restores the saved volume after a delay, unless the previous package came back meanwhile
	private class DelayedVolumeRestore implements Runnable {
		final int streamType;
		final int volume;
		final boolean restoring;
		final boolean vibrate;
		final Context context;
		final boolean showToast;
		final WindowChangeDetectingService service;
		// The package being left, kept when the restore was scheduled.
		final String scheduledPackage = pendingPackage;

		DelayedVolumeRestore(WindowChangeDetectingService service, int streamType, int volume, boolean restoring, boolean vibrate, Context context, boolean showToast) {
			this.service = service;
			this.streamType = streamType;
			this.volume = volume;
			this.restoring = restoring;
			this.vibrate = vibrate;
			this.context = context;
			this.showToast = showToast;
		}

		@Override
		public void run() {
			// This is the reverse test of DelayedVolumeSet. The restore is skipped if the package
			// being left has come back to the front before the delay ran out.
			if (scheduledPackage == null || !scheduledPackage.equals(service.currentPackage)) {
				service.setStreamVolume(streamType, volume);
				service.adjustmentRestoring = restoring;
				service.vibrate(vibrate);
				service.postToHandler(new ToastAfterRestore());
			}
			// Like DelayedVolumeSet, clears the shared pending marker whether or not the restore
			// ran.
			service.pendingPackage=null;
		}

		class ToastAfterRestore implements Runnable {
			public void run() {
				service.showToast(context, showToast);
			}
		}
	}

	/**
	 * Flag 0 changes the volume without showing the system volume panel. Any exception from
	 * AudioManager is swallowed, so a refused change leaves the volume as it was.
	 */
	final void setStreamVolume(int whichStream, int vol) {
		try {
			if (!notificationPolicyMissing)
				audioManager.setStreamVolume(whichStream, vol, 0);
			else
				audioManager.setStreamVolume(whichStream, vol, 0);
		} catch (Throwable e) {
			// ignored
		}
	}

	/**
	 * The toast text comes from a string resource and shows at the top centre of the screen.
	 */
	final void showToast(Context context, boolean myShowToast) {
		if (myShowToast) {
			Toast toast = Toast.makeText(context, getString(R.string.AccessibilityServiceNotify), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	final void vibrate(boolean myVibration) {
		if (myVibration) {
			// No initial wait, then one 100 ms pulse; repeat index -1 plays the pattern once.
			long[] pattern = { 0, 100 };
			vibrator.vibrate(pattern, -1);
		}
	}

	/**
	 * Plays the sound once as a notification-communication sound, starting after myDelay seconds,
	 * or at once for 0. The player is released when playback completes.
	 */
	private void playSound(final Uri mySound, final int whichStream, final int myDelay) {

		final MediaPlayer soundPlayer=MediaPlayer.create(this, mySound);
		soundPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		if (myDelay>0) {
			handler.postDelayed(new Runnable() {
				public void run() {
					soundPlayer.start();
				}
			}, myDelay * 1000L);
		} else {
			soundPlayer.start();
		}
	}

	/**
	 * Below API 24 this always reports false; from 24 up it reports whether Do Not Disturb policy
	 * access is not granted.
	 */
	private boolean isPolicyAccessMissing(Context context) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT>=24) {
			if (!nm.isNotificationPolicyAccessGranted()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onInterrupt() {
		// Left empty intentionally
	}

	@Override
	public void onDestroy() {
		// The receiver exists once onServiceConnected has run.
		if (headsetReceiver != null)
			unregisterReceiver(headsetReceiver);
		super.onDestroy();
	}

	final void postToHandler(Runnable myRunnable) {
		handler.post(myRunnable);
	}

	/**
	 * NameNotFoundException, thrown when the class is not an activity of that package, becomes
	 * null.
	 */
	private ActivityInfo getActivityInfoOrNull(ComponentName cn) {
		try {
			return getPackageManager().getActivityInfo(cn, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Maps a base key such as "SeekbarMediaOn" to the key actually stored. Configs below version 2
	 * use the default name. Otherwise a wired headset with its "TakeOnSpeakerSettings" switch
	 * explicitly false gives the headset name, then Bluetooth the same way, else the speaker name.
	 * A missing switch reads as true, meaning speaker. Keys containing "Off" check the Off
	 * switches. Example: a wired headset with switchDetailTakeOnSpeakerSettingsOnHeadset false
	 * gives "seekBarDetailMediaOnHeadset".
	 */
	private String resolveDetailName(HashMap<String, Object> myConfig, String baseDetailKey) {
		DetailNames detailNames = detailNamesByKey.get(baseDetailKey);
		String headsetDetail = baseDetailKey.contains("Off") ? "switchDetailTakeOnSpeakerSettingsOffHeadset" : "switchDetailTakeOnSpeakerSettingsOnHeadset";
		String bluetoothDetail = baseDetailKey.contains("Off") ? "switchDetailTakeOnSpeakerSettingsOffBluetooth" : "switchDetailTakeOnSpeakerSettingsOnBluetooth";
		if (configVersion < 2) {
			return detailNames.defaultDetail;
		} else {
			if (wiredHeadsetOn && !getBooleanOrTrue(myConfig,headsetDetail))
				return detailNames.headsetDetail;
			else if (bluetoothOn && !getBooleanOrTrue(myConfig, bluetoothDetail))
				return detailNames.bluetoothDetail;
			else
				return detailNames.speakerDetail;
		}
	}

	/**
	 * For the delay fields stored as text: "5" gives 5; a missing, empty or non-numeric value
	 * gives 0.
	 */
	private int getIntFromString(HashMap<String,Object> config, String key) {
		try {
			return Integer.parseInt((String)config.get(key));
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Example: a stored 2.0 gives 2; a missing key or a non-Double value gives 0, which matches no
	 * spinner case.
	 */
	private int getIntValue(HashMap<String,Object> config, String key) {
		try {
			return ((Double)config.get(key)).intValue();
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * A missing key throws when null is unboxed and the catch returns false, so absent switches
	 * count as off.
	 */
	private boolean getBooleanValue(HashMap<String,Object> config, String key) {
		try {
			return (Boolean)config.get(key);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Same as getBooleanValue but defaults to true, which for the TakeOnSpeakerSettings switches
	 * means use the speaker settings.
	 */
	private boolean getBooleanOrTrue(HashMap<String,Object> config, String key) {
		try {
			return (Boolean)config.get(key);
		} catch (Throwable t) {
			return true;
		}
	}

	/**
	 * Fills the table that resolveDetailName reads: 20 base keys, each paired with its default,
	 * speaker, headset and Bluetooth preference names.
	 */
	private void buildDetailNames() {
		detailNamesByKey = new HashMap<String, DetailNames>();
		detailNamesByKey.put("SwitchMediaOn", new DetailNames("switchDetailMediaOn", "switchDetailMediaOnSpeaker", "switchDetailMediaOnHeadset", "switchDetailMediaOnBluetooth"));
		detailNamesByKey.put("SeekbarMediaOn", new DetailNames("seekBarDetailMediaOn", "seekBarDetailMediaOnSpeaker", "seekBarDetailMediaOnHeadset", "seekBarDetailMediaOnBluetooth"));
		detailNamesByKey.put("SwitchRingOn", new DetailNames("switchDetailRingOn", "switchDetailRingOnSpeaker", "switchDetailRingOnHeadset", "switchDetailRingOnBluetooth"));
		detailNamesByKey.put("SeekbarRingOn", new DetailNames("seekBarDetailRingOn", "seekBarDetailRingOnSpeaker", "seekBarDetailRingOnHeadset", "seekBarDetailRingOnBluetooth"));
		detailNamesByKey.put("SwitchAlarmOn", new DetailNames("switchDetailAlarmOn", "switchDetailAlarmOnSpeaker", "switchDetailAlarmOnHeadset", "switchDetailAlarmOnBluetooth"));
		detailNamesByKey.put("SeekbarAlarmOn", new DetailNames("seekBarDetailAlarmOn", "seekBarDetailAlarmOnSpeaker", "seekBarDetailAlarmOnHeadset", "seekBarDetailAlarmOnBluetooth"));
		detailNamesByKey.put("SwitchNotificationOn", new DetailNames("switchDetailNotificationOn", "switchDetailNotificationOnSpeaker", "switchDetailNotificationOnHeadset", "switchDetailNotificationOnBluetooth"));
		detailNamesByKey.put("SeekbarNotificationOn", new DetailNames("seekBarDetailNotificationOn", "seekBarDetailNotificationOnSpeaker", "seekBarDetailNotificationOnHeadset", "seekBarDetailNotificationOnBluetooth"));
		detailNamesByKey.put("SwitchSystemOn", new DetailNames("switchDetailSystemOn", "switchDetailSystemOnSpeaker", "switchDetailSystemOnHeadset", "switchDetailSystemOnBluetooth"));
		detailNamesByKey.put("SeekbarSystemOn", new DetailNames("seekBarDetailSystemOn", "seekBarDetailSystemOnSpeaker", "seekBarDetailSystemOnHeadset", "seekBarDetailSystemOnBluetooth"));
		detailNamesByKey.put("SpinnerMediaOff", new DetailNames("spinnerDetailMediaOff", "spinnerDetailMediaOffSpeaker", "spinnerDetailMediaOffHeadset", "spinnerDetailMediaOffBluetooth"));
		detailNamesByKey.put("SeekbarMediaOff", new DetailNames("seekBarDetailMediaOff", "seekBarDetailMediaOffSpeaker", "seekBarDetailMediaOffHeadset", "seekBarDetailMediaOffBluetooth"));
		detailNamesByKey.put("SpinnerRingOff", new DetailNames("spinnerDetailRingOff", "spinnerDetailRingOffSpeaker", "spinnerDetailRingOffHeadset", "spinnerDetailRingOffBluetooth"));
		detailNamesByKey.put("SeekbarRingOff", new DetailNames("seekBarDetailRingOff", "seekBarDetailRingOffSpeaker", "seekBarDetailRingOffHeadset", "seekBarDetailRingOffBluetooth"));
		detailNamesByKey.put("SpinnerAlarmOff", new DetailNames("spinnerDetailAlarmOff", "spinnerDetailAlarmOffSpeaker", "spinnerDetailAlarmOffHeadset", "spinnerDetailAlarmOffBluetooth"));
		detailNamesByKey.put("SeekbarAlarmOff", new DetailNames("seekBarDetailAlarmOff", "seekBarDetailAlarmOffSpeaker", "seekBarDetailAlarmOffHeadset", "seekBarDetailAlarmOffBluetooth"));
		detailNamesByKey.put("SpinnerNotificationOff", new DetailNames("spinnerDetailNotificationOff", "spinnerDetailNotificationOffSpeaker", "spinnerDetailNotificationOffHeadset", "spinnerDetailNotificationOffBluetooth"));
		detailNamesByKey.put("SeekbarNotificationOff", new DetailNames("seekBarDetailNotificationOff", "seekBarDetailNotificationOffSpeaker", "seekBarDetailNotificationOffHeadset", "seekBarDetailNotificationOffBluetooth"));
		detailNamesByKey.put("SpinnerSystemOff", new DetailNames("spinnerDetailSystemOff", "spinnerDetailSystemOffSpeaker", "spinnerDetailSystemOffHeadset", "spinnerDetailSystemOffBluetooth"));
		detailNamesByKey.put("SeekbarSystemOff", new DetailNames("seekBarDetailSystemOff", "seekBarDetailSystemOffSpeaker", "seekBarDetailSystemOffHeadset", "seekBarDetailSystemOffBluetooth"));
	}

	/**
	 * The four stored key names for one base setting, in the order the constructor takes them.
	 */
	private class DetailNames {
		 String defaultDetail;
		 String speakerDetail;
		 String headsetDetail;
		 String bluetoothDetail;

		public DetailNames(String defaultDetail, String speakerDetail, String headsetDetail, String bluetoothDetail) {
			this.defaultDetail = defaultDetail;
			this.speakerDetail = speakerDetail;
			this.headsetDetail = headsetDetail;
			this.bluetoothDetail = bluetoothDetail;
		}
	}

}
