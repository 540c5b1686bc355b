/*
 * Edits one app's volume rule on two tabs and persists it. onCreate reads the package, display
 * name and list position from the launching Intent and builds a ViewPager with an on tab and an
 * off tab. saveRule collects every switch, seek bar, spinner and delay field into a map and stores
 * it in TabsMainApp.appDetails under the package. It also marks the package true in
 * TabsMainApp.appSettings and writes both maps as JSON to the default SharedPreferences, while
 * deleteRule removes the package from both maps and writes them the same way. saveRule, deleteRule
 * and both exit branches of exitWithConfirm update TabsMainApp.checkedFlags at the list position,
 * set TabsMainApp.configDirty and then finish.
 */
package com.mitezo.appvolumecontrolpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabsDetailApp extends AppCompatActivity {
    /**
     * Public and static, and reset to false in onCreate. When it is true, leaving by back or by
     * the up arrow asks for confirmation first.
     */
    public static boolean hasUnsavedChanges;
    /**
     * Maps a spinner's selected position to the value saved for it, in reverse order: 0 to 2, 1 to
     * 1, 2 to 0. It is static, built in onCreate, cleared in onDestroy, and rebuilt by saveRule
     * when null.
     */
    public static HashMap<Integer, Integer> spinnerPositions;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    public String packageName;
    public String appName;
    /**
     * Index into TabsMainApp.checkedFlags, taken from the position extra, and 0 when that extra is
     * absent.
     */
    public int listPosition;

    /**
     * Keeps the fragments and their tab titles in two parallel lists that addFragment grows
     * together, so one position indexes both. The order of addFragment calls is the tab order.
     */
    class PageAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }
    }

    /**
     * When hasUnsavedChanges is set, a dialog asks first. Its exit button runs the same three
     * steps as the direct path below, while the negative button only dismisses the dialog and the
     * activity stays open.
     */
    private void exitWithConfirm() {
        if (hasUnsavedChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.DetailSaveForgotTitle));
            builder.setMessage(getString(R.string.DetailSaveForgotText));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TabsMainApp.configDirty = true;
                    TabsDetailApp.this.refreshEnabledState();
                    TabsDetailApp.this.finish();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
            // Returning here is needed because show does not block; without it the activity would
            // finish while the dialog is still up.
            return;
        }
        TabsMainApp.configDirty = true;
        refreshEnabledState();
        finish();
    }

    /**
     * Creates a new map on each call, so any previous mapping is replaced.
     */
    private void initSpinnerPositions() {
        spinnerPositions = new HashMap<>();
        spinnerPositions.put(0, 2);
        spinnerPositions.put(1, 1);
        spinnerPositions.put(2, 0);
    }

    /**
     * Deletion happens only when the positive button is pressed, and deleteRule has already called
     * finish by the time the toast is raised.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.DetailDeleteTitle));
        builder.setMessage(getString(R.string.DetailDeleteText));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TabsDetailApp.this.deleteRule();
                Toast.makeText(TabsDetailApp.this, TabsDetailApp.this.getString(R.string.DetailRuleDeleted), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void setupPager(ViewPager viewPager) {
        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());
        // Added first, so the on tab is position 0 and the off tab is position 1.
        pageAdapter.addFragment(new AppDetailFragment(), getString(R.string.DetailTabOnTitle));
        pageAdapter.addFragment(new AppDetailOffFragment(), getString(R.string.DetailTabOffTitle));
        viewPager.setAdapter(pageAdapter);
    }

    /**
     * The null checks allow deleting when no map was ever loaded; a null map is written by Gson as
     * the JSON text null. Both preference keys are rewritten so the stored JSON matches the maps
     * in memory.
     */
    public void deleteRule() {
        if (TabsMainApp.appSettings != null) {
            TabsMainApp.appSettings.remove(this.packageName);
        }
        if (TabsMainApp.appDetails != null) {
            TabsMainApp.appDetails.remove(this.packageName);
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("configAppDetails", new Gson().toJson(TabsMainApp.appDetails));
        edit.putString("configApp", new Gson().toJson(TabsMainApp.appSettings));
        // commit writes synchronously before finish, and its boolean result is not checked.
        edit.commit();
        // Runs after the removal, so the list flag becomes false through isEnabled.
        refreshEnabledState();
        TabsMainApp.configDirty = true;
        finish();
    }

    /**
     * Returns false when either the map or the package's entry is missing; otherwise it returns
     * the stored Boolean, which saveRule writes as true.
     */
    public boolean isEnabled(String appPackage) {
        if (TabsMainApp.appSettings == null || TabsMainApp.appSettings.get(appPackage) == null) {
            return false;
        }
        return (Boolean) TabsMainApp.appSettings.get(appPackage);
    }

    public void saveRule() {
        // A map of mixed values: Boolean for switches, Integer for seek bars and mapped
        // spinners, and the delay text as an unparsed String.
        HashMap<String, Object> rule = new HashMap<>();
        // spinnerPositions is static and set to null in onDestroy, so it is rebuilt here if it was
        // cleared before saving.
        if (spinnerPositions == null) {
            initSpinnerPositions();
        }
        // Each view is found through the pager, which holds the views of both tab fragments; with
        // two pages and ViewPager's default offscreen limit of one, both pages stay attached. Keys
        // copy the view id names, so any code that reads a rule must use the same strings.
        rule.put("switchDetailMediaOnSpeaker", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailMediaOnSpeaker)).isChecked());
        rule.put("seekBarDetailMediaOnSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOnSpeaker)).getProgress());
        rule.put("switchDetailRingOnSpeaker", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailRingOnSpeaker)).isChecked());
        rule.put("seekBarDetailRingOnSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOnSpeaker)).getProgress());
        rule.put("switchDetailAlarmOnSpeaker", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailAlarmOnSpeaker)).isChecked());
        rule.put("seekBarDetailAlarmOnSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOnSpeaker)).getProgress());
        rule.put("switchDetailNotificationOnSpeaker", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailNotificationOnSpeaker)).isChecked());
        rule.put("seekBarDetailNotificationOnSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOnSpeaker)).getProgress());
        rule.put("switchDetailSystemOnSpeaker", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailSystemOnSpeaker)).isChecked());
        rule.put("seekBarDetailSystemOnSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOnSpeaker)).getProgress());
        rule.put("switchDetailTakeOnSpeakerSettingsOnHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).isChecked());
        rule.put("switchDetailMediaOnHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailMediaOnHeadset)).isChecked());
        rule.put("seekBarDetailMediaOnHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOnHeadset)).getProgress());
        rule.put("switchDetailRingOnHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailRingOnHeadset)).isChecked());
        rule.put("seekBarDetailRingOnHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOnHeadset)).getProgress());
        rule.put("switchDetailAlarmOnHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailAlarmOnHeadset)).isChecked());
        rule.put("seekBarDetailAlarmOnHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOnHeadset)).getProgress());
        rule.put("switchDetailNotificationOnHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailNotificationOnHeadset)).isChecked());
        rule.put("seekBarDetailNotificationOnHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOnHeadset)).getProgress());
        rule.put("switchDetailSystemOnHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailSystemOnHeadset)).isChecked());
        rule.put("seekBarDetailSystemOnHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOnHeadset)).getProgress());
        rule.put("switchDetailTakeOnSpeakerSettingsOnBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth)).isChecked());
        rule.put("switchDetailMediaOnBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailMediaOnBluetooth)).isChecked());
        rule.put("seekBarDetailMediaOnBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOnBluetooth)).getProgress());
        rule.put("switchDetailRingOnBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailRingOnBluetooth)).isChecked());
        rule.put("seekBarDetailRingOnBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOnBluetooth)).getProgress());
        rule.put("switchDetailAlarmOnBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailAlarmOnBluetooth)).isChecked());
        rule.put("seekBarDetailAlarmOnBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOnBluetooth)).getProgress());
        rule.put("switchDetailNotificationOnBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailNotificationOnBluetooth)).isChecked());
        rule.put("seekBarDetailNotificationOnBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOnBluetooth)).getProgress());
        rule.put("switchDetailSystemOnBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailSystemOnBluetooth)).isChecked());
        rule.put("seekBarDetailSystemOnBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOnBluetooth)).getProgress());
        // Stored as the typed text without parsing, so an empty field saves an empty string.
        rule.put("editDelayOn", ((EditText) this.viewPager.findViewById(R.id.editDelayOn)).getText().toString());
        // The off tab uses spinners where the on tab uses switches, and each raw selection is
        // translated through spinnerPositions. For example, the first item, position 0, is stored
        // as 2, while a position outside 0 to 2 gets null from the map.
        rule.put("spinnerDetailMediaOffSpeaker", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailMediaOffSpeaker)).getSelectedItemPosition()));
        rule.put("spinnerDetailRingOffSpeaker", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailRingOffSpeaker)).getSelectedItemPosition()));
        rule.put("spinnerDetailAlarmOffSpeaker", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailAlarmOffSpeaker)).getSelectedItemPosition()));
        rule.put("spinnerDetailNotificationOffSpeaker", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailNotificationOffSpeaker)).getSelectedItemPosition()));
        rule.put("spinnerDetailSystemOffSpeaker", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailSystemOffSpeaker)).getSelectedItemPosition()));
        rule.put("seekBarDetailMediaOffSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOffSpeaker)).getProgress());
        rule.put("seekBarDetailRingOffSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOffSpeaker)).getProgress());
        rule.put("seekBarDetailAlarmOffSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOffSpeaker)).getProgress());
        rule.put("seekBarDetailNotificationOffSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOffSpeaker)).getProgress());
        rule.put("seekBarDetailSystemOffSpeaker", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOffSpeaker)).getProgress());
        rule.put("switchDetailTakeOnSpeakerSettingsOffHeadset", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).isChecked());
        rule.put("spinnerDetailMediaOffHeadset", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailMediaOffHeadset)).getSelectedItemPosition()));
        rule.put("spinnerDetailRingOffHeadset", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailRingOffHeadset)).getSelectedItemPosition()));
        rule.put("spinnerDetailAlarmOffHeadset", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailAlarmOffHeadset)).getSelectedItemPosition()));
        rule.put("spinnerDetailNotificationOffHeadset", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailNotificationOffHeadset)).getSelectedItemPosition()));
        rule.put("spinnerDetailSystemOffHeadset", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailSystemOffHeadset)).getSelectedItemPosition()));
        rule.put("seekBarDetailMediaOffHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOffHeadset)).getProgress());
        rule.put("seekBarDetailRingOffHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOffHeadset)).getProgress());
        rule.put("seekBarDetailAlarmOffHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOffHeadset)).getProgress());
        rule.put("seekBarDetailNotificationOffHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOffHeadset)).getProgress());
        rule.put("seekBarDetailSystemOffHeadset", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOffHeadset)).getProgress());
        rule.put("switchDetailTakeOnSpeakerSettingsOffBluetooth", ((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth)).isChecked());
        rule.put("spinnerDetailMediaOffBluetooth", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailMediaOffBluetooth)).getSelectedItemPosition()));
        rule.put("spinnerDetailRingOffBluetooth", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailRingOffBluetooth)).getSelectedItemPosition()));
        rule.put("spinnerDetailAlarmOffBluetooth", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailAlarmOffBluetooth)).getSelectedItemPosition()));
        rule.put("spinnerDetailNotificationOffBluetooth", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailNotificationOffBluetooth)).getSelectedItemPosition()));
        rule.put("spinnerDetailSystemOffBluetooth", spinnerPositions.get(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailSystemOffBluetooth)).getSelectedItemPosition()));
        rule.put("seekBarDetailMediaOffBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOffBluetooth)).getProgress());
        rule.put("seekBarDetailRingOffBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOffBluetooth)).getProgress());
        rule.put("seekBarDetailAlarmOffBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOffBluetooth)).getProgress());
        rule.put("seekBarDetailNotificationOffBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOffBluetooth)).getProgress());
        rule.put("seekBarDetailSystemOffBluetooth", ((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOffBluetooth)).getProgress());
        rule.put("switchAdjustNotifications", ((SwitchCompat) this.viewPager.findViewById(R.id.switchAdjustNotifications)).isChecked());
        rule.put("editDelayOff", ((EditText) this.viewPager.findViewById(R.id.editDelayOff)).getText().toString());
        // The shared maps are created on the first save, so the puts below work even when nothing
        // was loaded.
        if (TabsMainApp.appDetails == null) {
            TabsMainApp.appDetails = new HashMap<>();
        }
        if (TabsMainApp.appSettings == null) {
            TabsMainApp.appSettings = new HashMap<>();
        }
        // The package's entry is replaced in both maps: appSettings marks it enabled, and
        // appDetails holds the new rule.
        TabsMainApp.appSettings.remove(this.packageName);
        TabsMainApp.appSettings.put(this.packageName, true);
        TabsMainApp.appDetails.remove(this.packageName);
        TabsMainApp.appDetails.put(this.packageName, rule);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Uses the same two preference keys as deleteRule: configAppDetails holds the package to
        // rule map, and configApp holds the package to enabled flag.
        edit.putString("configAppDetails", new Gson().toJson(TabsMainApp.appDetails));
        edit.putString("configApp", new Gson().toJson(TabsMainApp.appSettings));
        edit.commit();
        // Called after the maps change, so the list flag at listPosition reads true for this
        // package.
        refreshEnabledState();
        TabsMainApp.configDirty = true;
        finish();
    }

    /**
     * Writes the package's current enabled state, taken from isEnabled, into the shared list flags
     * at the position this activity was opened for.
     */
    public void refreshEnabledState() {
        TabsMainApp.checkedFlags.set(this.listPosition, isEnabled(this.packageName));
    }

    @Override
    public void onBackPressed() {
        exitWithConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_detail_tabs);
        Intent intent = getIntent();
        // The extras packageApp, nomApp and position identify the rule being edited; a missing
        // position becomes 0.
        this.packageName = intent.getStringExtra("packageApp");
        this.appName = intent.getStringExtra("nomApp");
        this.listPosition = intent.getIntExtra("position", 0);
        getSupportActionBar().setSubtitle(this.appName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        setupPager(this.viewPager);
        this.tabLayout = (TabLayout) findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // Cleared for each new activity, so a flag left from an earlier edit session does not
        // trigger the exit prompt.
        hasUnsavedChanges = false;
        initSpinnerPositions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the static map so it is not kept past this activity; saveRule rebuilds it if
        // needed.
        spinnerPositions = null;
        this.tabLayout = null;
        this.viewPager = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            exitWithConfirm();
            return true;
        } else if (itemId == R.id.action_settings) {
            return true;
        } else {
            // Save and delete act here and then still return the superclass result instead of
            // true.
            if (itemId == R.id.action_save) {
                saveRule();
                // The toast is raised after saveRule has already called finish.
                Toast.makeText(this, getString(R.string.DetailRuleSaved), Toast.LENGTH_SHORT).show();
            } else if (itemId == R.id.action_delete) {
                // Only opens the confirmation dialog; the deletion itself happens in the dialog's
                // positive button.
                showDeleteDialog();
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
