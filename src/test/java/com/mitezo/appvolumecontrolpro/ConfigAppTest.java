/*
 * Checks the settings screen ConfigApp under Robolectric. One test checks that its three switches
 * start from TabsMainApp.globalSettings, and that each click rewrites the JSON string stored under
 * "configSettings" in the default shared preferences. The other checks that the main screen's
 * settings menu item starts ConfigApp.
 */
package com.mitezo.appvolumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigAppTest {

    @Before
    public void setUp() {
        // Clearing the app's static state first keeps this test's switches independent of values
        // left by an earlier test in the same sandbox.
        Phone.resetApp();
    }

    /**
     * Parses the stored settings string into a map. Gson reads JSON booleans as Boolean, so the
     * assertions compare the stored values against true and false.
     */
    private static Map<String, Object> storedSettings() {
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(Phone.context())
                .getString("configSettings", ""), new TypeToken<HashMap<String, Object>>(){}.getType());
    }

    @Test
    public void switchesShowStoredSettingsAndSaveEachToggle() {
        // The map is filled before the activity is built, so the screen can read these values
        // during setup; a new HashMap also replaces the null that resetApp left.
        TabsMainApp.globalSettings = new HashMap<>();
        TabsMainApp.globalSettings.put("ConfigNotification", true);
        TabsMainApp.globalSettings.put("ConfigVibration", false);
        TabsMainApp.globalSettings.put("ConfigPlaybackPriority", true);
        ConfigApp config = Robolectric.buildActivity(ConfigApp.class).setup().get();

        SwitchCompat notification = config.findViewById(R.id.switchConfigNotification);
        SwitchCompat vibration = config.findViewById(R.id.switchConfigVibration);
        SwitchCompat priority = config.findViewById(R.id.switchConfigPlaybackPriority);
        assertTrue(notification.isChecked());
        assertFalse(vibration.isChecked());
        assertTrue(priority.isChecked());

        // Each click flips one switch and the stored value read back is the flipped one: vibration
        // goes from false to true, while notification and priority go from true to false.
        vibration.performClick();
        assertEquals(true, storedSettings().get("ConfigVibration"));
        notification.performClick();
        assertEquals(false, storedSettings().get("ConfigNotification"));
        priority.performClick();
        assertEquals(false, storedSettings().get("ConfigPlaybackPriority"));
        // The subtitle shows the action bar was set up with the screen's own label.
        assertEquals("Settings", config.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void settingsMenuOfTheMainScreenOpensThisScreen() {
        // Both the accessibility service and Do Not Disturb access are granted before the main
        // screen starts; ConfigApp is then expected as the next started activity after the menu
        // click.
        Phone.grantAll();
        TabsMainApp main = Robolectric.buildActivity(TabsMainApp.class).setup().get();

        // clickMenuItem sends the item straight to the activity's options handler with no visible
        // menu; getNextStartedActivity then returns the intent that handler started.
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);

        assertEquals(ConfigApp.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
