/*
 * Shows a list of apps, each with a name, package and on/off switch, and keeps three static maps
 * that other screens share: app package to enabled flag, general settings, and per-app detail
 * settings. Each map is stored as Gson JSON in the default SharedPreferences under "configApp",
 * "configSettings" and "configAppDetails". On creation it reads the stored maps, migrates older
 * layouts step by step up to ActualConfigVersion, and writes defaults when no settings exist. It
 * then hands the map references to TabsMainApp. If this app's accessibility service is enabled it
 * starts BackgroundLoadListView to fill the list; otherwise it opens AccessibilityServiceOff. Row
 * taps and switch toggles either save one entry or open TabsDetailApp.
 */
package com.mitezo.appvolumecontrolpro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The static fields outlive any single activity instance for as long as the process lives, which
 * is why onCreate reads preferences only while mapSaved is still null.
 */
public class MainApp extends AppCompatActivity {
    /**
     * Static so the click handlers and other classes can reach the list; it is cleared to null
     * when the activity finishes for good.
     */
    public static ListView list = null;
    /**
     * Checked state per row, indexed by absolute list position; OnOffHandler calls set() on it, so
     * it must already hold an entry for every row or set() throws IndexOutOfBoundsException.
     */
    public static ArrayList<Boolean> listSwitchStatus = new ArrayList<>();
    /**
     * First visible row, recorded just before a detail screen opens so the scroll position can be
     * restored on return.
     */
    public static int CurrentListPosition = 0;
    /**
     * When true, onRestart only refreshes the existing adapter instead of reloading the whole
     * list, and then resets the flag to false.
     */
    public static boolean NotReleadEntireList = false;
    /**
     * Values are Boolean enabled flags keyed by package name; a package counts as having a rule
     * whenever its key is present, whether the value is true or false.
     */
    public static HashMap<String, Object> mapSaved = null; // List app status
    /**
     * After being read back from JSON, numeric values here are Double rather than Integer, so they
     * must be read through Number.
     */
    public static HashMap<String, Object> ConfigSettings = null; // Config general application
    public static HashMap<String, HashMap<String, Object>> ConfigAppDetails = null; // Config per application
    AudioManager mgr = null;
    /**
     * Target schema version; UpgradeConfig steps the stored version up until it reaches this, so
     * raising it needs a matching new step in that loop.
     */
    public int ActualConfigVersion = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.mytoolbar);
        setSupportActionBar(myToolbar);
        list = (ListView) findViewById(R.id.listApp);
        // Load the saved data
        if (mapSaved == null) {
            // Settings are read only on the first creation in the process, which is detected by
            // mapSaved not yet being loaded; later recreations reuse the static maps.
            ConfigSettings = ReadConfigSettings();
        }
        if (mapSaved == null) {
            // Gson returns null for an empty string, so on a fresh install this stays null.
            mapSaved = readlistdata();
        }
        if (ConfigSettings != null || mapSaved != null) {
            // Migration runs when at least one map was stored; a fresh install with both null
            // skips it and gets the defaults below. A failed migration resets everything to null,
            // which also lands in the defaults branch.
            UpgradeConfig();
        }
        // Each savesettings call writes the whole settings map to preferences, so this block
        // commits five times; the first call creates the map.
        if (ConfigSettings == null) { // Load default config settings if not configured
            // Stamping the current version here stops the next launch from running any migration
            // step.
            savesettings(this, "ConfigVersion", ActualConfigVersion);
            savesettings(this, "VersionName", "1.34");
            savesettings(this, "LaunchNumber", 1);
            savesettings(this, "ConfigNotification", true);
            savesettings(this, "ConfigShowSystemApps", true);
        }
        // The rule and settings screens work on TabsMainApp's names for these lists, so both names
        // hold the same objects. The app map is created here when nothing was stored yet.
        if (mapSaved == null) {
            mapSaved = new HashMap<String, Object>();
        }
        // These are shared references, so code that later swaps in a new map object instead of
        // changing the existing one leaves the two names pointing at different objects.
        TabsMainApp.appSettings = mapSaved;
        TabsMainApp.globalSettings = ConfigSettings;
        TabsMainApp.checkedFlags = listSwitchStatus;

        // Without the accessibility service the list is not loaded at all; onRestart checks again
        // when the user comes back from that screen.
        if (!isAccessibilitySettingsOn(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), AccessibilityServiceOff.class));
        } else {
            // The load task is given this activity so it can fill the list and its switch states.
            BackgroundLoadListView loadTask = new BackgroundLoadListView(MainApp.this);
            loadTask.execute();
        }

    }

    @Override
    public void onDestroy() {
        // isFinishing is true only when the activity is closing for good, not when it is recreated
        // for a configuration change; only then are the statics dropped and the process ended.
        if (isFinishing()) {
            // Make a purge of all datas
            mapSaved = null;
            ConfigAppDetails = null;
            // TabsMainApp.checkedFlags still refers to the old list object after this.
            listSwitchStatus = null;
            list.setAdapter(null);
            list = null;
            mgr = null;
            super.onDestroy();
            System.gc(); // Force garbage collector
            // Ending the process makes the next launch start from empty statics and reread
            // everything from preferences.
            System.exit(0);
        } else {
            super.onDestroy();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The service may have been turned off while another screen was in front, so it is checked
        // again each time the activity returns.
        if (!isAccessibilitySettingsOn(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), AccessibilityServiceOff.class));
        } else if (NotReleadEntireList && list != null && list.getAdapter() != null) {
            NotReleadEntireList = false;
            ((AppListAdapterNew) list.getAdapter()).notifyDataSetChanged();
        } else { // At this point, accessibility service for sure is on
            // Any other return does a full reload of the list.
            BackgroundLoadListView loadTask = new BackgroundLoadListView(MainApp.this);
            loadTask.execute();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings opens ConfigApp, and the evaluate item opens the store page; any other item
        // falls through to the default handling.
        if (id == R.id.action_settings) {

            Intent nextScreen = new Intent(getApplicationContext(), ConfigApp.class);
            startActivity(nextScreen);

        } else if (id == R.id.action_evaluate) {

            launchMarket();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the bar's range and position from the given audio stream, then writes every progress
     * change straight back to that stream's volume. Because fromUser is not checked, progress set
     * from code also changes the volume. It needs mgr to be set before it is called.
     */
    private void initBar(SeekBar bar, final int stream) {
        bar.setMax(mgr.getStreamMaxVolume(stream));
        bar.setProgress(mgr.getStreamVolume(stream));
        bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar,
                                                  int progress,
                                                  boolean fromUser) {
                        mgr.setStreamVolume(stream, progress,
                                AudioManager.FLAG_PLAY_SOUND);
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                }
        );
    }

    /**
     * Click handler for a row: the clicked view is the row's LinearLayout, whose parent is the
     * ListView. It reads the package, name and switch state from that row and passes them, plus
     * the absolute position, to TabsDetailApp.
     */
    public void DetailHandler(View v) {

        LinearLayout ll = (LinearLayout) v;
        ListView listView = (ListView) ll.getParent();
        // getChildAt counts only rows currently on screen, so the absolute position is shifted by
        // the first visible one; for example, row 12 with row 10 at the top gives child index 2.
        final int positionrelative = listView.getPositionForView(ll) - listView.getFirstVisiblePosition();
        final int position = listView.getPositionForView(ll);
        // This reads through the static list, which must be the same ListView the click came from.
        final TextView packageApp = (TextView) list.getChildAt(positionrelative).findViewById(R.id.packageApp);
        TextView nomApp = (TextView) list.getChildAt(positionrelative).findViewById(R.id.nomApp);
        SwitchCompat etatApp = (SwitchCompat) list.getChildAt(positionrelative).findViewById(R.id.etatApp);
        CurrentListPosition = listView.getFirstVisiblePosition();
        Intent nextScreen = new Intent(getApplicationContext(), TabsDetailApp.class);
        // Sending data to another Activity
        nextScreen.putExtra("packageApp", packageApp.getText().toString());
        nextScreen.putExtra("nomApp", nomApp.getText().toString());
        nextScreen.putExtra("etatApp", etatApp.isChecked());
        // Only this path passes "position"; the fallback in OnOffHandler opens the same screen
        // without it.
        nextScreen.putExtra("position", position);
        startActivity(nextScreen);
    }

    /**
     * Click handler for a row switch; the switch sits two layout levels below the row, so two
     * getParent calls reach the row and a third reaches the ListView.
     */
    public void OnOffHandler(View v) {
        SwitchCompat compat = (SwitchCompat) v;
        View parentRow = (View) v.getParent();
        View blocApp = (View) parentRow.getParent();
        ListView listView = (ListView) blocApp.getParent();
        // Same on-screen offset as in DetailHandler: absolute position minus first visible
        // position.
        final int positionrelative = listView.getPositionForView(blocApp) - listView.getFirstVisiblePosition();
        final int position = listView.getPositionForView(blocApp);
        SwitchCompat etatApp = (SwitchCompat) list.getChildAt(positionrelative).findViewById(R.id.etatApp);
        TextView packageApp = (TextView) list.getChildAt(positionrelative).findViewById(R.id.packageApp);
        TextView nomApp = (TextView) list.getChildAt(positionrelative).findViewById(R.id.nomApp);
        // The new state is kept in memory first, whether or not it ends up being saved.
        listSwitchStatus.set(position,etatApp.isChecked());
        // checking if rule is created
        if (mapSaved!=null&&mapSaved.get(packageApp.getText().toString())!= null) {
            // Replaces this package's flag and writes the whole app map to preferences.
            savedatanew(this, packageApp.getText().toString(),etatApp.isChecked());
        } else { // if not, open the detail screen to create the rule
            // Without a rule the new switch state lives only in listSwitchStatus and is not
            // written to preferences; the user is sent on to create the rule.
            CurrentListPosition = listView.getFirstVisiblePosition();
            Toast.makeText(MainApp.this, getString(R.string.MainRuleNotCreated), Toast.LENGTH_LONG).show();
            Intent nextScreen = new Intent(getApplicationContext(), TabsDetailApp.class);
            // Sending data to another Activity
            nextScreen.putExtra("packageApp", packageApp.getText().toString());
            nextScreen.putExtra("nomApp", nomApp.getText().toString());
            nextScreen.putExtra("etatApp", etatApp.isChecked());
            startActivity(nextScreen);
        }
    }

    ;


    /**
     * Older storage format: a JSON array of [checked, package] pairs under "configApp" in this
     * activity's own preferences file, not the default preferences the newer methods use; mode 0
     * is MODE_PRIVATE.
     */
    public void savedataold() { // Save the whole array
        ArrayList<ArrayList<Object>> myArray = new ArrayList<ArrayList<Object>>();
        for (int i = 0; i < list.getCount(); i++) {
            ArrayList<Object> AppArray = new ArrayList<Object>();
            SwitchCompat etatApp = (SwitchCompat) list.getChildAt(i).findViewById(R.id.etatApp);
            TextView packageApp = (TextView) list.getChildAt(i).findViewById(R.id.packageApp);
            AppArray.add(etatApp.isChecked());
            AppArray.add(packageApp.getText().toString());
            myArray.add(AppArray);
        }
        SharedPreferences preferenceSettings;
        SharedPreferences.Editor preferenceEditor;
        int PREFERENCE_MODE_PRIVATE = 0;
        preferenceSettings = getPreferences(PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configApp", new Gson().toJson(myArray));
        preferenceEditor.commit();
    }

    /**
     * Rebuilds the app map from the list rows and saves it; clearing first means any package not
     * found in the list is dropped from storage.
     */
    public void savedata() { // Cycle through list and save all data to settings
        if (mapSaved == null) {
            mapSaved = new HashMap<String, Object>();
        } else {
            mapSaved.clear();
        }
        for (int i = 0; i < list.getCount(); i++) {
            SwitchCompat etatApp = (SwitchCompat) list.getChildAt(i).findViewById(R.id.etatApp);
            TextView packageApp = (TextView) list.getChildAt(i).findViewById(R.id.packageApp);
            mapSaved.put(packageApp.getText().toString(), etatApp.isChecked());
        }
        SharedPreferences preferenceSettings;
        SharedPreferences.Editor preferenceEditor;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configApp", new Gson().toJson(mapSaved));
        preferenceEditor.commit();
    }

    /**
     * Updates one package's flag and then serializes the whole map; commit writes synchronously on
     * the calling thread.
     */
    public void savedata(String packageName, boolean packageActivated) { // Save the status of a single app
        if (mapSaved == null) {
            mapSaved = new HashMap<String, Object>();
        } else {
            mapSaved.remove(packageName);
        }
        mapSaved.put(packageName, packageActivated);
        SharedPreferences preferenceSettings;
        SharedPreferences.Editor preferenceEditor;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configApp", new Gson().toJson(mapSaved));
        preferenceEditor.commit();
    }

    /**
     * Static so other screens can save a setting with their own Context. Values are stored as
     * given (Integer, Boolean, String), but once reread from JSON any numbers come back as Double.
     */
    public static void savesettings(Context context, String SettingName, Object SettingValue) { // Save a single general setting
        if (ConfigSettings == null) {
            ConfigSettings = new HashMap<String, Object>();
        } else {
            ConfigSettings.remove(SettingName);
        }
        ConfigSettings.put(SettingName, SettingValue);
        SharedPreferences preferenceSettings;
        SharedPreferences.Editor preferenceEditor;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(context);
        preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configSettings", new Gson().toJson(ConfigSettings));
        preferenceEditor.commit();
    }


    /**
     * Static form of the single-app save, used by OnOffHandler; it writes the complete map under
     * "configApp" on every call.
     */
    public static void savedatanew(Context context, String packageName, boolean packageActivated) {
        if (mapSaved == null) {
            mapSaved = new HashMap<String, Object>();
        } else {
            mapSaved.remove(packageName);
        }
        mapSaved.put(packageName, packageActivated);
        SharedPreferences preferenceSettings;
        SharedPreferences.Editor preferenceEditor;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(context);
        preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configApp", new Gson().toJson(mapSaved));
        preferenceEditor.commit();

    }

    /**
     * Reads the older pair format and appends one map per entry with keys "packageApp" and
     * "etatApp". It returns true only when at least one entry was read.
     */
    public boolean readlistdataold(ArrayList<HashMap<String, Object>> laliste) { // Load saved status for all apps
        SharedPreferences preferenceSettings;
        int PREFERENCE_MODE_PRIVATE = 0;
        preferenceSettings = getPreferences(PREFERENCE_MODE_PRIVATE);
        // An empty or missing string makes Gson return null, which skips the loop and yields
        // false.
        ArrayList<ArrayList<Object>> myArray = new Gson().fromJson(
                preferenceSettings.getString("configApp", ""), new TypeToken<ArrayList<ArrayList<Object>>>() {
                }.getType());
        int i = 0;
        if (myArray != null) {
            for (i = 0; i < myArray.size(); i++) {
                ArrayList<Object> ClientArray = myArray.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                // entries are stored as [status, package]
                map.put("packageApp", (String) ClientArray.get(1));
                // JSON true/false comes back as Boolean, so the cast unboxes directly.
                map.put("etatApp", (boolean) ClientArray.get(0));
                laliste.add(map);
            }
        }

        // After the loop i equals the entry count, so this is true exactly when the stored array
        // was non-empty.
        return (i != 0) ? true : false;
    }

    /**
     * Returns null when nothing is stored; JSON booleans come back as Boolean and numbers as
     * Double.
     */
    public HashMap<String, Object> readlistdata() { // Load saved status for all apps
        SharedPreferences preferenceSettings;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, Object> map = new Gson().fromJson(
                preferenceSettings.getString("configApp", ""), new TypeToken<HashMap<String, Object>>() {
                }.getType());
        return map;
    }

    /**
     * Returns null when nothing is stored; a stored ConfigVersion of 3 comes back as 3.0, hence
     * the Number-based reader used in UpgradeConfig.
     */
    public HashMap<String, Object> ReadConfigSettings() { // Load saved general settings
        SharedPreferences preferenceSettings;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, Object> map = new Gson().fromJson(
                preferenceSettings.getString("configSettings", ""), new TypeToken<HashMap<String, Object>>() {
                }.getType());
        return map;
    }


    /**
     * True only when the global accessibility switch is 1 and the colon-separated list of enabled
     * services contains this app's service component, compared without regard to case.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        final String TAG = getString(R.string.app_name);

        // Builds the component string as package, slash, package, dot, service name, all taken
        // from string resources, to match the format used in the enabled-services setting.
        final String service = getString(R.string.package_name) + "/" + getString(R.string.package_name) + "." + getString(R.string.service_name);
        boolean accessibilityFound = false;
        try {
            // If the setting is missing, the exception is logged and the value stays 0, which
            // leads to false.
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        // Splits on ':'; for example "a/b:c/d" yields "a/b" and then "c/d".
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();

                    Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
        }

        // Reached only when no entry matched or accessibility is off, so the result is false.
        return accessibilityFound;
    }

    /**
     * Runs the migration chain from the stored version up to ActualConfigVersion, one step per
     * version.
     */
    private void UpgradeConfig() {
        int ConfigVersion;
        if (ConfigSettings == null) {
            // Settings missing while the app map exists is taken as the oldest layout, where
            // general settings were kept inside the app map.
            ConfigVersion = 1;
        } else {
            ConfigVersion = GetIntFromHashmap(ConfigSettings, "ConfigVersion");
        }
        // Each step writes the new version into ConfigSettings and it is read back right away; for
        // example a stored 1 is taken to 2 and then to 3 in the same pass, and the loop then ends.
        while (ConfigVersion < ActualConfigVersion) {
            if (ConfigVersion == 1) {
                // Adding switch and discrete bar for headset and for bluetooth speakers
                boolean result = UpgradeConfigTo2();
                ConfigVersion = GetIntFromHashmap(ConfigSettings, "ConfigVersion");
                // On failure every stored map is reset to null, and onCreate then writes default
                // settings and starts an empty app map.
                if (!result) { // in case of error when upgrading settings, reset configs
                    ResetConfigFiles();
                    return;
                }
            }
            if (ConfigVersion == 2) {
                // Adding system app detection property
                UpgradeConfigTo3();
                ConfigVersion = GetIntFromHashmap(ConfigSettings, "ConfigVersion");
            }
        }
    }

    /**
     * Clears the three in-memory maps and stores each as Gson's "null" text, which fromJson turns
     * back into null, so later reads behave as if nothing had ever been stored.
     */
    private void ResetConfigFiles() {
        ConfigSettings = null;
        ConfigAppDetails = null;
        mapSaved = null;
        SharedPreferences preferenceSettings;
        SharedPreferences.Editor preferenceEditor;
        preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configSettings", new Gson().toJson(ConfigSettings));
        preferenceEditor.putString("configApp", new Gson().toJson(mapSaved));
        preferenceEditor.putString("configAppDetails", new Gson().toJson(ConfigAppDetails));
        preferenceEditor.commit();
    }


    /**
     * Moves three general flags out of the app map into the settings map and rebuilds each app's
     * detail map. Old keys gain a "Speaker" suffix, and four new switchDetailTakeOnSpeakerSettings
     * keys are set to true. All three maps are then saved and the two reread.
     */
    private boolean UpgradeConfigTo2() {
        try {
            HashMap<String, HashMap<String, Object>> ConfigAppDetailsV2 = new HashMap<String, HashMap<String, Object>>();
            SharedPreferences preferenceSettings;
            preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
            ConfigAppDetails = new Gson().fromJson(
                    preferenceSettings.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>() {
                    }.getType());
            if (ConfigSettings == null) {
                ConfigSettings = new HashMap<String, Object>();
            }
            if (ConfigAppDetails == null) {
                ConfigAppDetails = new HashMap<String, HashMap<String, Object>>();
            }
            if (mapSaved == null) {
                mapSaved = new HashMap<String, Object>();
            }
            ConfigSettings.remove("ConfigNotification");
            // GetBooleanFromHashmap gives null for a missing key and false for a non-Boolean
            // value, so the moved setting may be null.
            ConfigSettings.put("ConfigNotification", GetBooleanFromHashmap(mapSaved, "ConfigNotification"));
            mapSaved.remove("ConfigNotification");
            ConfigSettings.remove("ConfigVibration");
            ConfigSettings.put("ConfigVibration", GetBooleanFromHashmap(mapSaved, "ConfigVibration"));
            mapSaved.remove("ConfigVibration");
            ConfigSettings.remove("ConfigPlaybackPriority");
            ConfigSettings.put("ConfigPlaybackPriority", GetBooleanFromHashmap(mapSaved, "ConfigPlaybackPriority"));
            mapSaved.remove("ConfigPlaybackPriority");
            ConfigSettings.put("ConfigVersion", 2);
            ConfigSettings.put("VersionName", "1.34");
            // LaunchNumber is reset to 1 as part of the upgrade.
            ConfigSettings.put("LaunchNumber", 1);
            // Update all settinds for all apps
            for (Map.Entry<String, HashMap<String, Object>> entry : ConfigAppDetails.entrySet()) {
                String key = entry.getKey();
                HashMap<String, Object> value = entry.getValue();
                HashMap<String, Object> ConfigAppDetailV2 = new HashMap<String, Object>();

                ConfigAppDetailV2.put("switchDetailMediaOnSpeaker", GetBooleanFromHashmap(value, "switchDetailMediaOn"));
                ConfigAppDetailV2.put("seekBarDetailMediaOnSpeaker", GetIntFromHashmap(value, "seekBarDetailMediaOn"));
                ConfigAppDetailV2.put("switchDetailRingOnSpeaker", GetBooleanFromHashmap(value, "switchDetailRingOn"));
                ConfigAppDetailV2.put("seekBarDetailRingOnSpeaker", GetIntFromHashmap(value, "seekBarDetailRingOn"));
                ConfigAppDetailV2.put("switchDetailAlarmOnSpeaker", GetBooleanFromHashmap(value, "switchDetailAlarmOn"));
                ConfigAppDetailV2.put("seekBarDetailAlarmOnSpeaker", GetIntFromHashmap(value, "seekBarDetailAlarmOn"));
                ConfigAppDetailV2.put("switchDetailNotificationOnSpeaker", GetBooleanFromHashmap(value, "switchDetailNotificationOn"));
                ConfigAppDetailV2.put("seekBarDetailNotificationOnSpeaker", GetIntFromHashmap(value, "seekBarDetailNotificationOn"));
                ConfigAppDetailV2.put("switchDetailSystemOnSpeaker", GetBooleanFromHashmap(value, "switchDetailSystemOn"));
                ConfigAppDetailV2.put("seekBarDetailSystemOnSpeaker", GetIntFromHashmap(value, "seekBarDetailSystemOn"));
                ConfigAppDetailV2.put("switchDetailTakeOnSpeakerSettingsOnHeadset", true);
                ConfigAppDetailV2.put("switchDetailTakeOnSpeakerSettingsOnBluetooth", true);
                ConfigAppDetailV2.put("spinnerDetailMediaOffSpeaker", GetIntFromHashmap(value, "spinnerDetailMediaOff"));
                ConfigAppDetailV2.put("seekBarDetailMediaOffSpeaker", GetIntFromHashmap(value, "seekBarDetailMediaOff"));
                ConfigAppDetailV2.put("spinnerDetailRingOffSpeaker", GetIntFromHashmap(value, "spinnerDetailRingOff"));
                ConfigAppDetailV2.put("seekBarDetailRingOffSpeaker", GetIntFromHashmap(value, "seekBarDetailRingOff"));
                ConfigAppDetailV2.put("spinnerDetailAlarmOffSpeaker", GetIntFromHashmap(value, "spinnerDetailAlarmOff"));
                ConfigAppDetailV2.put("seekBarDetailAlarmOffSpeaker", GetIntFromHashmap(value, "seekBarDetailAlarmOff"));
                ConfigAppDetailV2.put("spinnerDetailNotificationOffSpeaker", GetIntFromHashmap(value, "spinnerDetailNotificationOff"));
                ConfigAppDetailV2.put("seekBarDetailNotificationOffSpeaker", GetIntFromHashmap(value, "seekBarDetailNotificationOff"));
                ConfigAppDetailV2.put("spinnerDetailSystemOffSpeaker", GetIntFromHashmap(value, "spinnerDetailSystemOff"));
                ConfigAppDetailV2.put("seekBarDetailSystemOffSpeaker", GetIntFromHashmap(value, "seekBarDetailSystemOff"));
                ConfigAppDetailV2.put("switchDetailTakeOnSpeakerSettingsOffHeadset", true);
                ConfigAppDetailV2.put("switchDetailTakeOnSpeakerSettingsOffBluetooth", true);
                ConfigAppDetailsV2.put(key, ConfigAppDetailV2);
            }
            // The old details map object is emptied before the field is pointed at the rebuilt
            // map.
            ConfigAppDetails.clear();
            ConfigAppDetails = ConfigAppDetailsV2;

            // Save all settings
            SharedPreferences.Editor preferenceEditor;
            preferenceEditor = preferenceSettings.edit();
            preferenceEditor.putString("configSettings", new Gson().toJson(ConfigSettings));
            preferenceEditor.putString("configApp", new Gson().toJson(mapSaved));
            preferenceEditor.putString("configAppDetails", new Gson().toJson(ConfigAppDetails));
            preferenceEditor.commit();
            // Reread both maps from the saved JSON so their numbers come back as Double.
            mapSaved = readlistdata();
            ConfigSettings = ReadConfigSettings();

            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Starts from the stored settings JSON, not the in-memory map, then adds ConfigShowSystemApps
     * and moves the version to 3. Right after step 2 the two agree, because that step saved and
     * reread them.
     */
    private boolean UpgradeConfigTo3() {
        try {
            SharedPreferences preferenceSettings;
            preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
            ConfigSettings = new Gson().fromJson(
                    preferenceSettings.getString("configSettings", ""), new TypeToken<HashMap<String, Object>>() {
                    }.getType());
            if (ConfigSettings == null) {
                ConfigSettings = new HashMap<String, Object>();
            }
            ConfigSettings.put("ConfigShowSystemApps", true);
            ConfigSettings.put("ConfigVersion", 3);
            ConfigSettings.put("VersionName", "1.34");

            // Save all settings
            SharedPreferences.Editor preferenceEditor;
            preferenceEditor = preferenceSettings.edit();
            preferenceEditor.putString("configSettings", new Gson().toJson(ConfigSettings));
            preferenceEditor.commit();
            // Rereading keeps number types the same as in every other load path, with Double for
            // numbers.
            ConfigSettings = ReadConfigSettings();

            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }


    /**
     * A null map also ends in the catch and returns 0, just like a missing key.
     */
    private int GetIntFromHashmap(HashMap<String, Object> Config, String ConfigParam) {
        try {
            // Gson turns JSON numbers in Object-typed maps into Double, so a stored 3 comes back
            // as 3.0 and intValue gives 3. An Integer put in memory reads the same. A missing key
            // or a value that is not a number gives 0.
            return ((Number) Config.get(ConfigParam)).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * A missing key gives null; a value of another type raises ClassCastException, which is caught
     * and also gives null.
     */
    private String GetStringFromHashmap(HashMap<String, Object> Config, String ConfigParam) {
        try {
            return (String) Config.get(ConfigParam);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing key returns null rather than false, because casting null succeeds; only a
     * non-Boolean value or a null map returns false.
     */
    private Boolean GetBooleanFromHashmap(HashMap<String, Object> Config, String ConfigParam) {
        try {
            return (Boolean) Config.get(ConfigParam);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Opens this app's store page through the market: URI scheme; if no installed app handles that
     * scheme, startActivity throws ActivityNotFoundException and a toast is shown.
     */
    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainApp.this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }


}
