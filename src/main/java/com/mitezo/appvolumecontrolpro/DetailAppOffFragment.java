/*
 * Shows and edits one app's "off" volume settings, held in the shared MainApp.ConfigAppDetails map
 * under the package name taken from the hosting activity's intent. onActivityCreated wires four
 * collapsible sections and calls ReadAppDetails, which sets every seekbar's maximum from the
 * device stream and restores the saved spinner, seekbar, switch and delay values. Only after that
 * are the change listeners attached, so the restore itself does not mark edits. Each spinner
 * enables its seekbar only at position 1, and in the headset and Bluetooth sections a checked
 * switch also disables that section's spinners and seekbars. The class reads settings but never
 * stores them; later edits only set TabsDetailApp.hasUnsavedChanges.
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Detail screen for one app's "off" volume settings, with speaker, headset, Bluetooth and settings
 * sections. Every edit sets the shared TabsDetailApp.hasUnsavedChanges flag; this class only ever sets it
 * to true, never clears it.
 */
public class DetailAppOffFragment extends Fragment {

    /**
     * Collapsible containers, one per header. Header clicks switch them between GONE and VISIBLE.
     */
    View SectionSpeaker;
    View SectionHeadset;
    View SectionBluetooth;
    View SectionSettings;

    /**
     * Taken from the "packageApp" intent extra and used as the key into MainApp.ConfigAppDetails.
     * It is null when the extra is absent.
     */
    String packageName;
    /**
     * Read from the "etatApp" intent extra, defaulting to false when the extra is absent.
     */
    boolean etatApp;

    // Spinner selection events fired while the sections are being set up are not counted as user changes
    int CountSpinnerSelectionFired = 0;
    /**
     * Starts at five, one per speaker spinner. Opening the headset or Bluetooth section for the
     * first time adds five more. This absorbs the selection callbacks those spinners deliver when
     * first laid out, so only later selections count as edits. Example: after both sections are
     * opened the threshold is 15, and the 16th callback is the first to set hasUnsavedChanges.
     */
    int MaxCountSpinnerSelectionFired = 5;

