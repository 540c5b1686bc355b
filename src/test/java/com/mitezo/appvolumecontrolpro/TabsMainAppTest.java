/*
 * Robolectric tests of the main tabbed screen, TabsMainApp. Each test starts from a reset app with
 * every permission granted, writes JSON strings under configSettings, configApp or
 * configAppDetails, launches the activity and checks what it shows, what it starts and what it
 * writes back. Helpers read a stored string back as a map through Gson and wait until a list has
 * drawn a row for each adapter item. Another helper takes a dialog's title to be the first
 * non-empty text in its view tree. The tests cover launch counting, the permission screens, both
 * app lists and their switches, the rate and changelog dialogs, and moving stored settings from
 * versions 1 and 2 to version 3.
 */
package com.mitezo.appvolumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabsMainAppTest {

    /**
     * Default shared preferences of the test context. Tests write seed JSON here before launch and
     * read the activity's saved JSON from here afterwards.
     */
    private SharedPreferences prefs;

    /**
     * Runs before every test so that no static state or stored JSON from an earlier test leaks in.
     * grantAll makes every permission check pass, so no permission screen starts unless a test
     * revokes one.
     */
    @Before
    public void setUp() {
        Phone.resetApp();
        Phone.grantAll();
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context());
    }

    /**
     * setup() drives create, start, resume and visible, so the launch counting, the dialogs and
     * the permission checks have all run by the time it returns.
     */
    private TabsMainApp launch() {
        return Robolectric.buildActivity(TabsMainApp.class).setup().get();
    }

    /** A new process: the static maps are empty again and the settings come from storage. */
    private TabsMainApp relaunch() {
        Phone.resetApp();
        return launch();
    }

    /**
     * Gson reads every JSON number as a Double, which is why assertions compare with 3.0 rather
     * than 3. An absent key parses from the empty default to null, and one test checks for that
     * null.
     */
    private Map<String, Object> stored(String key) {
        return new Gson().fromJson(prefs.getString(key, ""), new TypeToken<HashMap<String, Object>>(){}.getType());
    }

    /**
     * The adapter and its rows may appear only after launch returns, so this idles until an
     * adapter is set and every item has a child view. Only after that do getChildAt indices match
     * adapter positions.
     */
    private ListView loadedList(TabsMainApp activity, int id) {
        final ListView list = activity.findViewById(id);
        Phone.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    /**
     * Throws ClassCastException if the view with that id in the row is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void installThreeApps() {
        Phone.installApp("com.example.zebra", "Zebra", false);
        Phone.installApp("com.example.alpha", "Alpha", false);
        Phone.installApp("com.android.phone", "Phone", true);
    }

    /**
     * Asserts that a dialog was created and is still showing. It then takes the first non-empty
     * text in depth-first order, so the title must come before any other text in the dialog's
     * layout.
     */
    private static CharSequence dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return firstText(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first in child order. If the view itself is a TextView, its text is returned
     * even when empty; at deeper levels an empty text is skipped and the search goes on. Returns
     * null when no text is found.
     */
    private static CharSequence firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CharSequence text = firstText(group.getChildAt(i));
                if (text != null && text.length() > 0) return text;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchSavesDefaultsAndShowsInfoDialogThenLaterLaunchesCountUp() {
        TabsMainApp activity = launch();

        assertEquals("App Volume Control Pro", ((Toolbar) activity.findViewById(R.id.mytoolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Installed apps", tabs.getTabAt(0).getText().toString());
        assertEquals("System apps", tabs.getTabAt(1).getText().toString());

        Map<String, Object> settings = stored("configSettings");
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals("2.23", settings.get("VersionName"));
        assertEquals(1.0, settings.get("LaunchNumber"));
        assertEquals(true, settings.get("ConfigNotification"));
        assertEquals(true, settings.get("ConfigShowSystemApps"));
        assertEquals(false, settings.get("HasRated"));

        assertEquals("Welcome", dialogTitle().toString());
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.ok).performClick();
        assertFalse(info.isShowing());

        relaunch();
        assertEquals(2.0, stored("configSettings").get("LaunchNumber"));
        relaunch();
        assertEquals(3.0, stored("configSettings").get("LaunchNumber"));
    }

    @Test
    public void missingPermissionsOpenTheirScreensWhoseButtonsOpenSystemSettings() {
        Phone.setAccessibilityService(false);
        Phone.setDoNotDisturbAccess(false);
        TabsMainApp activity = launch();

        // both are started, the last one on top
        Intent second = shadowOf(activity).getNextStartedActivity();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessibilityServiceOff.class.getName(), first.getComponent().getClassName());
        assertEquals(DoNotDisturbPermissionOff.class.getName(), second.getComponent().getClassName());

        // Each permission screen is built from the intent that started it, and its openSettings
        // button must start the matching system settings action.
        AccessibilityServiceOff serviceOff = Robolectric.buildActivity(AccessibilityServiceOff.class, first).setup().get();
        serviceOff.findViewById(R.id.openSettings).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(serviceOff).getNextStartedActivity().getAction());

        DoNotDisturbPermissionOff dndOff = Robolectric.buildActivity(DoNotDisturbPermissionOff.class, second).setup().get();
        dndOff.findViewById(R.id.openSettings).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(dndOff).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionScreensOpenOnlyForWhatIsMissingAndRestartAsksOneAtATime() {
        TabsMainApp granted = launch();
        assertNull(shadowOf(granted).getNextStartedActivity());

        Phone.setAccessibilityService(false);
        ActivityController<TabsMainApp> controller = Robolectric.buildActivity(TabsMainApp.class).setup();
        assertEquals(AccessibilityServiceOff.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // on restart Do Not Disturb is asked first, and only one screen opens
        Phone.setDoNotDisturbAccess(false);
        // Drives the same activity instance through pause, stop and restart, so the check runs
        // again without a new onCreate.
        controller.pause().stop().restart();
        assertEquals(DoNotDisturbPermissionOff.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void installedAppsTabListsUserAppsSortedByLabelWithSwitchFromConfigApp() {
        installThreeApps();
        prefs.edit().putString("configApp", "{\"com.example.zebra\":true,\"com.example.alpha\":false}").commit();
        TabsMainApp activity = launch();
        ListView list = loadedList(activity, R.id.listAppInstalled);

        assertEquals(3, list.getChildCount());
        String[] labels = {"Alpha", "App Volume Control Pro", "Zebra"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], text(list.getChildAt(i), R.id.nomApp));
        }
        assertEquals("com.example.zebra", text(list.getChildAt(2), R.id.packageApp));
        assertTrue(((SwitchCompat) list.getChildAt(2).findViewById(R.id.etatApp)).isChecked());
        assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.etatApp)).isChecked());
    }

    @Test
    public void systemAppsTabLoadsSystemPackagesOnFirstDisplay() {
        installThreeApps();
        TabsMainApp activity = launch();
        loadedList(activity, R.id.listAppInstalled);
        ListView systemList = activity.findViewById(R.id.listAppSystem);
        assertNull(systemList.getAdapter());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        systemList = loadedList(activity, R.id.listAppSystem);

        assertEquals(1, systemList.getChildCount());
        assertEquals("com.android.phone", text(systemList.getChildAt(0), R.id.packageApp));
        assertEquals(systemList, TabsMainApp.appListView);
    }

    @Test
    public void togglingAnAppWithARuleSavesItsStateInConfigApp() {
        installThreeApps();
        prefs.edit().putString("configApp", "{\"com.example.alpha\":false}").commit();
        ListView list = loadedList(launch(), R.id.listAppInstalled);

        ((SwitchCompat) list.getChildAt(0).findViewById(R.id.etatApp)).performClick();

        assertEquals(true, stored("configApp").get("com.example.alpha"));
        assertEquals(true, TabsMainApp.enabledFlags.get(0));
    }

    @Test
    public void togglingAnAppWithoutARuleShowsToastAndOpensTheRuleScreen() {
        installThreeApps();
        TabsMainApp activity = launch();
        ListView list = loadedList(activity, R.id.listAppInstalled);

        ((SwitchCompat) list.getChildAt(2).findViewById(R.id.etatApp)).performClick();

        assertEquals("No rule yet for this app: create it first", ShadowToast.getTextOfLatestToast());
        // This intent is started through the application rather than the activity, so it is read
        // from the application's shadow.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(TabsDetailApp.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.zebra", intent.getStringExtra("packageApp"));
        assertEquals(2, intent.getIntExtra("position", -1));
        assertNull(stored("configApp"));
    }

    @Test
    public void tappingARowOpensTheRuleScreenForThatApp() {
        installThreeApps();
        TabsMainApp activity = launch();
        ListView list = loadedList(activity, R.id.listAppInstalled);

        list.getChildAt(2).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabsDetailApp.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.zebra", intent.getStringExtra("packageApp"));
        assertEquals("Zebra", intent.getStringExtra("nomApp"));
        assertEquals(2, intent.getIntExtra("position", -1));
        assertFalse(intent.getBooleanExtra("etatApp", true));
    }

    @Test
    public void rateMenuWithoutStoreAppShowsToast() {
        // no store app: an intent that nothing resolves throws, as on a phone
        shadowOf(Phone.context()).checkActivities(true);
        TabsMainApp activity = launch();

        // The failed store intent must end in a toast and not an exception out of the menu
        // handler. The expected text begins with a space and has to match exactly.
        shadowOf(activity).clickMenuItem(R.id.action_evaluate);

        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tenthLaunchAsksForRatingAndRateSavesHasRatedThenOpensTheStore() {
        prefs.edit().putString("configSettings",
                "{\"ConfigVersion\":3.0,\"VersionName\":\"2.23\",\"LaunchNumber\":9.0,\"HasRated\":false}").commit();
        TabsMainApp activity = launch();

        assertEquals("Rate the app", dialogTitle().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();

        assertEquals(true, stored("configSettings").get("HasRated"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.mitezo.appvolumecontrolpro", market.getDataString());
    }

    @Test
    public void rateDialogShowsOnlyOnTenthLaunchesUntilRated() {
        String settings = "{\"ConfigVersion\":3.0,\"VersionName\":\"2.23\",\"LaunchNumber\":%s,\"HasRated\":%s}";
        prefs.edit().putString("configSettings", String.format(settings, "10.0", "false")).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putString("configSettings", String.format(settings, "29.0", "true")).commit();
        relaunch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void launchAfterVersionChangeShowsChangelog() {
        prefs.edit().putString("configSettings",
                "{\"ConfigVersion\":3.0,\"VersionName\":\"2.10\",\"LaunchNumber\":4.0,\"HasRated\":true}").commit();
        launch();

        assertEquals("What's new", dialogTitle().toString());
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textAboutVersion);
        assertEquals("App Volume Control Pro 2.23", version.getText().toString());
        assertEquals("2.23", stored("configSettings").get("VersionName"));
    }

    @Test
    public void settingsFromVersion1MoveToVersion3() {
        prefs.edit()
                .putString("configApp", "{\"ConfigNotification\":true,\"ConfigVibration\":true,"
                        + "\"ConfigPlaybackPriority\":false,\"com.example.alpha\":true}")
                .putString("configAppDetails", "{\"com.example.alpha\":{\"switchDetailMediaOn\":true,"
                        + "\"seekBarDetailMediaOn\":7.0,\"spinnerDetailRingOff\":2.0,\"editDelayOn\":\"3\"}}")
                .commit();
        launch();

        Map<String, Object> settings = stored("configSettings");
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals(true, settings.get("ConfigNotification"));
        assertEquals(true, settings.get("ConfigVibration"));
        assertEquals(false, settings.get("ConfigPlaybackPriority"));
        assertEquals(true, settings.get("ConfigShowSystemApps"));
        assertEquals(2.0, settings.get("LaunchNumber"));
        assertEquals("{\"com.example.alpha\":true}", prefs.getString("configApp", ""));

        // configAppDetails maps each package to a map of its rule keys, so it is parsed two levels
        // deep.
        Map<String, Object> alpha = new Gson().<Map<String, Map<String, Object>>>fromJson(
                prefs.getString("configAppDetails", ""),
                new TypeToken<HashMap<String, HashMap<String, Object>>>(){}.getType()).get("com.example.alpha");
        assertEquals(true, alpha.get("switchDetailMediaOnSpeaker"));
        assertEquals(7.0, alpha.get("seekBarDetailMediaOnSpeaker"));
        assertEquals(2.0, alpha.get("spinnerDetailRingOffSpeaker"));
        assertEquals(true, alpha.get("switchDetailTakeOnSpeakerSettingsOnHeadset"));
        assertEquals(true, alpha.get("switchDetailTakeOnSpeakerSettingsOffBluetooth"));
        assertFalse(alpha.containsKey("switchDetailMediaOn"));
        // the delay is not among the converted keys, so it is dropped
        assertFalse(alpha.containsKey("editDelayOn"));
    }

    @Test
    public void settingsFromVersion2GainSystemAppsFlagAndVersion3() {
        prefs.edit().putString("configSettings", "{\"ConfigVersion\":2.0,\"VersionName\":\"2.10\","
                + "\"LaunchNumber\":5.0,\"ConfigVibration\":true}").commit();
        launch();

        Map<String, Object> settings = stored("configSettings");
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals(true, settings.get("ConfigShowSystemApps"));
        assertEquals(true, settings.get("ConfigVibration"));
        assertEquals(6.0, settings.get("LaunchNumber"));
    }

    @Test
    public void failedStepToVersion2ClearsAllThreeStoresAndStartsFresh() {
        prefs.edit()
                .putString("configApp", "{\"com.example.alpha\":true}")
                .putString("configAppDetails", "[\"not a map\"]")
                .commit();
        launch();

        assertEquals("null", prefs.getString("configApp", ""));
        assertEquals("null", prefs.getString("configAppDetails", ""));
        Map<String, Object> settings = stored("configSettings");
        assertEquals(1.0, settings.get("LaunchNumber"));
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals("Welcome", dialogTitle().toString());
    }

    @Test
    public void aboutMenuOpensAboutScreenWithNameAndVersion() {
        TabsMainApp activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutApp.class.getName(), intent.getComponent().getClassName());

        AboutApp about = Robolectric.buildActivity(AboutApp.class, intent).setup().get();
        assertEquals("App Volume Control Pro 2.23", ((TextView) about.findViewById(R.id.textAboutVersion)).getText().toString());
    }
}
