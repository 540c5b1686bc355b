/*
 * Tests TabsDetailApp, the tabbed rule screen, opened as the main screen opens it. It covers
 * restoring a stored rule into the on and off tabs, and enabling bars, spinners and the headset
 * and bluetooth sections by their switches. It also covers folding sections by their headers, the
 * zero-volume and notification dialogs, and save, delete and leaving with or without unsaved
 * changes. The rule lives in "configAppDetails" under the package name, the on/off flag in
 * "configApp", and the static TabsDetailApp.hasUnsavedChanges drives the leave checks.
 */
package com.mitezo.appvolumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabsDetailAppTest {

    /**
     * Zebra's stored rule. On the on tab, the headset uses its own settings and bluetooth takes
     * the speaker's. On the off tab, spinner codes are 1 for media, 2 for ring and 0 for alarm,
     * and the delays are "3" on and "5" off.
     */
    private static final String RULE = "{\"com.example.zebra\":{"
            + "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":7.0,"
            + "\"switchDetailRingOnSpeaker\":false,\"seekBarDetailRingOnSpeaker\":3.0,"
            + "\"switchDetailTakeOnSpeakerSettingsOnHeadset\":false,\"switchDetailMediaOnHeadset\":true,"
            + "\"switchDetailTakeOnSpeakerSettingsOnBluetooth\":true,\"switchAdjustNotifications\":false,"
            + "\"editDelayOn\":\"3\","
            + "\"spinnerDetailMediaOffSpeaker\":1.0,\"seekBarDetailMediaOffSpeaker\":4.0,"
            + "\"spinnerDetailRingOffSpeaker\":2.0,\"spinnerDetailAlarmOffSpeaker\":0.0,"
            + "\"switchDetailTakeOnSpeakerSettingsOffHeadset\":false,"
            + "\"switchDetailTakeOnSpeakerSettingsOffBluetooth\":true,\"editDelayOff\":\"5\"}}";

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Two user apps plus the app's own package give three rows sorted by label, which puts
        // Zebra third, as openZebra expects.
        Phone.resetApp();
        Phone.grantAll();
        Phone.installApp("com.example.alpha", "Alpha", false);
        Phone.installApp("com.example.zebra", "Zebra", false);
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context());
    }

    /** Opens the rule screen of Zebra (third row) the way the main screen does: a tap on its row. */
    private TabsDetailApp openZebra() {
        TabsMainApp main = Robolectric.buildActivity(TabsMainApp.class).setup().get();
        final ListView list = main.findViewById(R.id.listAppInstalled);
        // Waits for exactly three rows so that index 2 is zebra before it is clicked.
        Phone.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        list.getChildAt(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent recorded from the main screen carries its extras into the rule screen;
        // draining the looper once afterwards lets any posted setup work run before the checks.
        TabsDetailApp detail = Robolectric.buildActivity(TabsDetailApp.class, intent).setup().get();
        Phone.idleUntil(() -> true);
        return detail;
    }

    private void storeRule() {
        // Stores version 3 settings, zebra's rule and zebra switched off; it must run before
        // openZebra so the screen reads them when it starts.
        prefs.edit().putString("configSettings", "{\"ConfigVersion\":3.0,\"VersionName\":\"2.23\",\"LaunchNumber\":2.0}")
                .putString("configAppDetails", RULE)
                .putString("configApp", "{\"com.example.zebra\":false}").commit();
    }

    private static <T extends View> T view(TabsDetailApp detail, int id) {
        // Searching from the view pager reaches views in every page the pager has attached, not
        // only the page showing.
        return detail.findViewById(R.id.viewpager).findViewById(id);
    }

    private static void expandOffSections(TabsDetailApp detail) {
        // The off tab is found by the tag FragmentPagerAdapter gives its page at position 1.
        // Clicking both headers unfolds those sections, and the looper drain lets their spinners
        // act on the new layout.
        View off = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
        off.findViewById(R.id.HeaderHeadset).performClick();
        off.findViewById(R.id.HeaderBluetooth).performClick();
        Phone.idleUntil(() -> true);
    }

    private static String text(TabsDetailApp detail, int id) {
        return ((TextView) view(detail, id)).getText().toString();
    }

    private Map<String, Object> storedRule() {
        Map<String, Map<String, Object>> details = new Gson().fromJson(prefs.getString("configAppDetails", ""),
                new TypeToken<HashMap<String, HashMap<String, Object>>>(){}.getType());
        // Null both when the whole details map is gone and when only zebra's entry is, so a delete
        // check passes either way.
        return details == null ? null : details.get("com.example.zebra");
    }

    private static AlertDialog latestAlert() {
        // Fails unless a dialog was created and is still showing, then casts it to the AppCompat
        // AlertDialog so its buttons and title can be reached.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void onTabRestoresTheStoredRule() {
        storeRule();
        TabsDetailApp detail = openZebra();

        assertEquals("Zebra", detail.getSupportActionBar().getSubtitle().toString());
        assertTrue(((SwitchCompat) view(detail, R.id.switchDetailMediaOnSpeaker)).isChecked());
        assertEquals(7, ((SeekBar) view(detail, R.id.seekBarDetailMediaOnSpeaker)).getProgress());
        // The label is progress*100/max in integer arithmetic: 7*100/15 = 46.67, shown as 46% with
        // the media maximum of 15.
        assertEquals("46%", text(detail, R.id.TxtDetailMediaOnSpeaker));
        assertFalse(((SwitchCompat) view(detail, R.id.switchDetailRingOnSpeaker)).isChecked());
        assertEquals(3, ((SeekBar) view(detail, R.id.seekBarDetailRingOnSpeaker)).getProgress());
        assertEquals("3", text(detail, R.id.editDelayOn));
        // a bar is enabled only while its switch is on
        assertTrue(view(detail, R.id.seekBarDetailMediaOnSpeaker).isEnabled());
        assertFalse(view(detail, R.id.seekBarDetailRingOnSpeaker).isEnabled());
        // headset has its own settings, bluetooth takes the speaker's: its section is greyed out
        assertTrue(view(detail, R.id.switchDetailMediaOnHeadset).isEnabled());
        assertTrue(view(detail, R.id.seekBarDetailMediaOnHeadset).isEnabled());
        assertFalse(view(detail, R.id.switchDetailMediaOnBluetooth).isEnabled());
        assertFalse(view(detail, R.id.seekBarDetailMediaOnBluetooth).isEnabled());
        // Loading stored values into the controls must not count as a change.
        assertFalse(TabsDetailApp.hasUnsavedChanges);
    }

    @Test
    public void withoutStoredRuleHeadsetAndBluetoothTakeTheSpeakerSettings() {
        TabsDetailApp detail = openZebra();

        // With no stored rule, each take-speaker-settings switch starts on, so the headset ring
        // switch is greyed. The speaker media bar is off because its own switch starts off.
        assertTrue(((SwitchCompat) view(detail, R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).isChecked());
        assertTrue(((SwitchCompat) view(detail, R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth)).isChecked());
        assertTrue(((SwitchCompat) view(detail, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).isChecked());
        assertFalse(view(detail, R.id.switchDetailRingOnHeadset).isEnabled());
        assertFalse(view(detail, R.id.seekBarDetailMediaOnSpeaker).isEnabled());
        assertFalse(TabsDetailApp.hasUnsavedChanges);
    }

    @Test
    public void onTabControlsFollowTheirSwitchesAndHeadersFoldSections() {
        TabsDetailApp detail = openZebra();
        SwitchCompat media = view(detail, R.id.switchDetailMediaOnSpeaker);
        // Turning the media switch on enables its bar and marks the screen as changed.
        media.performClick();
        assertTrue(view(detail, R.id.seekBarDetailMediaOnSpeaker).isEnabled());
        assertTrue(TabsDetailApp.hasUnsavedChanges);

        ((SwitchCompat) view(detail, R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).performClick();
        // Turning headset's take-speaker switch off makes the headset controls editable.
        assertTrue(view(detail, R.id.switchDetailMediaOnHeadset).isEnabled());

        View section = view(detail, R.id.SectionSpeaker);
        ImageView arrow = view(detail, R.id.HeaderSpeakerStatusIcon);
        // Each header click toggles the section between GONE and VISIBLE and swaps the arrow,
        // pointing down while folded and up while open.
        view(detail, R.id.HeaderSpeaker).performClick();
        assertEquals(View.GONE, section.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_down_circle_white_18dp, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        view(detail, R.id.HeaderSpeaker).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_up_circle_white_18dp, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void barReleasedAtZeroShowsTheZeroVolumeDialog() {
        TabsDetailApp detail = openZebra();
        SeekBar bar = view(detail, R.id.seekBarDetailAlarmOnSpeaker);
        bar.setProgress(5);
        // The alarm maximum is not fixed here, so the expected text uses getMax; for example, with
        // a maximum of 7, 5*100/7 = 71 gives "71%".
        assertEquals(String.valueOf(5 * 100 / bar.getMax()) + "%", text(detail, R.id.TxtDetailAlarmOnSpeaker));

        bar.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // play a finger lifted at 0.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        Dialog dialog = latestAlert();
        assertNotNull(dialog.findViewById(R.id.ok));
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationSwitchOnOffersToTurnNotificationAdjustmentOn() {
        TabsDetailApp detail = openZebra();
        ((SwitchCompat) view(detail, R.id.switchDetailNotificationOnSpeaker)).performClick();

        // Answering yes turns notification adjustment on and enables the notification bar.
        latestAlert().findViewById(R.id.yes).performClick();

        assertTrue(((SwitchCompat) view(detail, R.id.switchAdjustNotifications)).isChecked());
        assertTrue(view(detail, R.id.seekBarDetailNotificationOnSpeaker).isEnabled());
    }

    @Test
    public void offTabMapsStoredValuesToSpinnerPositions() {
        storeRule();
        TabsDetailApp detail = openZebra();
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);

        // stored 1 = set this level (position 1), 2 = put back (position 0), 0 = leave it (position 2)
        assertEquals(1, ((Spinner) view(detail, R.id.spinnerDetailMediaOffSpeaker)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(detail, R.id.spinnerDetailRingOffSpeaker)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) view(detail, R.id.spinnerDetailAlarmOffSpeaker)).getSelectedItemPosition());
        // The bar keeps the stored 4 whatever its spinner shows.
        assertEquals(4, ((SeekBar) view(detail, R.id.seekBarDetailMediaOffSpeaker)).getProgress());
        assertEquals("5", text(detail, R.id.editDelayOff));
        assertFalse(((SwitchCompat) view(detail, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).isChecked());
        // the headset and bluetooth spinners report their selection once their section shows
        expandOffSections(detail);
        // Stored false for the headset override leaves the headset spinners editable; bluetooth's
        // stored true keeps its spinner disabled.
        assertTrue(view(detail, R.id.spinnerDetailMediaOffHeadset).isEnabled());
        assertFalse(view(detail, R.id.spinnerDetailMediaOffBluetooth).isEnabled());
        assertFalse(TabsDetailApp.hasUnsavedChanges);
    }

    @Test
    public void offTabPositionOneEnablesTheBarAndOverrideSwitchDisablesTheSection() {
        TabsDetailApp detail = openZebra();
        Spinner ring = view(detail, R.id.spinnerDetailRingOffSpeaker);
        // The looper is drained after each selection, before the check; position 1 enables the
        // ring bar and position 2 disables it.
        ring.setSelection(1);
        Phone.idleUntil(() -> true);
        assertTrue(view(detail, R.id.seekBarDetailRingOffSpeaker).isEnabled());
        ring.setSelection(2);
        Phone.idleUntil(() -> true);
        assertFalse(view(detail, R.id.seekBarDetailRingOffSpeaker).isEnabled());

        SwitchCompat headsetOverride = view(detail, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        expandOffSections(detail);
        // Without a stored rule, the headset override starts on, so its spinner stays disabled
        // until the click turns the override off.
        assertFalse(view(detail, R.id.spinnerDetailMediaOffHeadset).isEnabled());
        headsetOverride.performClick();
        assertTrue(view(detail, R.id.spinnerDetailMediaOffHeadset).isEnabled());
        assertTrue(TabsDetailApp.hasUnsavedChanges);
    }

    @Test
    public void saveStoresBothTabsAndClosesTheScreen() {
        TabsDetailApp detail = openZebra();
        ((SwitchCompat) view(detail, R.id.switchDetailMediaOnSpeaker)).performClick();
        ((SeekBar) view(detail, R.id.seekBarDetailMediaOnSpeaker)).setProgress(9);
        ((EditText) view(detail, R.id.editDelayOn)).setText("2");
        ((Spinner) view(detail, R.id.spinnerDetailMediaOffSpeaker)).setSelection(0);
        ((SeekBar) view(detail, R.id.seekBarDetailRingOffSpeaker)).setProgress(2);

        // Save gathers both tabs: on-tab media 9 with its switch on and delay "2", off-tab media
        // spinner at position 0, and ring bar 2.
        shadowOf(detail).clickMenuItem(R.id.action_save);

        Map<String, Object> rule = storedRule();
        assertEquals(true, rule.get("switchDetailMediaOnSpeaker"));
        assertEquals(9.0, rule.get("seekBarDetailMediaOnSpeaker"));
        assertEquals("2", rule.get("editDelayOn"));
        // Spinner position 0 is stored as code 2, the reverse of the mapping used when loading.
        assertEquals(2.0, rule.get("spinnerDetailMediaOffSpeaker"));
        assertEquals(2.0, rule.get("seekBarDetailRingOffSpeaker"));
        assertEquals(true, rule.get("switchDetailTakeOnSpeakerSettingsOffBluetooth"));
        // Saving sets zebra true in "configApp" and the flag at index 2 in
        // TabsMainApp.checkedFlags, which is zebra's row.
        assertEquals("{\"com.example.zebra\":true}", prefs.getString("configApp", ""));
        assertEquals(true, TabsMainApp.checkedFlags.get(2));
        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRuleAndCloses() {
        storeRule();
        TabsDetailApp detail = openZebra();

        // Delete only asks first; the screen stays open until the positive button is pressed.
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = latestAlert();
        assertFalse(detail.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idleUntil(() -> true);

        assertNull(storedRule());
        // Zebra was the only stored package, so the flag map is left empty and written as "{}".
        assertEquals("{}", prefs.getString("configApp", ""));
        assertEquals("Rule deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void leavingWithoutChangesClosesAtOnce() {
        storeRule();
        TabsDetailApp detail = openZebra();

        // With hasUnsavedChanges false, back finishes the screen at once and no dialog is created.
        detail.onBackPressed();

        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void leavingWithChangesAsksFirstNoStaysAndExitClosesWithoutSaving() {
        storeRule();
        TabsDetailApp detail = openZebra();
        ((EditText) view(detail, R.id.editDelayOff)).setText("9");

        // The up button (android.R.id.home) and back both ask before leaving; the negative button
        // keeps the screen open.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idleUntil(() -> true);
        assertFalse(detail.isFinishing());

        detail.onBackPressed();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idleUntil(() -> true);
        assertTrue(detail.isFinishing());
        // Leaving without saving keeps the stored off delay at "5", not the typed "9".
        assertEquals("5", storedRule().get("editDelayOff"));
    }

    @Test
    public void changesOnTheOnTabAlsoAskBeforeLeaving() {
        TabsDetailApp detail = openZebra();
        ((SeekBar) view(detail, R.id.seekBarDetailSystemOnSpeaker)).setProgress(3);

        // A change on the on tab alone is enough for back to ask first.
        detail.onBackPressed();

        // The title is read through AppCompat's alertTitle id inside the dialog.
        assertEquals("Unsaved changes",
                ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(detail.isFinishing());
    }
}