    /**
     * These flags make each section raise MaxCountSpinnerSelectionFired at most once per fragment
     * instance.
     */
    boolean SectionHeadsetOpened = false;
    boolean SectionBluetoothOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.app_detail_off, container, false);
    }

    /**
     * The steps run in a fixed order: look up views, restore saved values, then attach listeners.
     * The seekbar, switch and text listeners do not exist yet while ReadAppDetails sets the
     * restored values, so none of them fires for the restore. Only the spinner callbacks, which
     * Android delivers later when the spinners are laid out, need the selection counter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        SectionSpeaker = getView().findViewById(R.id.SectionSpeaker);
        SectionHeadset = getView().findViewById(R.id.SectionHeadset);
        SectionBluetooth = getView().findViewById(R.id.SectionBluetooth);
        SectionSettings = getView().findViewById(R.id.SectionSettings);

        View HeaderSpeaker = getView().findViewById(R.id.HeaderSpeaker);
        HeaderSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any visibility other than GONE, including INVISIBLE, is treated as open, so a
                // click hides the section and shows the down arrow.
                if (SectionSpeaker.getVisibility() == View.GONE) {
                    SectionSpeaker.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    SectionSpeaker.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        View HeaderHeadset = getView().findViewById(R.id.HeaderHeadset);
        HeaderHeadset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SectionHeadset.getVisibility() == View.GONE) {
                    // Because of the flag, closing and reopening the section adds nothing more to
                    // the threshold.
                    if (SectionHeadsetOpened == false) {
                        SectionHeadsetOpened = true;
                        MaxCountSpinnerSelectionFired += 5;
                    }
                    SectionHeadset.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    SectionHeadset.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        View HeaderBluetooth = getView().findViewById(R.id.HeaderBluetooth);
        HeaderBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SectionBluetooth.getVisibility() == View.GONE) {

                    // Applies the same one-time increase as the headset header.
                    if (SectionBluetoothOpened == false) {
                        SectionBluetoothOpened = true;
                        MaxCountSpinnerSelectionFired += 5;
                    }
                    SectionBluetooth.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    SectionBluetooth.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        // Toggles the same way as the speaker header and leaves the spinner threshold unchanged.
        View HeaderSettings = getView().findViewById(R.id.HeaderSettings);
        HeaderSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SectionSettings.getVisibility() == View.GONE) {
                    SectionSettings.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    SectionSettings.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        // The values come from the activity's intent, not from fragment arguments, so every
        // fragment of that activity sees the same package.
        Intent i = getActivity().getIntent();
        packageName = i.getStringExtra("packageApp");
        etatApp = i.getBooleanExtra("etatApp", false);

        // Must run before the Initialize calls below. Otherwise setting restored progress and
        // switch states would fire listeners and flag changes the user never made.
        ReadAppDetails();

        // Speaker rows have no switch. Their seekbar is enabled only while the spinner sits at
        // position 1.
        InitializeSpinnerVolume(R.id.spinnerDetailMediaOffSpeaker, R.id.seekBarDetailMediaOffSpeaker);
        InitializeSpinnerVolume(R.id.spinnerDetailRingOffSpeaker, R.id.seekBarDetailRingOffSpeaker);
        InitializeSpinnerVolume(R.id.spinnerDetailAlarmOffSpeaker, R.id.seekBarDetailAlarmOffSpeaker);
        InitializeSpinnerVolume(R.id.spinnerDetailNotificationOffSpeaker, R.id.seekBarDetailNotificationOffSpeaker);
        InitializeSpinnerVolume(R.id.spinnerDetailSystemOffSpeaker, R.id.seekBarDetailSystemOffSpeaker);

        // These keep the percent label beside each seekbar in step with later progress changes.
        InitializeSeekbarVolume(R.id.seekBarDetailMediaOffSpeaker, R.id.TxtDetailMediaOffSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOffSpeaker, R.id.TxtDetailRingOffSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOffSpeaker, R.id.TxtDetailAlarmOffSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOffSpeaker, R.id.TxtDetailNotificationOffSpeaker);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOffSpeaker, R.id.TxtDetailSystemOffSpeaker);

        // This is attached after the switch was restored, so the restore neither runs
        // RestoreOnHeadsetEnabled nor marks a change.
        InitializeSwitchOnHeadset();

        // All five headset rows read the same switch, so a checked switch disables every one of
        // them when its callback runs.
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailMediaOffHeadset, R.id.seekBarDetailMediaOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailRingOffHeadset, R.id.seekBarDetailRingOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailAlarmOffHeadset, R.id.seekBarDetailAlarmOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailNotificationOffHeadset, R.id.seekBarDetailNotificationOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailSystemOffHeadset, R.id.seekBarDetailSystemOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

        InitializeSeekbarVolume(R.id.seekBarDetailMediaOffHeadset, R.id.TxtDetailMediaOffHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOffHeadset, R.id.TxtDetailRingOffHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOffHeadset, R.id.TxtDetailAlarmOffHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOffHeadset, R.id.TxtDetailNotificationOffHeadset);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOffHeadset, R.id.TxtDetailSystemOffHeadset);

        // Same arrangement as the headset section, using the Bluetooth switch.
        InitializeSwitchOnBluetooth();

        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailMediaOffBluetooth, R.id.seekBarDetailMediaOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailRingOffBluetooth, R.id.seekBarDetailRingOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailAlarmOffBluetooth, R.id.seekBarDetailAlarmOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailNotificationOffBluetooth, R.id.seekBarDetailNotificationOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        InitializeSpinnerVolumeWithSwitch(R.id.spinnerDetailSystemOffBluetooth, R.id.seekBarDetailSystemOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

        InitializeSeekbarVolume(R.id.seekBarDetailMediaOffBluetooth, R.id.TxtDetailMediaOffBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOffBluetooth, R.id.TxtDetailRingOffBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOffBluetooth, R.id.TxtDetailAlarmOffBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOffBluetooth, R.id.TxtDetailNotificationOffBluetooth);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOffBluetooth, R.id.TxtDetailSystemOffBluetooth);

        // Watches the delay field, which ReadAppDetails has already filled.
        InitializeEditText(R.id.editDelayOff);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true only when the config map exists and holds an entry for packageName. The result
     * stays true even if single values were missing, because each Restore helper swallows its own
     * failure. Seekbar maximums are set whether or not any saved entry exists.
     */
    public boolean ReadAppDetails() {

        boolean ReadSuccess = false;

        // The map is loaded from preferences only while it is still null; a map already loaded
        // is kept. With no stored string, Gson gets an empty string and returns null, leaving the
        // map null and skipping the restore below. Gson turns every JSON number in the inner maps
        // into a Double and every boolean into a Boolean, which the Restore helpers rely on.
        if (MainApp.ConfigAppDetails == null) {

            SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            MainApp.ConfigAppDetails = new Gson().fromJson(preferenceSettings.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>() {
            }.getType());
        }

        // The stream maximums come from the device, so a seekbar's range matches the volume steps
        // of its stream rather than a fixed 100.
        AudioManager audiomanager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The maximums must be set before RestoreSeekbarValue, which divides by getMax. For
        // example, with a stream maximum of 15 and a stored value of 7, the label reads 7 / 15 ×
        // 100 = 46.67, truncated to 46%.
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOffSpeaker, AudioManager.STREAM_MUSIC, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOffSpeaker, AudioManager.STREAM_RING, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOffSpeaker, AudioManager.STREAM_ALARM, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOffSpeaker, AudioManager.STREAM_NOTIFICATION, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOffSpeaker, AudioManager.STREAM_SYSTEM, audiomanager);

        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOffHeadset, AudioManager.STREAM_MUSIC, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOffHeadset, AudioManager.STREAM_RING, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOffHeadset, AudioManager.STREAM_ALARM, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOffHeadset, AudioManager.STREAM_NOTIFICATION, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOffHeadset, AudioManager.STREAM_SYSTEM, audiomanager);

        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOffBluetooth, AudioManager.STREAM_MUSIC, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOffBluetooth, AudioManager.STREAM_RING, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOffBluetooth, AudioManager.STREAM_ALARM, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOffBluetooth, AudioManager.STREAM_NOTIFICATION, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOffBluetooth, AudioManager.STREAM_SYSTEM, audiomanager);

        // The map can still be null here, and packageName can be null or absent from it. Both
        // cases leave ReadSuccess false.
        if (MainApp.ConfigAppDetails != null) {

            HashMap<String, Object> ConfigPackageDetails = MainApp.ConfigAppDetails.get(packageName);

            if (ConfigPackageDetails != null) {
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailMediaOffSpeaker", R.id.spinnerDetailMediaOffSpeaker);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailRingOffSpeaker", R.id.spinnerDetailRingOffSpeaker);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailAlarmOffSpeaker", R.id.spinnerDetailAlarmOffSpeaker);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailNotificationOffSpeaker", R.id.spinnerDetailNotificationOffSpeaker);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailSystemOffSpeaker", R.id.spinnerDetailSystemOffSpeaker);

                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOffSpeaker", R.id.seekBarDetailMediaOffSpeaker, R.id.TxtDetailMediaOffSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOffSpeaker", R.id.seekBarDetailRingOffSpeaker, R.id.TxtDetailRingOffSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOffSpeaker", R.id.seekBarDetailAlarmOffSpeaker, R.id.TxtDetailAlarmOffSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOffSpeaker", R.id.seekBarDetailNotificationOffSpeaker, R.id.TxtDetailNotificationOffSpeaker);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOffSpeaker", R.id.seekBarDetailSystemOffSpeaker, R.id.TxtDetailSystemOffSpeaker);

                // The switch is restored while it has no listener. The spinner callbacks read it
                // later to set the spinners' and seekbars' enabled state.
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailTakeOnSpeakerSettingsOffHeadset", R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailMediaOffHeadset", R.id.spinnerDetailMediaOffHeadset);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailRingOffHeadset", R.id.spinnerDetailRingOffHeadset);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailAlarmOffHeadset", R.id.spinnerDetailAlarmOffHeadset);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailNotificationOffHeadset", R.id.spinnerDetailNotificationOffHeadset);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailSystemOffHeadset", R.id.spinnerDetailSystemOffHeadset);

                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOffHeadset", R.id.seekBarDetailMediaOffHeadset, R.id.TxtDetailMediaOffHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOffHeadset", R.id.seekBarDetailRingOffHeadset, R.id.TxtDetailRingOffHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOffHeadset", R.id.seekBarDetailAlarmOffHeadset, R.id.TxtDetailAlarmOffHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOffHeadset", R.id.seekBarDetailNotificationOffHeadset, R.id.TxtDetailNotificationOffHeadset);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOffHeadset", R.id.seekBarDetailSystemOffHeadset, R.id.TxtDetailSystemOffHeadset);

                RestoreSwitchValue(ConfigPackageDetails, "switchDetailTakeOnSpeakerSettingsOffBluetooth", R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailMediaOffBluetooth", R.id.spinnerDetailMediaOffBluetooth);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailRingOffBluetooth", R.id.spinnerDetailRingOffBluetooth);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailAlarmOffBluetooth", R.id.spinnerDetailAlarmOffBluetooth);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailNotificationOffBluetooth", R.id.spinnerDetailNotificationOffBluetooth);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailSystemOffBluetooth", R.id.spinnerDetailSystemOffBluetooth);

                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOffBluetooth", R.id.seekBarDetailMediaOffBluetooth, R.id.TxtDetailMediaOffBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOffBluetooth", R.id.seekBarDetailRingOffBluetooth, R.id.TxtDetailRingOffBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOffBluetooth", R.id.seekBarDetailAlarmOffBluetooth, R.id.TxtDetailAlarmOffBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOffBluetooth", R.id.seekBarDetailNotificationOffBluetooth, R.id.TxtDetailNotificationOffBluetooth);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOffBluetooth", R.id.seekBarDetailSystemOffBluetooth, R.id.TxtDetailSystemOffBluetooth);

                // The delay is stored as a string, not as a Gson number.
                RestoreEditTextValue(ConfigPackageDetails, "editDelayOff", R.id.editDelayOff);

                // This is reached whenever an entry for the package exists, even one with no keys
                // at all.
                ReadSuccess = true;
            }
        }

        // Without a saved entry, both switches default to checked, so once the spinner callbacks
        // run, the headset and Bluetooth spinners and seekbars start disabled.
        if (ReadSuccess == false) {
            RestoreSwitchValueTrue(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
            RestoreSwitchValueTrue(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        }

        return ReadSuccess;
    }

    /**
     * Re-applies the position-1 rule to the five speaker rows, without looking at any switch.
     */
    public void RestoreSpinnerEnabledOnSpeaker() {
        RestoreSpinnerEnabled(R.id.spinnerDetailMediaOffSpeaker, R.id.seekBarDetailMediaOffSpeaker);
        RestoreSpinnerEnabled(R.id.spinnerDetailRingOffSpeaker, R.id.seekBarDetailRingOffSpeaker);
        RestoreSpinnerEnabled(R.id.spinnerDetailAlarmOffSpeaker, R.id.seekBarDetailAlarmOffSpeaker);
        RestoreSpinnerEnabled(R.id.spinnerDetailNotificationOffSpeaker, R.id.seekBarDetailNotificationOffSpeaker);
        RestoreSpinnerEnabled(R.id.spinnerDetailSystemOffSpeaker, R.id.seekBarDetailSystemOffSpeaker);
    }

    /**
     * RestoreOnHeadsetEnabled calls this when the headset switch is unchecked, so each seekbar
     * again follows its own spinner.
     */
    public void RestoreSpinnerEnabledOnHeadset() {
        RestoreSpinnerEnabled(R.id.spinnerDetailMediaOffHeadset, R.id.seekBarDetailMediaOffHeadset);
        RestoreSpinnerEnabled(R.id.spinnerDetailRingOffHeadset, R.id.seekBarDetailRingOffHeadset);
        RestoreSpinnerEnabled(R.id.spinnerDetailAlarmOffHeadset, R.id.seekBarDetailAlarmOffHeadset);
        RestoreSpinnerEnabled(R.id.spinnerDetailNotificationOffHeadset, R.id.seekBarDetailNotificationOffHeadset);
        RestoreSpinnerEnabled(R.id.spinnerDetailSystemOffHeadset, R.id.seekBarDetailSystemOffHeadset);
    }

    /**
     * RestoreOnBluetoothEnabled calls this when the Bluetooth switch is unchecked.
     */
    public void RestoreSpinnerEnabledOnBluetooth() {
        RestoreSpinnerEnabled(R.id.spinnerDetailMediaOffBluetooth, R.id.seekBarDetailMediaOffBluetooth);
        RestoreSpinnerEnabled(R.id.spinnerDetailRingOffBluetooth, R.id.seekBarDetailRingOffBluetooth);
        RestoreSpinnerEnabled(R.id.spinnerDetailAlarmOffBluetooth, R.id.seekBarDetailAlarmOffBluetooth);
        RestoreSpinnerEnabled(R.id.spinnerDetailNotificationOffBluetooth, R.id.seekBarDetailNotificationOffBluetooth);
        RestoreSpinnerEnabled(R.id.spinnerDetailSystemOffBluetooth, R.id.seekBarDetailSystemOffBluetooth);
    }

    /**
     * Only position 1 enables the seekbar. Every other position disables it, including
     * AdapterView.INVALID_POSITION (-1) when nothing is selected.
     */
    public void RestoreSpinnerEnabled(int SpinnerId, int SeekbarId) {

        Spinner TheSpinner = (Spinner) getView().findViewById(SpinnerId);
        SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);

        int position = TheSpinner.getSelectedItemPosition();

        if (position == 1) {
            TheSeekbar.setEnabled(true);
        } else {
            TheSeekbar.setEnabled(false);
        }
    }

    /**
     * Gson stores booleans as Boolean. A missing key gives null, and unboxing it throws. The catch
     * absorbs that and any wrong-type cast, leaving the switch unchanged.
     */
    public void RestoreSwitchValue(HashMap<String, Object> Config, String ConfigParam, int SwitchId) {
        try {
            SwitchCompat TheSwitch = (SwitchCompat) getView().findViewById(SwitchId);
            TheSwitch.setChecked((boolean) Config.get(ConfigParam));
        } catch (Throwable e) {
        }
    }

    /**
     * Used only for the defaults when no saved entry exists. Any lookup failure is swallowed.
     */
    public void RestoreSwitchValueTrue(int SwitchId) {
        try {
            SwitchCompat TheSwitch = (SwitchCompat) getView().findViewById(SwitchId);
            TheSwitch.setChecked(true);
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike the value helpers this has no try block, so a failure here propagates out of
     * ReadAppDetails.
     */
    public void RestoreSeekbarMaxValue(int SeekbarId, int StreamType, AudioManager audiomanager) {

        SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);
        TheSeekbar.setMax(audiomanager.getStreamMaxVolume(StreamType));
    }

    /**
     * Sets both the progress and the percent label. The label is written here because the seekbar
     * listener that normally keeps it updated is not attached yet.
     */
    public void RestoreSeekbarValue(HashMap<String, Object> Config, String ConfigParam, int SeekbarId, int TxtId) {

        try {
            SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);

            // Gson returns numbers as Double, which intValue truncates, so 7.0 becomes 7. A
            // missing key throws inside the try, leaving the bar and label untouched.
            int progresValue = ((Double) Config.get(ConfigParam)).intValue();
            // The double cast avoids integer division. Without it, 7 / 15 would be 0 and every
            // label would read 0% below the maximum.
            int progresPercent = (int) ((double) progresValue / TheSeekbar.getMax() * 100);

            TheSeekbar.setProgress(progresValue);
            ((TextView) getView().findViewById(TxtId)).setText(progresPercent + "%");

        } catch (Throwable e) {

        }
    }

    /**
     * The stored number is the spinner's value, not its position. It is mapped back to a position
     * through TabsDetailApp.spinnerPositions.
     */
    public void RestoreSpinnerValue(HashMap<String, Object> Config, String ConfigParam, int SpinnerId) {

        try {

            // The selection is set before the spinner listeners exist. The callback for this
            // position arrives later, on layout, and is absorbed by the selection counter.
            Spinner TheSpinner = (Spinner) getView().findViewById(SpinnerId);
            TheSpinner.setSelection(GetSpinnerPositionFromValue(((Double) Config.get(ConfigParam)).intValue()));

        } catch (Throwable e) {

        }
    }

    public void RestoreEditTextValue(HashMap<String, Object> Config, String ConfigParam, int EditTextId) {

        try {

            EditText TheEditText = (EditText) getView().findViewById(EditTextId);
            // A missing key or a non-string value ends inside the try and leaves the field as it
            // was.
            TheEditText.setText(((String) Config.get(ConfigParam)));

        } catch (Throwable e) {

        }
    }

    /**
     * The switch listener calls this on every toggle. A checked switch disables all five headset
     * spinners and seekbars. An unchecked one enables the spinners and lets each seekbar follow
     * its own spinner's position.
     */
    public void RestoreOnHeadsetEnabled() {

        try {

            SwitchCompat TheSwitch = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

            ((Spinner) getView().findViewById(R.id.spinnerDetailMediaOffHeadset)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailRingOffHeadset)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailAlarmOffHeadset)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailNotificationOffHeadset)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailSystemOffHeadset)).setEnabled(!TheSwitch.isChecked());

            // In the else branch the switch is checked, so every setEnabled expression there
            // evaluates to false.
            if (TheSwitch.isChecked() == false) {
                RestoreSpinnerEnabledOnHeadset();
            } else {
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOffHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOffHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOffHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOffHeadset)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOffHeadset)).setEnabled((TheSwitch.isChecked() ? false : true));
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Bluetooth counterpart of RestoreOnHeadsetEnabled, with the same checked and unchecked
     * behaviour.
     */
    public void RestoreOnBluetoothEnabled() {

        try {

            SwitchCompat TheSwitch = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

            ((Spinner) getView().findViewById(R.id.spinnerDetailMediaOffBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailRingOffBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailAlarmOffBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailNotificationOffBluetooth)).setEnabled(!TheSwitch.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailSystemOffBluetooth)).setEnabled(!TheSwitch.isChecked());

            // As in the headset case, the else branch disables all five Bluetooth seekbars.
            if (TheSwitch.isChecked() == false) {
                RestoreSpinnerEnabledOnBluetooth();
            } else {
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOffBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOffBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOffBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOffBluetooth)).setEnabled(!TheSwitch.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOffBluetooth)).setEnabled((TheSwitch.isChecked() ? false : true));
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The listener does two things: it keeps the seekbar's enabled state tied to the spinner
     * position, and it counts selection callbacks to tell the first layout callbacks from real
     * user choices.
     */
    public void InitializeSpinnerVolume(final int idSpinner, final int idSeekbar) {

        Spinner theSpinner = (Spinner) getView().findViewById(idSpinner);

        theSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Every callback is counted, including those Android delivers when a spinner is
                // first laid out. A single counter is shared by all fifteen spinners.
                CountSpinnerSelectionFired++;

                SeekBar theseekbar = (SeekBar) getView().findViewById(idSeekbar);

                if (position == 1) {
                    theseekbar.setEnabled(true);
                } else {
                    theseekbar.setEnabled(false);
                }

                // The comparison is strictly greater, so with the initial threshold of 5 the sixth
                // counted callback is the first to mark a change.
                if (CountSpinnerSelectionFired > MaxCountSpinnerSelectionFired) TabsDetailApp.hasUnsavedChanges = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Like InitializeSpinnerVolume, but the section's switch overrides the position rule.
     */
    public void InitializeSpinnerVolumeWithSwitch(final int idSpinner, final int idSeekbar, final int idSwitch) {

        Spinner theSpinner = (Spinner) getView().findViewById(idSpinner);

        theSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                CountSpinnerSelectionFired++;

                Spinner thespinner = (Spinner) adapterView;
                SeekBar theseekbar = (SeekBar) getView().findViewById(idSeekbar);
                SwitchCompat theswitch = (SwitchCompat) getView().findViewById(idSwitch);

                // This is how a switch restored as checked reaches the spinners at startup. The
                // switch listener never fires for the restore, but this callback runs on layout.
                thespinner.setEnabled(!theswitch.isChecked());

                // The seekbar is enabled only when both conditions hold. For example, position 1
                // with the switch checked still disables it.
                if (position == 1 && theswitch.isChecked() == false) {
                    theseekbar.setEnabled(true);
                } else {
                    theseekbar.setEnabled(false);
                }

                if (CountSpinnerSelectionFired > MaxCountSpinnerSelectionFired) TabsDetailApp.hasUnsavedChanges = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The listener computes the label from the bar's current maximum and marks a change on any
     * later progress update.
     */
    public void InitializeSeekbarVolume(final int idSeekbar, final int idTxt) {

        SeekBar theSeekbar = (SeekBar) getView().findViewById(idSeekbar);

        theSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last computed percent for this one seekbar. Each listener instance has its
            // own value.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

                // Progress is scaled to a percentage of the stream maximum and truncated. For
                // example, 10 of 15 gives 66.67, shown as 66%.
                progress = (int) ((double) progresValue / seekBar.getMax() * 100);

                // The fromUser argument is not checked, so any progress change after the listener
                // is attached counts as an edit.
                TabsDetailApp.hasUnsavedChanges = true;

                ((TextView) getView().findViewById(idTxt)).setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Toggling the switch re-applies the enabled state for the whole headset section, then marks a
     * change.
     */
    public void InitializeSwitchOnHeadset() {

        SwitchCompat theSwitch = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

        theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // This runs before the flag is set, so the section's controls already reflect the
                // new switch state.
                RestoreOnHeadsetEnabled();

                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Bluetooth counterpart of InitializeSwitchOnHeadset.
     */
    public void InitializeSwitchOnBluetooth() {

        SwitchCompat theSwitch = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

        theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                RestoreOnBluetoothEnabled();

                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Any text change counts as an edit, including clearing the field. The watcher is added after
     * the restored text is set, so the restore does not count.
     */
    public void InitializeEditText(final int idEditText) {

        EditText theEditText = (EditText) getView().findViewById(idEditText);

        theEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged acts; the other two callbacks are left empty.
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Reverse lookup in TabsDetailApp.spinnerPositions. It returns a position whose value
     * matches, or 0 when none does, so an unknown stored value selects the first spinner item.
     */
    public int GetSpinnerPositionFromValue(int value) {

        // Stays 0 when no entry matches, which is the fallback position.
        int key = 0;

        // The loop stops at the first match in the map's iteration order, so if two positions
        // share a value, that order decides which one is returned.
        for (Map.Entry entry : TabsDetailApp.spinnerPositions.entrySet()) {
            if (Integer.valueOf(value) == entry.getValue()) {
                key = (int) entry.getKey();
                break;
            }
        }
        return key;
    }
}
