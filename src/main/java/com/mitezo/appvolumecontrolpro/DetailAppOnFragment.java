/*
 * Shows and edits one app's stored volume settings, read from the default shared preferences and
 * the hosting activity's intent. On activity creation it wires four collapsible sections, takes
 * the package name from the intent, and then reads a JSON map of per-package settings into
 * MainApp.ConfigAppDetails. It sets each seekbar's maximum from AudioManager, copies the saved
 * values into the switches, seekbars and delay field, and works out which controls are enabled.
 * Only after that does it attach listeners, so later changes set TabsDetailApp.hasUnsavedChanges
 * and update the enabled states and percentage labels. Every view lookup goes through getView(),
 * so these methods need the inflated layout to exist.
 */
package com.mitezo.appvolumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * This fragment shows one app's volume settings for three outputs: speaker, headset and bluetooth.
 * Each output has a switch and a seekbar for the media, ring, alarm, notification and system
 * streams, and there is also a delay field. Any user change sets TabsDetailApp.hasUnsavedChanges.
 */
public class DetailAppOnFragment extends Fragment  {
    /**
     * Section containers cached once in onActivityCreated; each header click listener reads and
     * flips the visibility of one of them.
     */
    View SectionSpeaker;
    View SectionHeadset;
    View SectionBluetooth;
    View SectionSettings;
    /**
     * appName, packageName and etatApp come from the activity intent extras; packageName is the
     * key used to find this app's entry in MainApp.ConfigAppDetails.
     */
    String appName;
    String packageName;
    boolean etatApp;

