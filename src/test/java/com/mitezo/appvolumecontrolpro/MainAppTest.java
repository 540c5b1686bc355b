/*
 * Tests MainApp, the list of installed apps. It covers ordering by label with system apps
 * optional, switches set from the saved "configApp" map, and loading again after recreation or a
 * restart. It also covers a background refresh that swaps the list, the permission screen shown
 * instead of the list, and the two switch paths. The last tests cover the menu and the upgrade of
 * stored settings from versions 1 and 2. setUp installs three apps, one of them a system app,
 * beside the app's own package.
 */
package com.mitezo.appvolumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Static lists cleared first keep rows and flags of an earlier test out of this one.
        Phone.resetApp();
        Phone.grantAll();
        Phone.installApp("com.example.zebra", "Zebra", false);
        Phone.installApp("com.example.alpha", "Alpha", false);
        Phone.installApp("com.android.phone", "Phone", true);
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context());
    }

    /**
     * setup runs create, start and resume, but the rows appear later, so tests wait through
     * loadedList.
     */
    private MainApp start() {
        return Robolectric.buildActivity(MainApp.class).setup().get();
    }

    /**
     * Waits until every adapter item has a child view. ListView only builds rows that fit on
     * screen, so this relies on the few rows here fitting.
     */
    private static ListView loadedList(MainApp activity) {
        final ListView list = activity.findViewById(R.id.listApp);
        Phone.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    private static String packageAt(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.packageApp)).getText().toString();
    }

    /**
     * Gson parses JSON numbers as Double, so versions and counts are compared as 3.0, 4.0 and 1.0.
     */
    private Map<String, Object> stored(String key) {
        return new Gson().fromJson(prefs.getString(key, ""), new TypeToken<HashMap<String, Object>>(){}.getType());
    }

    @Test
    public void listsAllAppsByLabelWithSystemAppsAndSwitchesFromTheSavedList() {
        prefs.edit().putString("configApp", "{\"com.example.zebra\":true}").commit();
        ListView list = loadedList(start());

        // Four rows: the three installed apps plus the app's own package, sorted by label, with
        // the app itself landing second.
        assertEquals(4, list.getChildCount());
        String[] packages = {"com.example.alpha", "com.mitezo.appvolumecontrolpro", "com.android.phone", "com.example.zebra"};
        for (int i = 0; i < packages.length; i++) {
            assertEquals(packages[i], packageAt(list, i));
        }
        // Zebra is the last row and the only package saved as true.
        assertTrue(((SwitchCompat) list.getChildAt(3).findViewById(R.id.etatApp)).isChecked());
    }

    @Test
    public void systemAppsAreLeftOutWhenTheSettingIsOff() {
        // With ConfigShowSystemApps false, com.android.phone is dropped, leaving three rows, and
        // zebra moves up to index 2.
        prefs.edit().putString("configSettings", "{\"ConfigVersion\":3.0,\"ConfigShowSystemApps\":false}").commit();
        ListView list = loadedList(start());

        assertEquals(3, list.getChildCount());
        assertEquals("com.example.zebra", packageAt(list, 2));
    }

    @Test
    public void aRecreatedScreenOnAFreshPhoneLoadsItsListAgain() {
        // recreate destroys the activity and builds a new instance; the test expects that instance
        // to show all four rows again.
        ActivityController<MainApp> controller = Robolectric.buildActivity(MainApp.class).setup();
        loadedList(controller.get());

        controller.recreate();

        assertEquals(4, loadedList(controller.get()).getChildCount());
    }

    @Test
    public void aRefreshInTheBackgroundLeavesTheShownRowsTheirSwitches() throws InterruptedException {
        prefs.edit().putString("configApp", "{\"com.example.zebra\":true}").commit();
        MainApp activity = start();
        ListView list = loadedList(activity);
        // Removing alpha before the refresh makes the new list one row shorter, three instead of
        // four, so the new list can be told from the old one.
        shadowOf(Phone.context().getPackageManager()).removePackage("com.example.alpha");

        // RefreshAppList runs on a plain thread and join waits for it. Its result reaches the list
        // only through the main looper, which has not run yet.
        Thread refresh = new Thread(() -> new BackgroundLoadListView(activity).RefreshAppList());
        refresh.start();
        refresh.join();
        // the shown list keeps its four rows until the UI thread takes the new one
        ((SwitchCompat) list.getChildAt(3).findViewById(R.id.etatApp)).performClick();

        // The click was on old row 3, and it is still saved under zebra. This means the click
        // follows the package of the row that was shown.
        assertEquals(false, stored("configApp").get("com.example.zebra"));
        Phone.idleUntil(() -> list.getChildCount() == 3);
        // Once the looper runs, listSwitchStatus holds one flag per row of the new three-row list.
        assertEquals(3, MainApp.listSwitchStatus.size());
    }

    @Test
    public void withTheServiceOffItsScreenOpensInsteadOfTheList() {
        // With the service off, the screen starts AccessibilityServiceOff; even after the looper
        // drains, no adapter is set on the list.
        Phone.setAccessibilityService(false);
        MainApp activity = start();

        assertEquals(AccessibilityServiceOff.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A condition that is already true makes idleUntil drain the main looper exactly once and
        // return.
        Phone.idleUntil(() -> true);
        assertNull(((ListView) activity.findViewById(R.id.listApp)).getAdapter());
    }

    @Test
    public void switchOfAnAppWithARuleSavesThroughSavedatanew() {
        prefs.edit().putString("configApp", "{\"com.example.zebra\":true}").commit();
        ListView list = loadedList(start());

        ((SwitchCompat) list.getChildAt(3).findViewById(R.id.etatApp)).performClick();

        assertEquals(false, stored("configApp").get("com.example.zebra"));
        // The flag for row 3 in the static list changes along with the stored map.
        assertEquals(false, MainApp.listSwitchStatus.get(3));
    }

    @Test
    public void switchOfAnAppWithoutARuleOpensTheRuleScreenWhoseSaveKeepsTheOtherApps() {
        prefs.edit().putString("configApp", "{\"com.example.zebra\":true}").commit();
        ActivityController<MainApp> controller = Robolectric.buildActivity(MainApp.class).setup();
        ListView list = loadedList(controller.get());
        ((SwitchCompat) list.getChildAt(0).findViewById(R.id.etatApp)).performClick();
        // Alpha, at row 0, has no rule, so the click shows this toast and starts TabsDetailApp for
        // alpha instead of saving a flag.
        assertEquals("No rule yet for this app: create it first", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TabsDetailApp.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.alpha", intent.getStringExtra("packageApp"));
        // The intent recorded from MainApp is used to build the rule screen, so it gets the same
        // extras a real start would.
        TabsDetailApp detail = Robolectric.buildActivity(TabsDetailApp.class, intent).setup().get();
        Phone.idleUntil(() -> true);

        shadowOf(detail).clickMenuItem(R.id.action_save);

        // Saving finishes the rule screen and adds alpha as true, while zebra keeps its true.
        assertTrue(detail.isFinishing());
        assertEquals(true, stored("configApp").get("com.example.alpha"));
        assertEquals(true, stored("configApp").get("com.example.zebra"));
        // The current adapter is kept so the wait below can tell that a new one was set after the
        // restart.
        final Object before = list.getAdapter();
        // pause, stop, restart, start and resume is the path back from the rule screen. The list
        // must load again on the way, and alpha's row then shows its switch on.
        controller.pause().stop().restart().start().resume();
        Phone.idleUntil(() -> list.getAdapter() != before && list.getChildCount() == 4);
        assertTrue(((SwitchCompat) list.getChildAt(0).findViewById(R.id.etatApp)).isChecked());
    }

    @Test
    public void tappingARowOpensTheRuleScreen() {
        MainApp activity = start();
        ListView list = loadedList(activity);

        // A row click starts TabsDetailApp with the package, the label and the row index as
        // extras.
        list.getChildAt(3).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabsDetailApp.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.zebra", intent.getStringExtra("packageApp"));
        assertEquals("Zebra", intent.getStringExtra("nomApp"));
        assertEquals(3, intent.getIntExtra("position", -1));
    }

    @Test
    public void menuOpensSettingsAndRateEndsInToastWithoutStoreApp() {
        // checkActivities(true) makes starting an intent that nothing resolves fail, as on a phone
        // without a store app; the rate item then ends in the toast checked below.
        shadowOf(Phone.context()).checkActivities(true);
        MainApp activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(ConfigApp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_evaluate);
        // The expected text begins with a space, exactly as the app shows it.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownSettingsUpgradeFromVersion1And2() {
        // Version 1 data: ConfigVibration sits in "configApp" next to package flags, and no
        // "configSettings" exists. The upgrade must move ConfigVibration into the settings and
        // leave only package flags. It must also rename seekBarDetailMediaOn to
        // seekBarDetailMediaOnSpeaker, keeping the value 5.
        prefs.edit().putString("configApp", "{\"ConfigVibration\":true,\"com.example.zebra\":true}")
                .putString("configAppDetails", "{\"com.example.zebra\":{\"seekBarDetailMediaOn\":5.0}}").commit();
        start();
        Map<String, Object> settings = stored("configSettings");
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals(true, settings.get("ConfigVibration"));
        assertEquals(true, settings.get("ConfigShowSystemApps"));
        assertEquals("{\"com.example.zebra\":true}", prefs.getString("configApp", ""));
        // The check matches the key and the leading 5, so both 5 and 5.0 would pass.
        assertTrue(prefs.getString("configAppDetails", "").contains("\"seekBarDetailMediaOnSpeaker\":5"));

        // resetApp clears only static fields, so the preferences from the first half stay; only
        // "configSettings" is replaced, with a version 2 string.
        Phone.resetApp();
        prefs.edit().putString("configSettings", "{\"ConfigVersion\":2.0,\"LaunchNumber\":4.0}").commit();
        start();
        settings = stored("configSettings");
        // From version 2 the upgrade adds ConfigShowSystemApps true and keeps LaunchNumber 4.0 as
        // stored.
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals(true, settings.get("ConfigShowSystemApps"));
        assertEquals(4.0, settings.get("LaunchNumber"));
    }

    @Test
    public void failedStepToVersion2ResetsTheStoresToTheDefaults() {
        // A details value that is a JSON array rather than a map makes the step to version 2 fail.
        prefs.edit().putString("configApp", "{\"com.example.zebra\":true}")
                .putString("configAppDetails", "[\"not a map\"]").commit();
        start();

        // After the failure both stores hold the text "null", which is how Gson writes a null
        // value, and the settings start over with LaunchNumber 1.0.
        assertEquals("null", prefs.getString("configApp", ""));
        assertEquals("null", prefs.getString("configAppDetails", ""));
        assertEquals(1.0, stored("configSettings").get("LaunchNumber"));
    }
}
