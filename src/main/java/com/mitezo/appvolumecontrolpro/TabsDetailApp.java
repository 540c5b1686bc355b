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

/**
 * Edits one app's rule, keyed by the package name from the intent, across an "on" tab and an "off"
 * tab. Saving or deleting updates the static maps in TabsMainApp, persists them and closes the
 * screen.
 */
public class TabsDetailApp extends AppCompatActivity {
    /**
     * Static, so it outlives this instance. onCreate resets it on every open.
     */
    public static boolean hasUnsavedChanges;
    /**
     * Maps a spinner position to its stored value. It is static and nulled in onDestroy, so
     * saveRule rebuilds it if it is missing.
     */
    public static HashMap<Integer, Integer> spinnerPositions;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    public String packageName;
    public String appName;
    public int listPosition;

    /**
     * fragments and titles are parallel lists. Only addFragment should add to them, so that index
     * i always pairs a page with its title.
     */
    class PageAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList();
        private final List<String> titles = new ArrayList();

        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return this.titles.get(i);
        }

        public void addFragment(Fragment fragment, String str) {
            this.fragments.add(fragment);
            this.titles.add(str);
        }
    }

    /**
     * A confirmation appears only when hasUnsavedChanges is set, and "no" keeps the screen open.
     * Both exit paths mark the config dirty and refresh the list flag before finishing, without
     * saving.
     */
    private void exitWithConfirm() {
        if (hasUnsavedChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.DetailSaveForgotTitle));
            builder.setMessage(getString(R.string.DetailSaveForgotText));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TabsMainApp.configDirty = true;
                    TabsDetailApp.this.refreshEnabledState();
                    TabsDetailApp.this.finish();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
            return;
        }
        TabsMainApp.configDirty = true;
        refreshEnabledState();
        finish();
    }

    /**
     * Reverses the spinner order: position 0 is stored as 2, 1 as 1, and 2 as 0.
     */
    private void initSpinnerPositions() {
        spinnerPositions = new HashMap<>();
        spinnerPositions.put(0, 2);
        spinnerPositions.put(1, 1);
        spinnerPositions.put(2, 0);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.DetailDeleteTitle));
        builder.setMessage(getString(R.string.DetailDeleteText));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // deleteRule already calls finish. The toast uses the activity as its context.
                TabsDetailApp.this.deleteRule();
                Toast.makeText(TabsDetailApp.this, TabsDetailApp.this.getString(R.string.DetailRuleDeleted), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * The order of the addFragment calls sets the tab order: the "on" page is first and the "off"
     * page second.
     */
    private void setupPager(ViewPager viewPager) {
        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());
        pageAdapter.addFragment(new AppDetailFragment(), getString(R.string.DetailTabOnTitle));
        pageAdapter.addFragment(new AppDetailOffFragment(), getString(R.string.DetailTabOffTitle));
        viewPager.setAdapter(pageAdapter);
    }

    /**
     * Removes the rule from both maps, writes both preference keys again with a synchronous
     * commit, then updates the list flag and configDirty before finishing.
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
        edit.commit();
        refreshEnabledState();
        TabsMainApp.configDirty = true;
        finish();
    }

    /**
     * Returns false when the map or the entry is absent. A stored value that is not a Boolean
     * throws ClassCastException.
     */
    public boolean isEnabled(String str) {
        if (TabsMainApp.appSettings == null || TabsMainApp.appSettings.get(str) == null) {
            return false;
        }
        return ((Boolean) TabsMainApp.appSettings.get(str)).booleanValue();
    }

    public void saveRule() {
        // A raw map of mixed values: Boolean for switches, Integer for seek bars and mapped
        // spinners, and the delay text as an unparsed String.
        HashMap hashMap = new HashMap();
        if (spinnerPositions == null) {
            initSpinnerPositions();
        }
        // Every view is looked up through the pager, so both tab pages must have their views
        // created. A view that is not found throws NullPointerException here.
        hashMap.put("switchDetailMediaOnSpeaker", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailMediaOnSpeaker)).isChecked()));
        hashMap.put("seekBarDetailMediaOnSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOnSpeaker)).getProgress()));
        hashMap.put("switchDetailRingOnSpeaker", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailRingOnSpeaker)).isChecked()));
        hashMap.put("seekBarDetailRingOnSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOnSpeaker)).getProgress()));
        hashMap.put("switchDetailAlarmOnSpeaker", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailAlarmOnSpeaker)).isChecked()));
        hashMap.put("seekBarDetailAlarmOnSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOnSpeaker)).getProgress()));
        hashMap.put("switchDetailNotificationOnSpeaker", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailNotificationOnSpeaker)).isChecked()));
        hashMap.put("seekBarDetailNotificationOnSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOnSpeaker)).getProgress()));
        hashMap.put("switchDetailSystemOnSpeaker", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailSystemOnSpeaker)).isChecked()));
        hashMap.put("seekBarDetailSystemOnSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOnSpeaker)).getProgress()));
        hashMap.put("switchDetailTakeOnSpeakerSettingsOnHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).isChecked()));
        hashMap.put("switchDetailMediaOnHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailMediaOnHeadset)).isChecked()));
        hashMap.put("seekBarDetailMediaOnHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOnHeadset)).getProgress()));
        hashMap.put("switchDetailRingOnHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailRingOnHeadset)).isChecked()));
        hashMap.put("seekBarDetailRingOnHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOnHeadset)).getProgress()));
        hashMap.put("switchDetailAlarmOnHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailAlarmOnHeadset)).isChecked()));
        hashMap.put("seekBarDetailAlarmOnHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOnHeadset)).getProgress()));
        hashMap.put("switchDetailNotificationOnHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailNotificationOnHeadset)).isChecked()));
        hashMap.put("seekBarDetailNotificationOnHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOnHeadset)).getProgress()));
        hashMap.put("switchDetailSystemOnHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailSystemOnHeadset)).isChecked()));
        hashMap.put("seekBarDetailSystemOnHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOnHeadset)).getProgress()));
        hashMap.put("switchDetailTakeOnSpeakerSettingsOnBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth)).isChecked()));
        hashMap.put("switchDetailMediaOnBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailMediaOnBluetooth)).isChecked()));
        hashMap.put("seekBarDetailMediaOnBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOnBluetooth)).getProgress()));
        hashMap.put("switchDetailRingOnBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailRingOnBluetooth)).isChecked()));
        hashMap.put("seekBarDetailRingOnBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOnBluetooth)).getProgress()));
        hashMap.put("switchDetailAlarmOnBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailAlarmOnBluetooth)).isChecked()));
        hashMap.put("seekBarDetailAlarmOnBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOnBluetooth)).getProgress()));
        hashMap.put("switchDetailNotificationOnBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailNotificationOnBluetooth)).isChecked()));
        hashMap.put("seekBarDetailNotificationOnBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOnBluetooth)).getProgress()));
        hashMap.put("switchDetailSystemOnBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailSystemOnBluetooth)).isChecked()));
        hashMap.put("seekBarDetailSystemOnBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOnBluetooth)).getProgress()));
        hashMap.put("editDelayOn", ((EditText) this.viewPager.findViewById(R.id.editDelayOn)).getText().toString());
        // The spinner index is translated through spinnerPositions. A position outside 0–2, such
        // as -1 when nothing is selected, stores null.
        hashMap.put("spinnerDetailMediaOffSpeaker", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailMediaOffSpeaker)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailRingOffSpeaker", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailRingOffSpeaker)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailAlarmOffSpeaker", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailAlarmOffSpeaker)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailNotificationOffSpeaker", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailNotificationOffSpeaker)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailSystemOffSpeaker", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailSystemOffSpeaker)).getSelectedItemPosition())));
        hashMap.put("seekBarDetailMediaOffSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOffSpeaker)).getProgress()));
        hashMap.put("seekBarDetailRingOffSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOffSpeaker)).getProgress()));
        hashMap.put("seekBarDetailAlarmOffSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOffSpeaker)).getProgress()));
        hashMap.put("seekBarDetailNotificationOffSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOffSpeaker)).getProgress()));
        hashMap.put("seekBarDetailSystemOffSpeaker", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOffSpeaker)).getProgress()));
        hashMap.put("switchDetailTakeOnSpeakerSettingsOffHeadset", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).isChecked()));
        hashMap.put("spinnerDetailMediaOffHeadset", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailMediaOffHeadset)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailRingOffHeadset", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailRingOffHeadset)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailAlarmOffHeadset", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailAlarmOffHeadset)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailNotificationOffHeadset", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailNotificationOffHeadset)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailSystemOffHeadset", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailSystemOffHeadset)).getSelectedItemPosition())));
        hashMap.put("seekBarDetailMediaOffHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOffHeadset)).getProgress()));
        hashMap.put("seekBarDetailRingOffHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOffHeadset)).getProgress()));
        hashMap.put("seekBarDetailAlarmOffHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOffHeadset)).getProgress()));
        hashMap.put("seekBarDetailNotificationOffHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOffHeadset)).getProgress()));
        hashMap.put("seekBarDetailSystemOffHeadset", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOffHeadset)).getProgress()));
        hashMap.put("switchDetailTakeOnSpeakerSettingsOffBluetooth", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth)).isChecked()));
        hashMap.put("spinnerDetailMediaOffBluetooth", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailMediaOffBluetooth)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailRingOffBluetooth", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailRingOffBluetooth)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailAlarmOffBluetooth", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailAlarmOffBluetooth)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailNotificationOffBluetooth", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailNotificationOffBluetooth)).getSelectedItemPosition())));
        hashMap.put("spinnerDetailSystemOffBluetooth", spinnerPositions.get(Integer.valueOf(((Spinner) this.viewPager.findViewById(R.id.spinnerDetailSystemOffBluetooth)).getSelectedItemPosition())));
        hashMap.put("seekBarDetailMediaOffBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailMediaOffBluetooth)).getProgress()));
        hashMap.put("seekBarDetailRingOffBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailRingOffBluetooth)).getProgress()));
        hashMap.put("seekBarDetailAlarmOffBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailAlarmOffBluetooth)).getProgress()));
        hashMap.put("seekBarDetailNotificationOffBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailNotificationOffBluetooth)).getProgress()));
        hashMap.put("seekBarDetailSystemOffBluetooth", Integer.valueOf(((SeekBar) this.viewPager.findViewById(R.id.seekBarDetailSystemOffBluetooth)).getProgress()));
        hashMap.put("switchAdjustNotifications", Boolean.valueOf(((SwitchCompat) this.viewPager.findViewById(R.id.switchAdjustNotifications)).isChecked()));
        hashMap.put("editDelayOff", ((EditText) this.viewPager.findViewById(R.id.editDelayOff)).getText().toString());
        // Either map may be absent when no rule has been stored yet, so it is created on demand.
        if (TabsMainApp.appDetails == null) {
            TabsMainApp.appDetails = new HashMap<>();
        }
        if (TabsMainApp.appSettings == null) {
            TabsMainApp.appSettings = new HashMap<>();
        }
        // Saving always marks the rule enabled. The entry is replaced whatever its previous value.
        TabsMainApp.appSettings.remove(this.packageName);
        TabsMainApp.appSettings.put(this.packageName, true);
        TabsMainApp.appDetails.remove(this.packageName);
        TabsMainApp.appDetails.put(this.packageName, hashMap);
        // Both maps are written in full, even though only one entry changed. commit is
        // synchronous, so the preferences are stored before finish.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("configAppDetails", new Gson().toJson(TabsMainApp.appDetails));
        edit.putString("configApp", new Gson().toJson(TabsMainApp.appSettings));
        edit.commit();
        refreshEnabledState();
        TabsMainApp.configDirty = true;
        finish();
    }

    public void refreshEnabledState() {
        // listPosition comes from the intent and defaults to 0 when the extra is missing.
        TabsMainApp.checkedFlags.set(this.listPosition, isEnabled(this.packageName));
    }

    @Override
    public void onBackPressed() {
        exitWithConfirm();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.app_detail_tabs);
        Intent intent = getIntent();
        this.packageName = intent.getStringExtra("packageApp");
        this.appName = intent.getStringExtra("nomApp");
        // The value is read and discarded.
        intent.getBooleanExtra("etatApp", false);
        this.listPosition = intent.getIntExtra("position", 0);
        getSupportActionBar().setSubtitle(this.appName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(this.viewPager);
        this.tabLayout = (TabLayout) findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // This is reset on each open because the static field keeps the previous screen's value.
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
        // Drops the static map and the view references when the activity is destroyed.
        spinnerPositions = null;
        this.tabLayout = null;
        this.viewPager = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            exitWithConfirm();
            return true;
        } else if (itemId == R.id.action_settings) {
            return true;
        } else {
            // Save and delete still fall through to super. saveRule has already called finish
            // before the toast is shown.
            if (itemId == R.id.action_save) {
                saveRule();
                Toast.makeText(this, getString(R.string.DetailRuleSaved), Toast.LENGTH_SHORT).show();
            } else if (itemId == R.id.action_delete) {
                showDeleteDialog();
            }
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
