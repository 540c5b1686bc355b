/*
 * Tests the single-page rule screen DetailApp against rules stored as JSON. Opening it for a
 * package must restore switches, bars and delay fields. Save must write that package's values back
 * without losing other packages, and delete must drop the package from both maps and go back to
 * MainApp. setUp stores settings, the on/off map and the details map before the screen is opened.
 */
package com.mitezo.appvolumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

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
public class DetailAppTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Phone.resetApp();
        Phone.grantAll();
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context());
        // The settings carry ConfigVersion 3.0, the version MainAppTest expects after an upgrade,
        // so the old-style keys such as seekBarDetailMediaOn are still read as written here.
        prefs.edit().putString("configSettings", "{\"ConfigVersion\":3.0,\"ConfigShowSystemApps\":true}")
                .putString("configApp", "{\"com.example.zebra\":true,\"com.example.alpha\":false}")
                .putString("configAppDetails", "{\"com.example.zebra\":{\"switchDetailMediaOn\":true,"
                        + "\"seekBarDetailMediaOn\":12.0,\"switchDetailRingOff\":true,\"seekBarDetailRingOff\":6.0,"
                        + "\"switchDetailAlarmOffOld\":true,\"editDelayOn\":\"2\",\"editDelayOff\":\"4\"},"
                        + "\"com.example.alpha\":{\"switchDetailSystemOn\":true}}")
                .commit();
        // the earlier main screen loads the saved list first
        Robolectric.buildActivity(MainApp.class).setup();
    }

    /**
     * Opens DetailApp with the package in "packageApp" and its on/off state in "etatApp", the two
     * extras the screen reads; setup runs it through create, start and resume.
     */
    private DetailApp open(String packageName, boolean enabled) {
        Intent intent = new Intent(Phone.context(), DetailApp.class)
                .putExtra("packageApp", packageName).putExtra("etatApp", enabled);
        return Robolectric.buildActivity(DetailApp.class, intent).setup().get();
    }

    /**
     * Gson turns stored numbers into Double, hence 12.0 and 3.0 in the assertions, while the delay
     * fields stay strings.
     */
    private Map<String, Map<String, Object>> storedDetails() {
        return new Gson().fromJson(prefs.getString("configAppDetails", ""),
                new TypeToken<HashMap<String, HashMap<String, Object>>>(){}.getType());
    }

    @Test
    public void restoresTheStoredRuleWithEachBarsMaximumFromItsStream() {
        DetailApp detail = open("com.example.zebra", true);

        assertEquals("com.example.zebra", detail.getSupportActionBar().getSubtitle().toString());
        assertTrue(((Switch) detail.findViewById(R.id.switchDetailStatus)).isChecked());
        assertTrue(((Switch) detail.findViewById(R.id.switchDetailMediaOn)).isChecked());
        SeekBar media = detail.findViewById(R.id.seekBarDetailMediaOn);
        // Each maximum comes from the phone's stream, not from the stored rule: 15 for media and 7
        // for ring here. The stored 12 and 6 fall inside those ranges, so the progress keeps them
        // unchanged.
        assertEquals(15, media.getMax());
        assertEquals(12, media.getProgress());
        SeekBar ring = detail.findViewById(R.id.seekBarDetailRingOff);
        assertEquals(7, ring.getMax());
        assertEquals(6, ring.getProgress());
        assertTrue(((Switch) detail.findViewById(R.id.switchDetailAlarmOffOld)).isChecked());
        // Only alpha's rule has switchDetailSystemOn, so it must stay off on zebra's screen.
        assertFalse(((Switch) detail.findViewById(R.id.switchDetailSystemOn)).isChecked());
        assertEquals("2", ((EditText) detail.findViewById(R.id.editDelayOn)).getText().toString());
        assertEquals("4", ((EditText) detail.findViewById(R.id.editDelayOff)).getText().toString());
    }

    @Test
    public void saveStoresBothMaps() {
        DetailApp detail = open("com.example.zebra", true);
        ((SeekBar) detail.findViewById(R.id.seekBarDetailAlarmOn)).setProgress(3);
        ((Switch) detail.findViewById(R.id.switchDetailStatus)).setChecked(false);

        // Save goes through the options menu handler, which rewrites both preference strings.
        shadowOf(detail).clickMenuItem(R.id.action_save);

        // Zebra's entry holds the changed bar (3.0) next to untouched values (12.0 and "4"), and
        // alpha's entry survives. This shows save merges into the full details map rather than
        // writing one package alone.
        Map<String, Object> zebra = storedDetails().get("com.example.zebra");
        assertEquals(3.0, zebra.get("seekBarDetailAlarmOn"));
        assertEquals(12.0, zebra.get("seekBarDetailMediaOn"));
        assertEquals("4", zebra.get("editDelayOff"));
        assertEquals(true, storedDetails().get("com.example.alpha").get("switchDetailSystemOn"));
        // Unchecking the status switch is saved as false for zebra in "configApp".
        assertTrue(prefs.getString("configApp", "").contains("\"com.example.zebra\":false"));
    }

    @Test
    public void deleteRemovesTheRuleAndReturnsToTheMainScreen() {
        DetailApp detail = open("com.example.zebra", true);

        shadowOf(detail).clickMenuItem(R.id.action_delete);

        assertNull(storedDetails().get("com.example.zebra"));
        // Only alpha is left in "configApp", serialized exactly as {"com.example.alpha":false}.
        assertEquals("{\"com.example.alpha\":false}", prefs.getString("configApp", ""));
        assertEquals(MainApp.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