   @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.app_detail_on, container, false);
    }



    /**
     * Runs after onCreateView has returned, so getView() is non-null for every lookup below and in
     * the helper methods it calls.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each section's current visibility is its only open or closed state; nothing else records
        // it.
        SectionSpeaker= getView().findViewById(R.id.SectionSpeaker);
        SectionHeadset= getView().findViewById(R.id.SectionHeadset);
        SectionBluetooth= getView().findViewById(R.id.SectionBluetooth);
        SectionSettings= getView().findViewById(R.id.SectionSettings);
        View HeaderSpeaker = getView().findViewById(R.id.HeaderSpeaker);

        // The toggle treats only GONE as closed. A section that is VISIBLE or INVISIBLE is hidden
        // with GONE and its icon becomes the down arrow; a GONE section is shown and gets the up
        // arrow.
        HeaderSpeaker.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v)
        {
            if (SectionSpeaker.getVisibility()==View.GONE){
                SectionSpeaker.setVisibility(View.VISIBLE);
                ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
            }else {
                SectionSpeaker.setVisibility(View.GONE);
                ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
            }
        }});

        // Same toggle as the speaker header, applied to the headset section and its status icon.
        View HeaderHeadset = getView().findViewById(R.id.HeaderHeadset);

        HeaderHeadset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (SectionHeadset.getVisibility()==View.GONE){
                    SectionHeadset.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                }else {
                    SectionHeadset.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }});

        // Same toggle, for the bluetooth section and its icon.
        View HeaderBluetooth = getView().findViewById(R.id.HeaderBluetooth);
        HeaderBluetooth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (SectionBluetooth.getVisibility()==View.GONE){
                    SectionBluetooth.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                }else {
                    SectionBluetooth.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }});

        // Same toggle, for the settings section, which holds the delay field.
        View HeaderSettings = getView().findViewById(R.id.HeaderSettings);
        HeaderSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (SectionSettings.getVisibility()==View.GONE){
                    SectionSettings.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                }else {
                    SectionSettings.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }});

        // Intent of the hosting activity. A missing string extra leaves the field null, and a
        // missing etatApp extra gives false.
        Intent i = getActivity().getIntent();
        packageName = i.getStringExtra("packageApp");
        appName = i.getStringExtra("nomApp");
        etatApp = i.getBooleanExtra("etatApp",false);
        // Settings are restored before any listener is attached, so the setChecked, setProgress
        // and setText calls made while restoring do not set TabsDetailApp.hasUnsavedChanges. Attaching
        // the listeners first would mark the screen as modified as soon as it opens.
        ReadAppDetails();
        // Speaker per-stream switches: toggling one enables or disables its seekbar and marks the
        // screen as changed.
        InitializeSwitchVolume(R.id.switchDetailMediaOnSpeaker,R.id.seekBarDetailMediaOnSpeaker);
        InitializeSwitchVolume(R.id.switchDetailRingOnSpeaker,R.id.seekBarDetailRingOnSpeaker);
        InitializeSwitchVolume(R.id.switchDetailAlarmOnSpeaker,R.id.seekBarDetailAlarmOnSpeaker);
        InitializeSwitchVolume(R.id.switchDetailNotificationOnSpeaker,R.id.seekBarDetailNotificationOnSpeaker);
        InitializeSwitchVolume(R.id.switchDetailSystemOnSpeaker,R.id.seekBarDetailSystemOnSpeaker);
        // Speaker seekbars: moving one rewrites its percentage label.
        InitializeSeekbarVolume(R.id.seekBarDetailMediaOnSpeaker,R.id.TxtDetailMediaOnSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOnSpeaker,R.id.TxtDetailRingOnSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOnSpeaker,R.id.TxtDetailAlarmOnSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOnSpeaker,R.id.TxtDetailNotificationOnSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOnSpeaker,R.id.TxtDetailSystemOnSpeaker);
        // The headset follow switch listener re-runs the whole headset enabled-state pass on every
        // toggle.
        InitializeSwitchOnHeadset();
        // Headset per-stream switches get the same switch-to-seekbar link as the speaker ones.
        InitializeSwitchVolume(R.id.switchDetailMediaOnHeadset,R.id.seekBarDetailMediaOnHeadset);
        InitializeSwitchVolume(R.id.switchDetailRingOnHeadset,R.id.seekBarDetailRingOnHeadset);
        InitializeSwitchVolume(R.id.switchDetailAlarmOnHeadset,R.id.seekBarDetailAlarmOnHeadset);
        InitializeSwitchVolume(R.id.switchDetailNotificationOnHeadset,R.id.seekBarDetailNotificationOnHeadset);
        InitializeSwitchVolume(R.id.switchDetailSystemOnHeadset,R.id.seekBarDetailSystemOnHeadset);
        // Headset percentage labels.
        InitializeSeekbarVolume(R.id.seekBarDetailMediaOnHeadset,R.id.TxtDetailMediaOnHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOnHeadset,R.id.TxtDetailRingOnHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOnHeadset,R.id.TxtDetailAlarmOnHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOnHeadset,R.id.TxtDetailNotificationOnHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOnHeadset,R.id.TxtDetailSystemOnHeadset);
        // Bluetooth follow switch listener, matching the headset one.
        InitializeSwitchOnBluetooth();
        // Bluetooth per-stream switch and seekbar links.
        InitializeSwitchVolume(R.id.switchDetailMediaOnBluetooth,R.id.seekBarDetailMediaOnBluetooth);
        InitializeSwitchVolume(R.id.switchDetailRingOnBluetooth,R.id.seekBarDetailRingOnBluetooth);
        InitializeSwitchVolume(R.id.switchDetailAlarmOnBluetooth,R.id.seekBarDetailAlarmOnBluetooth);
        InitializeSwitchVolume(R.id.switchDetailNotificationOnBluetooth,R.id.seekBarDetailNotificationOnBluetooth);
        InitializeSwitchVolume(R.id.switchDetailSystemOnBluetooth,R.id.seekBarDetailSystemOnBluetooth);
        // Bluetooth percentage labels.
        InitializeSeekbarVolume(R.id.seekBarDetailMediaOnBluetooth,R.id.TxtDetailMediaOnBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOnBluetooth,R.id.TxtDetailRingOnBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOnBluetooth,R.id.TxtDetailAlarmOnBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOnBluetooth,R.id.TxtDetailNotificationOnBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOnBluetooth,R.id.TxtDetailSystemOnBluetooth);
        // Any edit to the delay field marks the screen as changed.
        InitializeEditText(R.id.editDelayOn);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true only when a stored map exists and holds an entry for packageName. In every case
     * it finishes by recomputing which controls are enabled, because no listener is attached yet
     * to do that while the values are set.
     */
    public boolean ReadAppDetails () {
        boolean ReadSuccess = false;
        SharedPreferences preferenceSettings;
        // Settings come from the app's default SharedPreferences under the single key
        // configAppDetails, one JSON object covering all packages.
        preferenceSettings= PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String json = preferenceSettings.getString("configAppDetails", "");
        // The TypeToken keeps the nested generic type through erasure. With Object values, Gson
        // returns JSON numbers as Double, booleans as Boolean and strings as String, which is why
        // the restore helpers cast to those types.
        Type typeOfMap = new TypeToken<HashMap<String,HashMap<String,Object>>>(){}.getType();
        // The shared static map is replaced on every call, so any value it held before is
        // overwritten by what is stored now.
        MainApp.ConfigAppDetails =gson.fromJson(json,typeOfMap);
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Maximums are set before any saved progress is restored. SeekBar clamps setProgress to
        // its current max, and the percentage is computed against getMax(), so both depend on this
        // order. Example: a stream maximum of 7 and a saved 3 give 3/7*100 = 42.85, shown as 42%.
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOnSpeaker,AudioManager.STREAM_MUSIC,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOnSpeaker,AudioManager.STREAM_RING,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOnSpeaker,AudioManager.STREAM_ALARM,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOnSpeaker,AudioManager.STREAM_NOTIFICATION,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOnSpeaker,AudioManager.STREAM_SYSTEM,audioManager);
        // The headset seekbars use the same stream maximums as the speaker ones; only the stored
        // keys differ.
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOnHeadset,AudioManager.STREAM_MUSIC,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOnHeadset,AudioManager.STREAM_RING,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOnHeadset,AudioManager.STREAM_ALARM,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOnHeadset,AudioManager.STREAM_NOTIFICATION,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOnHeadset,AudioManager.STREAM_SYSTEM,audioManager);
        // Bluetooth seekbars, same stream maximums again.
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOnBluetooth,AudioManager.STREAM_MUSIC,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOnBluetooth,AudioManager.STREAM_RING,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOnBluetooth,AudioManager.STREAM_ALARM,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOnBluetooth,AudioManager.STREAM_NOTIFICATION,audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOnBluetooth,AudioManager.STREAM_SYSTEM,audioManager);
        // A null map, meaning nothing was parsed, skips the whole restore and falls through to the
        // defaults below.
        if (MainApp.ConfigAppDetails!=null) {
            // Keys in the package entry match the view id names. Each helper swallows its own
            // failure, so one missing or mistyped key leaves only that control at its layout
            // default.
            HashMap<String, Object> ConfigPackageDetails = MainApp.ConfigAppDetails.get(packageName);
            if (ConfigPackageDetails != null) {
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOnSpeaker", R.id.switchDetailMediaOnSpeaker);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOnSpeaker", R.id.switchDetailRingOnSpeaker);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOnSpeaker", R.id.switchDetailAlarmOnSpeaker);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOnSpeaker", R.id.switchDetailNotificationOnSpeaker);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOnSpeaker", R.id.switchDetailSystemOnSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOnSpeaker", R.id.seekBarDetailMediaOnSpeaker, R.id.TxtDetailMediaOnSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOnSpeaker", R.id.seekBarDetailRingOnSpeaker, R.id.TxtDetailRingOnSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOnSpeaker", R.id.seekBarDetailAlarmOnSpeaker, R.id.TxtDetailAlarmOnSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOnSpeaker", R.id.seekBarDetailNotificationOnSpeaker, R.id.TxtDetailNotificationOnSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOnSpeaker", R.id.seekBarDetailSystemOnSpeaker, R.id.TxtDetailSystemOnSpeaker);
                // The headset follow switch is restored with the headset values; whether those
                // controls end up enabled is decided only at the end of this method.
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailTakeOnSpeakerSettingsOnHeadset", R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOnHeadset", R.id.switchDetailMediaOnHeadset);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOnHeadset", R.id.switchDetailRingOnHeadset);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOnHeadset", R.id.switchDetailAlarmOnHeadset);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOnHeadset", R.id.switchDetailNotificationOnHeadset);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOnHeadset", R.id.switchDetailSystemOnHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOnHeadset", R.id.seekBarDetailMediaOnHeadset, R.id.TxtDetailMediaOnHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOnHeadset", R.id.seekBarDetailRingOnHeadset, R.id.TxtDetailRingOnHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOnHeadset", R.id.seekBarDetailAlarmOnHeadset, R.id.TxtDetailAlarmOnHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOnHeadset", R.id.seekBarDetailNotificationOnHeadset, R.id.TxtDetailNotificationOnHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOnHeadset", R.id.seekBarDetailSystemOnHeadset, R.id.TxtDetailSystemOnHeadset);
                // Bluetooth follow switch, restored the same way.
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailTakeOnSpeakerSettingsOnBluetooth", R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOnBluetooth", R.id.switchDetailMediaOnBluetooth);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOnBluetooth", R.id.switchDetailRingOnBluetooth);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOnBluetooth", R.id.switchDetailAlarmOnBluetooth);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOnBluetooth", R.id.switchDetailNotificationOnBluetooth);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOnBluetooth", R.id.switchDetailSystemOnBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOnBluetooth", R.id.seekBarDetailMediaOnBluetooth, R.id.TxtDetailMediaOnBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOnBluetooth", R.id.seekBarDetailRingOnBluetooth, R.id.TxtDetailRingOnBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOnBluetooth", R.id.seekBarDetailAlarmOnBluetooth, R.id.TxtDetailAlarmOnBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOnBluetooth", R.id.seekBarDetailNotificationOnBluetooth, R.id.TxtDetailNotificationOnBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOnBluetooth", R.id.seekBarDetailSystemOnBluetooth, R.id.TxtDetailSystemOnBluetooth);
                // The delay is stored and restored as text, not as a number.
                RestoreEditTextValue(ConfigPackageDetails, "editDelayOn", R.id.editDelayOn);
                // Set even if individual keys failed to restore, because the helpers report
                // nothing back.
                ReadSuccess = true;
            }
        }
        // With no stored entry for this package, headset and bluetooth both default to following
        // the speaker settings. Every other control keeps its layout value.
        if (ReadSuccess==false) {
            RestoreSwitchValueTrue((R.id.switchDetailTakeOnSpeakerSettingsOnHeadset));
            RestoreSwitchValueTrue((R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth));
        }
        // Per-stream seekbar states are computed first. The two follow passes after them then
        // disable the headset and bluetooth controls where a follow switch is on, so they must run
        // last.
        RestoreSeekbarEnabledOnSpeaker();
        RestoreSeekbarEnabledOnHeadset();
        RestoreSeekbarEnabledOnBluetooth();
        RestoreOnHeadsetEnabled();
        RestoreOnBluetoothEnabled();
        return ReadSuccess;
    }

    /**
     * Each speaker seekbar is enabled exactly when its stream switch is checked.
     */
    public void RestoreSeekbarEnabledOnSpeaker() {
        RestoreSeekbarEnabled(R.id.switchDetailMediaOnSpeaker, R.id.seekBarDetailMediaOnSpeaker);
        RestoreSeekbarEnabled(R.id.switchDetailRingOnSpeaker, R.id.seekBarDetailRingOnSpeaker);
        RestoreSeekbarEnabled(R.id.switchDetailAlarmOnSpeaker, R.id.seekBarDetailAlarmOnSpeaker);
        RestoreSeekbarEnabled(R.id.switchDetailNotificationOnSpeaker, R.id.seekBarDetailNotificationOnSpeaker);
        RestoreSeekbarEnabled(R.id.switchDetailSystemOnSpeaker, R.id.seekBarDetailSystemOnSpeaker);
    }

    /**
     * Same rule for the headset streams. RestoreOnHeadsetEnabled calls it only while the follow
     * switch is off.
     */
    public void RestoreSeekbarEnabledOnHeadset() {
        RestoreSeekbarEnabled(R.id.switchDetailMediaOnHeadset, R.id.seekBarDetailMediaOnHeadset);
        RestoreSeekbarEnabled(R.id.switchDetailRingOnHeadset, R.id.seekBarDetailRingOnHeadset);
        RestoreSeekbarEnabled(R.id.switchDetailAlarmOnHeadset, R.id.seekBarDetailAlarmOnHeadset);
        RestoreSeekbarEnabled(R.id.switchDetailNotificationOnHeadset, R.id.seekBarDetailNotificationOnHeadset);
        RestoreSeekbarEnabled(R.id.switchDetailSystemOnHeadset, R.id.seekBarDetailSystemOnHeadset);
    }

    /**
     * Same rule for the bluetooth streams, called from RestoreOnBluetoothEnabled under the same
     * condition.
     */
    public void RestoreSeekbarEnabledOnBluetooth() {
        RestoreSeekbarEnabled(R.id.switchDetailMediaOnBluetooth, R.id.seekBarDetailMediaOnBluetooth);
        RestoreSeekbarEnabled(R.id.switchDetailRingOnBluetooth, R.id.seekBarDetailRingOnBluetooth);
        RestoreSeekbarEnabled(R.id.switchDetailAlarmOnBluetooth, R.id.seekBarDetailAlarmOnBluetooth);
        RestoreSeekbarEnabled(R.id.switchDetailNotificationOnBluetooth, R.id.seekBarDetailNotificationOnBluetooth);
        RestoreSeekbarEnabled(R.id.switchDetailSystemOnBluetooth, R.id.seekBarDetailSystemOnBluetooth);
    }

    /**
     * Sets the seekbar range to 0 through the stream's maximum volume index from AudioManager.
     * Unlike the other helpers it has no try block, so a missing view throws out of
     * ReadAppDetails.
     */
    public void RestoreSeekbarMaxValue(int SeekbarId, int StreamType, AudioManager audiomanager) {
        SeekBar TheSeekbar= (SeekBar) getView().findViewById(SeekbarId);
        TheSeekbar.setMax(audiomanager.getStreamMaxVolume(StreamType));
    }

    /**
     * Restores one saved volume index and its label. A missing key makes Config.get return null,
     * and intValue then throws; a non-number value fails the Double cast. Both are caught, and the
     * seekbar and label keep their previous state.
     */
    public void RestoreSeekbarValue(HashMap<String,Object> Config,String ConfigParam,int SeekbarId,int TxtId) {
        try {
            SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);
            // The stored Double is truncated toward zero, so 9.0 gives 9 and 9.7 would also give
            // 9.
            int progresValue = ((Double) Config.get(ConfigParam)).intValue();
            int progresPercent = (int) (((double) progresValue / TheSeekbar.getMax()) * 100);
            // No listener is attached yet, so this does not fire onProgressChanged; the label is
            // therefore written by hand on the next line.
            TheSeekbar.setProgress(progresValue);
            ((TextView) getView().findViewById(TxtId)).setText(progresPercent + "%");
        }catch (Throwable exception){
        }
    }

    /**
     * Enables the seekbar exactly when the switch is checked. Failures, such as a view that is not
     * of the cast type, are swallowed.
     */
    public void RestoreSeekbarEnabled(int SwitchId,int SeekbarId) {
        try {
            SwitchCompat TheSwitch = ((SwitchCompat) getView().findViewById(SwitchId));
            SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);
            TheSeekbar.setEnabled(TheSwitch.isChecked());
        }catch (Throwable exception){
        }
    }

    // When the headset follows the speaker settings, its own controls are disabled
    public void RestoreOnHeadsetEnabled () {
        // The follow switch's state drives everything. Off: each headset stream switch is enabled
        // and each seekbar follows its own switch. On: every headset stream switch and seekbar is
        // disabled, whatever its checked state.
        try {
            SwitchCompat TheSwitch = ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset));
            ((SwitchCompat) getView().findViewById(R.id.switchDetailMediaOnHeadset)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailRingOnHeadset)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailAlarmOnHeadset)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailNotificationOnHeadset)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailSystemOnHeadset)).setEnabled(!TheSwitch.isChecked());
            // Calls back into the per-stream rule instead of enabling all seekbars, so a seekbar
            // whose switch is unchecked stays disabled after following is turned off.
            if (!TheSwitch.isChecked()) RestoreSeekbarEnabledOnHeadset();
            else {
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOnHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOnHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOnHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOnHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOnHeadset)).setEnabled(!TheSwitch.isChecked());
            }
        }catch (Throwable exception){
        }
    }

    // When bluetooth follows the speaker settings, its own controls are disabled
    public   void RestoreOnBluetoothEnabled () {
        // Bluetooth version of the headset logic: its follow switch disables all bluetooth stream
        // controls when checked.
        try {
            SwitchCompat TheSwitch = ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth));
            ((SwitchCompat) getView().findViewById(R.id.switchDetailMediaOnBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailRingOnBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailAlarmOnBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailNotificationOnBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailSystemOnBluetooth)).setEnabled(!TheSwitch.isChecked());
            // Same choice as for the headset: with following off, each seekbar takes its own
            // switch's state.
            if (!TheSwitch.isChecked()) RestoreSeekbarEnabledOnBluetooth();
            else {
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOnBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOnBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOnBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOnBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOnBluetooth)).setEnabled(!TheSwitch.isChecked());
            }
        }catch (Throwable exception){
        }
    }

    /**
     * The cast from Object unboxes a Gson Boolean. A missing key unboxes null and throws
     * NullPointerException, and a non-boolean value throws ClassCastException; either is caught
     * and the switch keeps its current state.
     */
    public void RestoreSwitchValue(HashMap<String,Object> Config,String ConfigParam,int SwitchId) {
        try {
            SwitchCompat TheSwitch = ((SwitchCompat) getView().findViewById(SwitchId));
            TheSwitch.setChecked((boolean) Config.get(ConfigParam));
        }catch (Throwable exception){
        }
    }

    /**
     * Used only for the no-saved-entry default. Because it runs before the listeners exist, it
     * does not mark the screen as changed.
     */
    public void RestoreSwitchValueTrue(int SwitchId) {
        try {
            ((SwitchCompat) getView().findViewById(SwitchId)).setChecked(true);
        } catch (Throwable exception) {
        }
    }
    /**
     * Restores the delay text. A stored value that is not a string fails the cast, is caught, and
     * the field keeps its layout text.
     */
    public void RestoreEditTextValue(HashMap<String,Object> Config,String ConfigParam,int EditTextId) {
        try {
            EditText TheEditText = (EditText) getView().findViewById(EditTextId);
            TheEditText.setText((String) Config.get(ConfigParam));
        } catch (Throwable exception) {
        }
    }

    /**
     * Links one stream switch to its seekbar. While a follow switch is on, the stream switch
     * itself is disabled, so the user cannot fire this listener for that output.
     */
    public void InitializeSwitchVolume(int idSwitch, final int idSeekbar ){
        SwitchCompat TheSwitch= ((SwitchCompat) getView().findViewById(idSwitch));
        TheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The seekbar is looked up again on each toggle rather than held by the listener,
                // so the current view is always used.
                SeekBar theseekbar=(SeekBar) getView().findViewById(idSeekbar);
                theseekbar.setEnabled(isChecked);
                // Set for any checked change after attachment, including one made from code.
                TabsDetailApp.hasUnsavedChanges=true;
            }
        });
    }

    /**
     * Recomputes the headset enabled states from the new follow value, then marks the screen as
     * changed.
     */
    public void InitializeSwitchOnHeadset(){
        SwitchCompat TheSwitch= ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset));
        TheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // RestoreOnHeadsetEnabled reads the switch's checked state itself, so the
                // isChecked argument is not needed here.
                RestoreOnHeadsetEnabled();
                TabsDetailApp.hasUnsavedChanges=true;
            }
        });
    }

    /**
     * Bluetooth counterpart: recomputes the bluetooth enabled states and marks the screen as
     * changed.
     */
    public void InitializeSwitchOnBluetooth(){
        SwitchCompat TheSwitch= ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth));
        TheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RestoreOnBluetoothEnabled();
                TabsDetailApp.hasUnsavedChanges=true;
            }
        });
    }

    /**
     * Keeps the percentage label in step with the seekbar. The idTxt label is looked up again on
     * each change.
     */
    public void InitializeSeekbarVolume(int idSeekbar, final int idTxt ){
        SeekBar TheSeekbar= (SeekBar) getView().findViewById(idSeekbar);
        TheSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last percentage this listener computed, kept per seekbar because each call
            // creates its own anonymous listener.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Same truncating formula as the restore step: progress 9 on a max of 15 shows
                // "60%". With a max of 0 the division is 0/0.0, which is NaN, and the int cast
                // turns it into 0. Every change, including one made from code, sets
                // hasUnsavedChanges, whatever fromUser says.
                progress = (int) (((double) progresValue / seekBar.getMax()) * 100);
                TabsDetailApp.hasUnsavedChanges=true;
                ((TextView)getView().findViewById(idTxt)).setText(progress+"%");
            }

            // Touch start and stop need no handling; all work happens in onProgressChanged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
}

    /**
     * Only afterTextChanged does anything. It fires once per edit, including clearing the field,
     * and also for text set from code once the watcher is attached.
     */
    public void InitializeEditText(int idEditText){
        EditText TheEditText = (EditText) getView().findViewById(idEditText);
        TheEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit counts as a change, even one that restores the previous text.
                TabsDetailApp.hasUnsavedChanges=true;
            }

            // Left empty; the dirty flag is set only after an edit has been applied.
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}
