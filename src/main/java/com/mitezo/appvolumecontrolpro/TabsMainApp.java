/*
 * Runs the app's main screen: a toolbar, two tabs of app lists, and the stored configuration,
 * which is kept in public static fields so it outlives any single instance of this activity. The
 * configuration is three JSON maps in the default SharedPreferences, stored under configSettings,
 * configApp and configAppDetails. onCreate loads them and runs upgradeConfig to migrate older
 * layouts step by step to latestConfigVersion. It then counts launches and picks which startup
 * dialogs to show. The static saveSetting and saveAppSetting put one key into a shared map and at
 * once rewrite that map's whole JSON. Checks for the accessibility service and for Do Not Disturb
 * access run on create and on restart, and open a dedicated screen when one is missing.
 */
package com.mitezo.appvolumecontrolpro;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsMainApp extends AppCompatActivity {

    /**
     * Static fields last as long as the process, so they survive this activity being recreated.
     * DetailHandler reads this list's visible children and onRestart refreshes its adapter, so it
     * may be null, which onRestart checks.
     */
    static public ListView appListView;
    /**
     * Per-app detail settings keyed by a string, each value a map of switch, seek bar and spinner
     * entries; migrateToVersion2 rebuilds it, and it is persisted under configAppDetails.
     */
    static public HashMap<String, HashMap<String,Object>> appDetails;
    /**
     * Per-app settings persisted under configApp; saveAppSetting writes it, and migrateToVersion2
     * moves three of its keys into globalSettings.
     */
    static public HashMap<String,Object> appSettings;

    /**
     * Global settings persisted under configSettings. After a Gson reload, numbers come back as
     * Double, while values just put through saveSetting stay Integer until the next reload, so
     * readers must handle both.
     */
    static public HashMap<String,Object> globalSettings;
    static public ArrayList<Boolean> enabledFlags = new ArrayList<Boolean>();
    /**
     * Starts null, unlike the two lists beside it, which start empty.
     */
    public static ArrayList<Boolean> checkedFlags;
    static public ArrayList<Boolean> visibleFlags = new ArrayList<Boolean>();
    /**
     * Set by DetailHandler to the list's first visible row just before the detail screen opens.
     */
    static public int scrollPosition = 0;
    // *********** nombre de lancement de l'application depuis l'installation **************
    public int launchNumber;
    public boolean hasRated;
    public String lastVersionName;
    static public boolean configDirty = false;
    /**
     * upgradeConfig keeps migrating until the stored ConfigVersion reaches this value; the
     * first-launch branch stores it directly.
     */
    public int latestConfigVersion = 3;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * A value of the wrong type throws ClassCastException and yields false, as does a null map. A
     * missing key yields null, because casting null to Boolean succeeds.
     */
    private Boolean readBoolean(HashMap<String,Object> dic, String key){
        Boolean ret;
        try {
            ret = (Boolean)dic.get(key);
        } catch (Throwable e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Gson turns JSON numbers into Double, so only a Double reads correctly: a stored 3.0 gives 3.
     * A missing key gives 0 through the caught NullPointerException, and an in-memory Integer also
     * gives 0 through ClassCastException.
     */
    private int readInt(HashMap<String,Object> dic, String key){
        int ret;
        try {
            ret =((Double) dic.get(key)).intValue();
        } catch (Throwable e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Used when migration fails: it wipes all three maps in memory and in storage.
     */
    private void clearConfigs() {
        globalSettings = null;
        appDetails = null;
        appSettings = null;

        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = savedSettings.edit();
        // Gson writes a null map as the text null, which loadSettings later parses back to null.
        // The first-launch branch of onCreate then writes fresh defaults.
        editor.putString("configSettings", new Gson().toJson(globalSettings));
        editor.putString("configApp", new Gson().toJson(appSettings));
        editor.putString("configAppDetails", new Gson().toJson(appDetails));
        editor.commit();
    }

    /**
     * Applies migration steps one at a time, re-reading the stored version after each step, until
     * it reaches latestConfigVersion.
     */
    private void upgradeConfig() {
        int loadedVersion;
        // With no global map at all, the data is treated as the oldest layout, version 1. A map
        // without ConfigVersion reads as 0 through readInt.
        if (globalSettings == null) {
            loadedVersion = 1;
        } else {
            loadedVersion = readInt(globalSettings, "ConfigVersion");
        }
        int loopLimit = 0;
        // A version with no matching case leaves loadedVersion unchanged, so loopLimit caps the
        // loop at five passes. Without it, a version of 0 would spin forever.
        while (loadedVersion < latestConfigVersion && loopLimit <5){
            loopLimit++;
            switch (loadedVersion){
                case 1:
                    // If the version 2 step fails, all stored configuration is erased and no later
                    // step runs.
                    if(!migrateToVersion2()) {
                        clearConfigs();
                        return;
                    }
                    // migrateToVersion2 reloads globalSettings from JSON, so ConfigVersion is now
                    // a Double that readInt can read.
                    loadedVersion = readInt(globalSettings, "ConfigVersion");
                    break;
                case 2:
                    // After this step the re-read version is 3 and the loop ends.
                    migrateToVersion3();
                    loadedVersion = readInt(globalSettings, "ConfigVersion");
            }
        }
    }

    /**
     * Converts layout 1 to layout 2 and persists all three maps. Returns false on any Throwable,
     * which makes upgradeConfig erase everything.
     */
    private boolean migrateToVersion2(){
        try {
            HashMap<String, HashMap<String,Object>> outPutAppDetails = new HashMap<String, HashMap<String,Object>>();
            SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(this);
            String jsonSettingsAppDetails =  savedSettings.getString("configAppDetails", "");
            // appDetails is always re-read from storage here, replacing whatever was in memory. An
            // empty or absent string parses to null, which the next lines turn into an empty map.
            appDetails = new Gson().fromJson(jsonSettingsAppDetails, new TypeToken<HashMap<String, HashMap<String,Object>>>(){}.getType());

            if (globalSettings == null) globalSettings = new HashMap<>();
            if (appDetails == null) appDetails = new HashMap<>();
            if (appSettings == null) appSettings = new HashMap<>();

            // Three flags move from appSettings to globalSettings. A flag absent from appSettings
            // is stored as null, because readBoolean returns null for a missing key.
            Boolean tmp = readBoolean(appSettings, "ConfigNotification");
            globalSettings.remove("ConfigNotification");
            globalSettings.put("ConfigNotification", tmp);
            appSettings.remove("ConfigNotification");

            tmp = readBoolean(appSettings, "ConfigVibration");
            globalSettings.remove("ConfigVibration");
            globalSettings.put("ConfigVibration", tmp);
            appSettings.remove("ConfigVibration");

            tmp = readBoolean(appSettings,"ConfigPlaybackPriority");
            globalSettings.remove("ConfigPlaybackPriority");
            globalSettings.put("ConfigPlaybackPriority", tmp);
            appSettings.remove("ConfigPlaybackPriority");

            // These puts are Integer values in memory; the reload at the end turns them into
            // Double.
            globalSettings.put("ConfigVersion", 2);
            globalSettings.put("VersionName", "2.23");

            // The launch count restarts at 1. onCreate then increments it, so the first launch
            // after migrating counts as 2, and neither the first-launch dialog nor a tenth-launch
            // check at 1 fires.
            globalSettings.put("LaunchNumber", 1);

            // Each app's old entry is rebuilt under new key names, and values are coerced through
            // readBoolean and readInt. A missing old switch becomes null and a missing seek bar or
            // spinner becomes 0.
            for (Map.Entry it : appDetails.entrySet()) {
                String key = (String) it.getKey();
                HashMap<String,Object> value = (HashMap<String,Object>) it.getValue();
                HashMap<String,Object> outPutvalue = new HashMap<String, Object>();
                // Old On keys become OnSpeaker keys, keeping their values.
                outPutvalue.put("switchDetailMediaOnSpeaker", readBoolean(value, "switchDetailMediaOn"));
                outPutvalue.put("seekBarDetailMediaOnSpeaker", readInt(value, "seekBarDetailMediaOn"));
                outPutvalue.put("switchDetailRingOnSpeaker", readBoolean(value, "switchDetailRingOn"));
                outPutvalue.put("seekBarDetailRingOnSpeaker", readInt(value, "seekBarDetailRingOn"));
                outPutvalue.put("switchDetailAlarmOnSpeaker", readBoolean(value, "switchDetailAlarmOn"));
                outPutvalue.put("seekBarDetailAlarmOnSpeaker", readInt(value, "seekBarDetailAlarmOn"));
                outPutvalue.put("switchDetailNotificationOnSpeaker", readBoolean(value, "switchDetailNotificationOn"));
                outPutvalue.put("seekBarDetailNotificationOnSpeaker", readInt(value, "seekBarDetailNotificationOn"));
                outPutvalue.put("switchDetailSystemOnSpeaker", readBoolean(value, "switchDetailSystemOn"));
                outPutvalue.put("seekBarDetailSystemOnSpeaker", readInt(value, "seekBarDetailSystemOn"));
                // Headset and Bluetooth are both set to follow the speaker settings, for the On
                // group here and for the Off group below.
                outPutvalue.put("switchDetailTakeOnSpeakerSettingsOnHeadset", true);
                outPutvalue.put("switchDetailTakeOnSpeakerSettingsOnBluetooth",  true);

                // Old Off keys become OffSpeaker keys; both spinners and seek bars go through
                // readInt.
                outPutvalue.put("spinnerDetailMediaOffSpeaker", readInt(value, "spinnerDetailMediaOff"));
                outPutvalue.put("seekBarDetailMediaOffSpeaker", readInt(value, "seekBarDetailMediaOff"));
                outPutvalue.put("spinnerDetailRingOffSpeaker", readInt(value, "spinnerDetailRingOff"));
                outPutvalue.put("seekBarDetailRingOffSpeaker", readInt(value, "seekBarDetailRingOff"));
                outPutvalue.put("spinnerDetailAlarmOffSpeaker", readInt(value, "spinnerDetailAlarmOff"));
                outPutvalue.put("seekBarDetailAlarmOffSpeaker", readInt(value, "seekBarDetailAlarmOff"));
                outPutvalue.put("spinnerDetailNotificationOffSpeaker", readInt(value, "spinnerDetailNotificationOff"));
                outPutvalue.put("seekBarDetailNotificationOffSpeaker", readInt(value, "seekBarDetailNotificationOff"));
                outPutvalue.put("spinnerDetailSystemOffSpeaker", readInt(value, "spinnerDetailSystemOff"));
                outPutvalue.put("seekBarDetailSystemOffSpeaker", readInt(value, "seekBarDetailSystemOff"));
                outPutvalue.put("switchDetailTakeOnSpeakerSettingsOffHeadset", true);
                outPutvalue.put("switchDetailTakeOnSpeakerSettingsOffBluetooth", true);

                outPutAppDetails.put(key, outPutvalue);
            }

            // The rebuilt map replaces the old one, so old key names are dropped from every app.
            appDetails.clear();
            appDetails = outPutAppDetails;

            // commit writes synchronously, so the reloads below see the new data.
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString("configSettings", new Gson().toJson(globalSettings));
            editor.putString("configApp", new Gson().toJson(appSettings));
            editor.putString("configAppDetails", new Gson().toJson(appDetails));
            editor.commit();

            // Reloading turns the Integer values into Double for upgradeConfig's next readInt.
            // appDetails keeps the map built above and is not reloaded.
            appSettings = loadAppSettings();
            globalSettings = loadSettings();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Converts layout 2 to layout 3 by adding ConfigShowSystemApps; returns false on any
     * Throwable.
     */
    private boolean migrateToVersion3(){
        try{
            SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(this);

            String jsonSettings =  savedSettings.getString("configSettings","");

            // The global map is re-read from storage, discarding any unsaved in-memory changes;
            // missing data starts an empty map.
            globalSettings = new Gson().fromJson(jsonSettings, new TypeToken<HashMap<String,Object>>(){}.getType());

            if (globalSettings == null) globalSettings = new HashMap<>();
            globalSettings.put("ConfigShowSystemApps", true);
            globalSettings.put("ConfigVersion", 3);
            globalSettings.put("VersionName", "2.23");

            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString("configSettings", new Gson().toJson(globalSettings));
            editor.commit();
            // Reloading makes ConfigVersion a Double, so upgradeConfig reads 3 and stops.
            globalSettings = loadSettings();

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reports whether this app's accessibility service appears in the system's list of enabled
     * services.
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        String tag = getString(R.string.app_name);
        // The id has the form package/package.service, built from three string resources, to match
        // the entries in ENABLED_ACCESSIBILITY_SERVICES.
        String serviceId = getString(R.string.package_name) + "/" + getString(R.string.package_name) + "." + getString(R.string.service_name);

        int accessibilityEnabled = 0;

        try {
            // If the setting is missing, accessibilityEnabled stays 0 and the method returns
            // false.
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(tag,"accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(tag, "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(tag, "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                // The system list joins service ids with colons. For example, a value of
                // x/x.A:pkg/pkg.svc is checked token by token, first x/x.A, then pkg/pkg.svc.
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v(tag, "-------------- > accessabilityService :: " + accessibilityService);
                    // The comparison ignores case; the first match returns true at once.
                    if (accessibilityService.equalsIgnoreCase(serviceId)) {
                        Log.v(tag, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(tag, "***ACCESSIBILIY IS DISABLED***");
        }
        return false;
    }

    private boolean isDoNotDisturbAccessGranted(Context context) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Below API 24 access counts as granted, and the short-circuit skips the manager call
        // entirely.
        return (Build.VERSION.SDK_INT < 24) || notificationManager.isNotificationPolicyAccessGranted();
    }

    private void openMarketPage() {

        // The market scheme opens this package's page in an installed store app.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(gotoMarket);
        } catch (ActivityNotFoundException e ) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores one boolean in appSettings, creating the map if it is null, then persists the whole
     * map.
     */
    static public void saveAppSetting(Context context,String key, boolean value){
        if (appSettings == null) appSettings = new HashMap<String, Object>();
        else appSettings.remove(key);

        appSettings.put(key,value);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The full map is serialized on every call, so the cost grows with the number of keys.
        String jsonSettings = new Gson().toJson(appSettings);
        editor.putString("configApp", jsonSettings);
        // commit is synchronous, so the value is stored before this method returns.
        editor.commit();
    }

    /**
     * Same pattern as saveAppSetting, but for globalSettings and any value type. An int passed
     * here stays an Integer in memory until the map is reloaded from JSON.
     */
    static public void saveSetting(Context context,String key, Object value){
        if (globalSettings == null) globalSettings = new HashMap<String, Object>();
        else globalSettings.remove(key);

        globalSettings.put(key, value);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String jsonSettings = new Gson().toJson(globalSettings);
        editor.putString("configSettings", jsonSettings);
        editor.commit();
    }

    private void setupViewPager(ViewPager viewPager) {
        Log.d("App Volume Control","App Volume Control: Début setupViewPager");

        // Tab order follows the order of addFragment: installed apps at position 0, system apps at
        // position 1.
        TabPagerAdapter adapter = new TabPagerAdapter(getFragmentManager());

        adapter.addFragment(new InstalledAppsFragment(), getString(R.string.MainInstalledApps));
        adapter.addFragment(new SystemAppsFragment(), getString(R.string.MainSystemApps));
        viewPager.setAdapter(adapter);

        Log.d("App Volume Control","App Volume Control: Fin setupViewPager");
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i in
     * each list refers to the same tab.
     */
    class TabPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TabLayout.setupWithViewPager uses these titles as the tab labels.
            return this.titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        /**
         * Every call here comes before setAdapter in setupViewPager. A PagerAdapter that gains
         * pages after being attached needs notifyDataSetChanged.
         */
        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }
    };

    //===================================== functions =====================================================

    // ===============================> DetailHandler <======================================================
    public void DetailHandler(View v) {

        // Takes the clicked list row, which must be a LinearLayout whose parent is a ListView, and
        // opens the detail screen for that row's app.
        final LinearLayout topRow = (LinearLayout) v;
        ListView ap = (ListView) topRow.getParent();
        // getChildAt counts only visible rows, so the adapter position is made relative. For
        // example, a row at position 12 with row 9 first visible is child 3.
        final int positionRelative = ap.getPositionForView(topRow) - ap.getFirstVisiblePosition();
        int position = ap.getPositionForView(topRow);

        // Children are read through the static appListView, not through ap, so that field must
        // point at the list holding the clicked row.
        TextView appPackage = appListView.getChildAt(positionRelative).findViewById(R.id.packageApp);
        TextView appToDisplay = appListView.getChildAt(positionRelative).findViewById(R.id.nomApp);
        SwitchCompat appToEnable = appListView.getChildAt(positionRelative).findViewById(R.id.etatApp);

        // The first visible row is saved so the list can be scrolled back to it later.
        TabsMainApp.scrollPosition = ap.getFirstVisiblePosition();

        Intent intent = new Intent(getApplicationContext(), TabsDetailApp.class);
        intent.putExtra("packageApp", appPackage.getText().toString());
        intent.putExtra("nomApp", appToDisplay.getText().toString());
        // The extras carry the package text, the display name, the switch state and the absolute
        // adapter position.
        intent.putExtra("etatApp", appToEnable.isChecked());
        intent.putExtra("position", position);

        startActivity(intent);
    }

    // ===============================> loadSettings <======================================================
    public HashMap<String,Object> loadSettings(){
        //restore Settings
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // An absent key gives an empty string.
        String jsonSettings =  savedSettings.getString("configSettings","");

        // Gson returns null for an empty string or the text null, so callers must handle a null
        // map. Numbers come back as Double.
        HashMap<String, Object> outPutSettings  = new Gson().fromJson(jsonSettings, new TypeToken<HashMap<String,Object>>(){}.getType());
        return outPutSettings;
    }
    // ===============================> loadAppSettings <======================================================
    //  -----------------> Appelé dans this.onCreate(final Bundle savedInstanceState) si appSettings = null
    public HashMap<String,Object> loadAppSettings(){
        //restore Settings

        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // Same as loadSettings, but for the configApp map.
        String jsonSettings =  savedSettings.getString("configApp","");
        HashMap<String, Object> outPutSettings  = new Gson().fromJson(jsonSettings, new TypeToken<HashMap<String,Object>>(){}.getType());
        return outPutSettings;
    }

    // ===============================> onCreate <===========================================================
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d("App Volume Control","App Volume Control: Début onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_main_tabs);

        Log.d("App Volume Control","App Volume Control: onCreate avant toolbar");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.mytoolbar);
        setSupportActionBar(myToolbar);

        // Both maps are reloaded only when appSettings is null, meaning the static state is not
        // already filled. After a recreation in the same process, the in-memory maps are kept.
        Log.d("App Volume Control","App Volume Control: onCreate avant ReadConfigSettings");

        //si null, au moin un des deux n'a pas été chargé...
        if (appSettings == null) globalSettings = loadSettings();

        if (appSettings == null) appSettings = loadAppSettings();

        // Upgrading runs only when some stored data exists. On a fresh install both are null, so
        // the first-launch branch below handles it.
        if (globalSettings != null || appSettings != null) upgradeConfig();

        // A missing global map or a missing LaunchNumber counts as a first launch: defaults are
        // persisted and the launch count starts at 1.
        if(globalSettings == null || globalSettings.get("LaunchNumber") == null) {

            //c'est la première fois que l'application a été lancé
            saveSetting(this,"ConfigVersion", latestConfigVersion);
            saveSetting(this,"VersionName", "2.23");
            saveSetting(this,"LaunchNumber", 1);
            saveSetting(this,"ConfigNotification", true);
            saveSetting(this,"ConfigShowSystemApps", true);
            saveSetting(this,"HasRated", false);
            // The fields are set directly, because globalSettings now holds these values as
            // Integer.
            launchNumber = 1;
            hasRated = false;
            lastVersionName = "2.23";
        } else {
            // The launch count grows only on a fresh start; a recreation with saved state leaves
            // launchNumber at 0 and hasRated false, and the dialogs below are skipped too.
            if(savedInstanceState == null) {
                // LaunchNumber is a Double after a JSON reload, but an Integer if saveSetting
                // stored it earlier in this process.
                if (globalSettings.get("LaunchNumber") instanceof Double){
                    launchNumber = ((Double) globalSettings.get("LaunchNumber")).intValue();
                } else {
                    launchNumber = (Integer) globalSettings.get("LaunchNumber");
                }
                launchNumber += 1;

                saveSetting(this,"LaunchNumber", launchNumber);

                // The previous version name is read before it is overwritten, so the changelog
                // check can compare it.
                lastVersionName = (String) globalSettings.get("VersionName");

                saveSetting(this,"VersionName", "2.23");

                //est-ce que l'utilisateur a evaluer l'application
                if (globalSettings.get("HasRated") instanceof Boolean) {
                    // Anything other than a Boolean counts as not rated.
                    hasRated = (Boolean) globalSettings.get("HasRated");
                } else {
                    hasRated = false;
                }
            }
        }
        // Both checks run independently, so both permission screens may be started one after the
        // other.
        if(!isAccessibilityServiceEnabled(this.getApplicationContext())){
            Intent intent = new Intent(getApplicationContext(), AccessibilityServiceOff.class);
            startActivity(intent);
        }
        if(!isDoNotDisturbAccessGranted(this.getApplicationContext())){
            Intent intent = new Intent(getApplicationContext(), DoNotDisturbPermissionOff.class);
            startActivity(intent);
        }
        // *********** Set Up the viewPager *******************************
        Log.d("App Volume Control","App Volume Control: onCreate avant ViewPager");
        // The pager must be filled before setupWithViewPager so the tabs take their titles from
        // the adapter.
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        // *********** Give tabLayout the viewPager ***********************
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        Log.d("App Volume Control","App Volume Control: onCreate avant AdView");

        //AlertDialogs
        Log.d("App Volume Control","App Volume Control: Fin onCreate");

        // Dialogs appear only on a fresh start, and more than one can show at once, for example
        // the rate and changelog dialogs on launch 10 after an update.
        if (savedInstanceState == null) {
            // The information dialog appears only on the first launch.
            if (launchNumber == 1) {

                AlertDialog.Builder alert_ConfigChange = new AlertDialog.Builder(this);
                alert_ConfigChange.setView(R.layout.infos_dialog);
                // It cannot be dismissed by back or outside touch, only by its ok button.
                alert_ConfigChange.setCancelable(false);
                final AlertDialog dialog;
                dialog = alert_ConfigChange.create();
                TextView titre = new TextView(this);
                // You Can Customise your Title here
                titre.setText(this.getString(R.string.InfoDialogTitle));
                titre.setBackgroundColor(Color.DKGRAY);
                titre.setPadding(10, 10, 10, 10);
                titre.setGravity(Gravity.CENTER);
                titre.setTextColor(Color.WHITE);
                titre.setTextSize(20);
                dialog.setCustomTitle(titre);
                dialog.show();
                // Buttons are looked up after show(), once the dialog's content view exists.
                Button ok = dialog.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            // The rate prompt repeats on launches 10, 20, 30 and so on until the user chooses
            // rate.
            if (!hasRated && (launchNumber % 10) == 0) {
                AlertDialog.Builder alert_ConfigChange = new AlertDialog.Builder(this);
                alert_ConfigChange.setView(R.layout.rate_dialog);
                final AlertDialog dialog;
                dialog = alert_ConfigChange.create();
                TextView titre = new TextView(this);
                // You Can Customise your Title here
                titre.setText(this.getString(R.string.RateDialogTitle));
                titre.setBackgroundColor(Color.DKGRAY);
                titre.setPadding(10, 10, 10, 10);
                titre.setGravity(Gravity.CENTER);
                titre.setTextColor(Color.WHITE);
                titre.setTextSize(20);
                dialog.setCustomTitle(titre);
                dialog.show();
                Button cancel = dialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Rate first persists HasRated through a fresh Context, then opens the store page,
                // so later launches skip this dialog.
                Button rate = dialog.findViewById(R.id.rate);
                rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        saveSetting(getApplicationContext(),"HasRated", true);
                        openMarketPage();
                    }
                });
            }
            // Shown when the stored version name differs from the current one. The first launch
            // and a migrated config both carry 2.23, so neither shows it.
            if(launchNumber != 1 && !lastVersionName.equals("2.23")) {
                AlertDialog.Builder alert_ConfigChange = new AlertDialog.Builder(this);
                alert_ConfigChange.setView(R.layout.changelog_dialog);
                final AlertDialog dialog;
                dialog = alert_ConfigChange.create();
                TextView titre = new TextView(this);
                // You Can Customise your Title here
                titre.setText(this.getString(R.string.ChangelogDialogTitle));
                titre.setBackgroundColor(Color.DKGRAY);
                titre.setPadding(10, 10, 10, 10);
                titre.setGravity(Gravity.CENTER);
                titre.setTextColor(Color.WHITE);
                titre.setTextSize(20);
                dialog.setCustomTitle(titre);
                dialog.show();
                Button buttonOK = dialog.findViewById(R.id.ok);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                TextView about = dialog.findViewById(R.id.textAboutVersion);
                // The dialog text is the app name followed by the version string.
                about.setText(this.getString(R.string.app_name) + " 2.23");
            }
        }
    }

    // ===============================> onCreateOptionsMenu <================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    // ===============================> onDestroy <================================================
    @Override
    public void onDestroy() {
        // Only a real finish clears the static state and ends the process; a destroy for
        // recreation keeps it so the next onCreate can reuse it.
        if(this.isFinishing()) {
            // A voir si c'est nécessaire
            appSettings = null;
            appDetails = null;
            enabledFlags = null;
            visibleFlags =null;
            tabLayout = null;
            viewPager = null;
            super.onDestroy();
            // System.exit(0) ends the whole process after super.onDestroy, so every static field
            // starts from its initializer on the next start.
            System.gc();
            System.exit(0);
        } else {
            super.onDestroy();
        }
    }

    // ===============================> onOptionsItemSelected <=====================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens ConfigApp, evaluate opens the store page and about opens AboutApp; other
        // ids do nothing here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), ConfigApp.class);
            startActivity(intent);
        } else {
            if (id == R.id.action_evaluate) {
                openMarketPage();
            }
            else {
                if (id == R.id.action_about) {
                    Intent intent = new Intent(getApplicationContext(), AboutApp.class);
                    startActivity(intent);
                }
            }
        }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    // ===============================> onRestart <================================================
    @Override
    protected void onRestart() {
        // Unlike onCreate, the checks here are chained, so at most one permission screen opens per
        // restart.
        super.onRestart();
        // Do Not Disturb access is checked before the accessibility service.
        if(!isDoNotDisturbAccessGranted(this.getApplicationContext())){
            Intent intent = new Intent(getApplicationContext(), DoNotDisturbPermissionOff.class);
            startActivity(intent);
        } else if(!isAccessibilityServiceEnabled(this.getApplicationContext())){
            Intent intent = new Intent(getApplicationContext(), AccessibilityServiceOff.class);
            startActivity(intent);
        } else {
            // With both permissions in place, the list redraws from its adapter's current data,
            // provided the list and its adapter exist.
            if (appListView!=null) {
                // A voir si c'est nécessaire
                if (appListView.getAdapter() != null) ((AppListAdapter) appListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }
}
