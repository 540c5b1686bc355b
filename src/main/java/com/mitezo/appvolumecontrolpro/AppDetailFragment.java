/*
 * Shows and edits one app's volume profile: a switch and a seek bar for each of five audio streams
 * on three outputs (speaker, headset, Bluetooth), plus a settings section with a notification
 * switch and a delay field. onActivityCreated wires the collapsible section headers, reads the
 * package name from the hosting activity's intent and calls loadSettings. loadSettings sizes every
 * seek bar to its stream's maximum volume, decodes the JSON map stored in default
 * SharedPreferences into the shared TabsMainApp.appDetails, and copies this package's entry into
 * the controls. Only after that are the change listeners attached, and each of them sets
 * TabsDetailApp.hasUnsavedChanges, so restoring saved values never counts as an unsaved edit.
 */
package com.mitezo.appvolumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class AppDetailFragment extends Fragment {
    /**
     * Key of this app's entry in TabsMainApp.appDetails; read from the "packageApp" intent extra
     * in onActivityCreated, and it must be set before loadSettings runs.
     */
    String packageName;
    /**
     * Collapsible section containers, looked up once in onActivityCreated and shown or hidden by
     * the header click handlers.
     */
    View speakerSection;
    View headsetSection;
    View bluetoothSection;
    View settingsSection;

    /**
     * Marks unsaved changes on any edit of the field, including clearing it; only afterTextChanged
     * does work. Needs getView() to be non-null, so it can only be called once the view exists.
     */
    public void addEditTextWatcher(int id) {
            EditText editText = getView().findViewById(id);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    TabsDetailApp.hasUnsavedChanges=true;
                }
            });

    }
    /**
     * Keeps the percentage label in sync with the bar and marks unsaved changes on every progress
     * change, whether it comes from the user or from code.
     */
    public void addSeekBarListener(int idSeekBar,final int idTextView) {
        SeekBar seekBar = getView().findViewById(idSeekBar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Held per listener, so each bar computes its own label value.
                    int percent = 0;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Double division keeps the fraction; integer division would give 0 for
                        // anything below max. For example, with max 15 and progress 7: 7/15 =
                        // 0.4667, times 100 = 46.67, and the cast truncates it to 46, shown as
                        // "46%".
                        percent = (int)((double)progress/(double)seekBar.getMax() *100);
                        TabsDetailApp.hasUnsavedChanges=true;
                        ((TextView)getView().findViewById(idTextView)).setText(percent + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Runs only when a drag ends, so restoring a progress of 0 in code never
                        // shows the zero-volume dialog.
                        if (seekBar.getProgress()==0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                            alertDialogBuilder.setView(R.layout.zero_volume_dialog);
                            final AlertDialog dialog = alertDialogBuilder.create();
                            dialog.show();
                            // The dialog's content view is only in place after show(), so the
                            // button lookup has to come after dialog.show().
                            Button button = dialog.findViewById(R.id.ok);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Used for switches whose only effect here is to flag unsaved changes.
     */
    public void addSwitchListener(int id) {
        SwitchCompat switchCompat = getView().findViewById(id);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TabsDetailApp.hasUnsavedChanges=true;
            }
        });
    }

    /**
     * Like addSeekBarToggleListener, but turning a notification stream on while the global "adjust
     * notifications" switch is off opens a dialog that offers to turn that switch on.
     */
    public void addNotificationSwitchListener(final int switchId, final int seekbarId) {
        SwitchCompat switchCompat = getView().findViewById(switchId);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SeekBar seekbar = getView().findViewById(seekbarId);
                seekbar.setEnabled(isChecked);
                TabsDetailApp.hasUnsavedChanges=true;

                // Only turning the switch on triggers the check; turning it off just disables the
                // bar.
                if (isChecked) {
                    SwitchCompat switchAdjustNotifications = getView().findViewById(R.id.switchAdjustNotifications);
                    if (!switchAdjustNotifications.isChecked()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                        alertDialogBuilder.setView(R.layout.notification_detection_dialog);
                        final AlertDialog dialog = alertDialogBuilder.create();
                        dialog.show();
                        Button button = dialog.findViewById(R.id.yes);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting the switch here fires the listener attached in
                                // addSwitchListener, which marks unsaved changes again. Cancel
                                // leaves the global switch off.
                                SwitchCompat switchCompat = getView().findViewById(R.id.switchAdjustNotifications);
                                switchCompat.setChecked(true);
                                dialog.dismiss();
                            }
                        });

                        button = dialog.findViewById(R.id.cancel);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                }


            }
        });
    }

    /**
     * When the Bluetooth "take speaker settings" switch changes, the enabled state of the whole
     * Bluetooth section is recomputed.
     */
    public void addBluetoothSpeakerSwitchListener() {
        SwitchCompat switchCompat = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBluetoothControls();
                TabsDetailApp.hasUnsavedChanges=true;
            }
        });
    }

    /**
     * Headset counterpart of addBluetoothSpeakerSwitchListener.
     */
    public void addHeadsetSpeakerSwitchListener() {
    SwitchCompat switchCompat = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateHeadsetControls();
            TabsDetailApp.hasUnsavedChanges=true;
        }
    });
}

    /**
     * A stream's bar is usable only while its switch is on; flipping the switch changes the bar's
     * enabled state without touching its progress.
     */
    public void addSeekBarToggleListener(final int switchId, final int seekbarId) {
        SwitchCompat switchCompat = getView().findViewById(switchId);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SeekBar seekbar = getView().findViewById(seekbarId);
                seekbar.setEnabled(isChecked);
                TabsDetailApp.hasUnsavedChanges=true;
            }
        });
    }

    /**
     * Returns true only when stored data exists and holds an entry for packageName. Whether or not
     * it does, the method ends by recomputing every enabled state.
     */
    public boolean loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With an empty or missing "configAppDetails" string, Gson's fromJson returns null, and
        // the null check below treats that as "no stored data".
        Gson g = new Gson();
        boolean allMapOK = true;

        {
            // The anonymous TypeToken subclass captures the nested generic type, so Gson builds
            // nested HashMaps. Because the values are Object, JSON numbers arrive as Double,
            // booleans as Boolean and text as String, which is why the restore helpers cast to
            // those types.
            Type type = new TypeToken<HashMap<String,HashMap<String,Object>>>(){}.getType();
            // Replaces the shared static map on every load, whatever it held before.
            TabsMainApp.appDetails =  g.fromJson(prefs.getString("configAppDetails",""), type);
        }
        // get max volume for streams
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Maxima are set before any progress is restored, so restoreSeekBar computes percentages
        // against the real stream range rather than the bar's default range. Bar units are
        // therefore volume steps, not percent. This call is not wrapped in try, so a missing bar
        // id throws out of loadSettings.
        setStreamMaxVolume (R.id.seekBarDetailMediaOnSpeaker,AudioManager.STREAM_MUSIC,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailRingOnSpeaker,AudioManager.STREAM_RING,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailAlarmOnSpeaker,AudioManager.STREAM_ALARM,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailNotificationOnSpeaker,AudioManager.STREAM_NOTIFICATION,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailSystemOnSpeaker,AudioManager.STREAM_SYSTEM,audioManager);

        setStreamMaxVolume (R.id.seekBarDetailMediaOnHeadset,AudioManager.STREAM_MUSIC,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailRingOnHeadset,AudioManager.STREAM_RING,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailAlarmOnHeadset,AudioManager.STREAM_ALARM,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailNotificationOnHeadset,AudioManager.STREAM_NOTIFICATION,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailSystemOnHeadset,AudioManager.STREAM_SYSTEM,audioManager);

        setStreamMaxVolume (R.id.seekBarDetailMediaOnBluetooth,AudioManager.STREAM_MUSIC,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailRingOnBluetooth,AudioManager.STREAM_RING,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailAlarmOnBluetooth,AudioManager.STREAM_ALARM,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailNotificationOnBluetooth,AudioManager.STREAM_NOTIFICATION,audioManager);
        setStreamMaxVolume (R.id.seekBarDetailSystemOnBluetooth,AudioManager.STREAM_SYSTEM,audioManager);

        // restore app detail data (if any)
        HashMap<String,Object> appMap;
        // appMap is assigned inside the condition; the || short-circuits, so get is never called
        // on a null map.
        if ((TabsMainApp.appDetails==null) || ((appMap = TabsMainApp.appDetails.get(packageName)) == null))
             allMapOK = false;
        else {
            // on speaker

            restoreSwitch(appMap,"switchDetailMediaOnSpeaker", R.id.switchDetailMediaOnSpeaker);
            // Each restore helper swallows its own failures, so a missing or mistyped key leaves
            // that control at its layout default and does not stop the others from being restored.
            restoreSwitch(appMap,"switchDetailRingOnSpeaker", R.id.switchDetailRingOnSpeaker);
            restoreSwitch(appMap,"switchDetailAlarmOnSpeaker", R.id.switchDetailAlarmOnSpeaker);
            restoreSwitch(appMap,"switchDetailNotificationOnSpeaker", R.id.switchDetailNotificationOnSpeaker);
            restoreSwitch(appMap,"switchDetailSystemOnSpeaker", R.id.switchDetailSystemOnSpeaker);

            // Progress values are restored after the maxima were set above. Example: a stored 7.0
            // on a 15-step stream gives progress 7 and the label "46%".
            restoreSeekBar(appMap,"seekBarDetailMediaOnSpeaker", R.id.seekBarDetailMediaOnSpeaker, R.id.TxtDetailMediaOnSpeaker);
            restoreSeekBar(appMap,"seekBarDetailRingOnSpeaker", R.id.seekBarDetailRingOnSpeaker, R.id.TxtDetailRingOnSpeaker);
            restoreSeekBar(appMap,"seekBarDetailAlarmOnSpeaker", R.id.seekBarDetailAlarmOnSpeaker, R.id.TxtDetailAlarmOnSpeaker);
            restoreSeekBar(appMap,"seekBarDetailNotificationOnSpeaker", R.id.seekBarDetailNotificationOnSpeaker, R.id.TxtDetailNotificationOnSpeaker);
            restoreSeekBar(appMap,"seekBarDetailSystemOnSpeaker", R.id.seekBarDetailSystemOnSpeaker, R.id.TxtDetailSystemOnSpeaker);

            // on headset
            restoreSwitch(appMap,"switchDetailTakeOnSpeakerSettingsOnHeadset", R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
            // Headset and Bluetooth blocks also restore their "take speaker settings" switch. The
            // controls update at the end of loadSettings depends on that switch's value.
            restoreSwitch(appMap,"switchDetailMediaOnHeadset", R.id.switchDetailMediaOnHeadset);
            restoreSwitch(appMap,"switchDetailRingOnHeadset", R.id.switchDetailRingOnHeadset);
            restoreSwitch(appMap,"switchDetailAlarmOnHeadset", R.id.switchDetailAlarmOnHeadset);
            restoreSwitch(appMap,"switchDetailNotificationOnHeadset", R.id.switchDetailNotificationOnHeadset);
            restoreSwitch(appMap,"switchDetailSystemOnHeadset", R.id.switchDetailSystemOnHeadset);

            restoreSeekBar(appMap,"seekBarDetailMediaOnHeadset", R.id.seekBarDetailMediaOnHeadset, R.id.TxtDetailMediaOnHeadset);
            restoreSeekBar(appMap,"seekBarDetailRingOnHeadset", R.id.seekBarDetailRingOnHeadset, R.id.TxtDetailRingOnHeadset);
            restoreSeekBar(appMap,"seekBarDetailAlarmOnHeadset", R.id.seekBarDetailAlarmOnHeadset, R.id.TxtDetailAlarmOnHeadset);
            restoreSeekBar(appMap,"seekBarDetailNotificationOnHeadset", R.id.seekBarDetailNotificationOnHeadset, R.id.TxtDetailNotificationOnHeadset);
            restoreSeekBar(appMap,"seekBarDetailSystemOnHeadset", R.id.seekBarDetailSystemOnHeadset, R.id.TxtDetailSystemOnHeadset);

            // on bluetooth
            restoreSwitch(appMap,"switchDetailTakeOnSpeakerSettingsOnBluetooth", R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
            // Bluetooth mirrors the headset block key for key; the keys are the same strings the
            // control ids use.
            restoreSwitch(appMap,"switchDetailMediaOnBluetooth", R.id.switchDetailMediaOnBluetooth);
            restoreSwitch(appMap,"switchDetailRingOnBluetooth", R.id.switchDetailRingOnBluetooth);
            restoreSwitch(appMap,"switchDetailAlarmOnBluetooth", R.id.switchDetailAlarmOnBluetooth);
            restoreSwitch(appMap,"switchDetailNotificationOnBluetooth", R.id.switchDetailNotificationOnBluetooth);
            restoreSwitch(appMap,"switchDetailSystemOnBluetooth", R.id.switchDetailSystemOnBluetooth);

            restoreSeekBar(appMap,"seekBarDetailMediaOnBluetooth", R.id.seekBarDetailMediaOnBluetooth, R.id.TxtDetailMediaOnBluetooth);
            restoreSeekBar(appMap,"seekBarDetailRingOnBluetooth", R.id.seekBarDetailRingOnBluetooth, R.id.TxtDetailRingOnBluetooth);
            restoreSeekBar(appMap,"seekBarDetailAlarmOnBluetooth", R.id.seekBarDetailAlarmOnBluetooth, R.id.TxtDetailAlarmOnBluetooth);
            restoreSeekBar(appMap,"seekBarDetailNotificationOnBluetooth", R.id.seekBarDetailNotificationOnBluetooth, R.id.TxtDetailNotificationOnBluetooth);
            restoreSeekBar(appMap,"seekBarDetailSystemOnBluetooth", R.id.seekBarDetailSystemOnBluetooth, R.id.TxtDetailSystemOnBluetooth);

            // restore settings
            restoreSwitch(appMap,"switchAdjustNotifications", R.id.switchAdjustNotifications);
            // The delay is stored as a String and is written back into the field unparsed.
            restoreEditText(appMap,"editDelayOn",R.id.editDelayOn);
        }
        // With no stored entry, both the headset and the Bluetooth sections default to following
        // the speaker settings.
        if (!allMapOK) {
            // no stored data: headset and bluetooth take the speaker settings by default
            checkSwitch(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
            checkSwitch(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);

        }

        // The per-switch passes run first and the section-level passes last, so a checked "take
        // speaker settings" switch ends up disabling its section's bars even after the per-switch
        // pass enabled them.
        updateSpeakerSeekBars();
        updateHeadsetSeekBars();
        updateBluetoothSeekBars();
        updateHeadsetControls();
        updateBluetoothControls();
        return allMapOK;
    }

    // controls are grayed out if "takeOn settings" switch is ON
    public void  updateBluetoothControls() {
        // Every failure, including a null view, is swallowed, leaving enabled states as they were.
        try {
            SwitchCompat switchTakeOnSpeakerSettingsBluetooth = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
            // When the switch is checked, the Bluetooth stream switches are disabled; when it is
            // unchecked, they are enabled again.
            getView().findViewById(R.id.switchDetailMediaOnBluetooth).setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
            getView().findViewById(R.id.switchDetailRingOnBluetooth).setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
            getView().findViewById(R.id.switchDetailAlarmOnBluetooth).setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
            getView().findViewById(R.id.switchDetailNotificationOnBluetooth).setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
            getView().findViewById(R.id.switchDetailSystemOnBluetooth).setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
            // When unchecked, each bar follows its own stream switch; when checked, every bar is
            // disabled.
            if (!switchTakeOnSpeakerSettingsBluetooth.isChecked()) {
                updateBluetoothSeekBars();
            } else {
                SeekBar seekbar;
                seekbar = getView().findViewById(R.id.seekBarDetailMediaOnBluetooth);
                // Inside this branch the switch is checked, so each setEnabled call here passes
                // false.
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailRingOnBluetooth);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailAlarmOnBluetooth);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailNotificationOnBluetooth);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailSystemOnBluetooth);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsBluetooth.isChecked());

            }
        } catch (Throwable t) {}
    }

    /**
     * Headset counterpart of updateBluetoothControls, with the same enable rules and the same
     * silent handling of failures.
     */
    public void  updateHeadsetControls() {
        try {
            SwitchCompat switchTakeOnSpeakerSettingsHeadset = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
            getView().findViewById(R.id.switchDetailMediaOnHeadset).setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
            getView().findViewById(R.id.switchDetailRingOnHeadset).setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
            getView().findViewById(R.id.switchDetailAlarmOnHeadset).setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
            getView().findViewById(R.id.switchDetailNotificationOnHeadset).setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
            getView().findViewById(R.id.switchDetailSystemOnHeadset).setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
            if (!switchTakeOnSpeakerSettingsHeadset.isChecked()) {
                updateHeadsetSeekBars();
            } else {
                SeekBar seekbar;
                seekbar = getView().findViewById(R.id.seekBarDetailMediaOnHeadset);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailRingOnHeadset);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailAlarmOnHeadset);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailNotificationOnHeadset);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());
                seekbar = getView().findViewById(R.id.seekBarDetailSystemOnHeadset);
                seekbar.setEnabled(!switchTakeOnSpeakerSettingsHeadset.isChecked());

            }
        } catch (Throwable t) {}
    }

    /**
     * A bar is enabled exactly when its paired switch is checked; any lookup failure is ignored.
     */
    public void updateSeekBarEnabled(int switchId, int seekbarId) {
        try {
            SwitchCompat switchCompat = getView().findViewById(switchId);
            SeekBar seekbar = getView().findViewById(seekbarId);
            seekbar.setEnabled(switchCompat.isChecked());
        } catch (Throwable t) {}
    }

    /**
     * Applies the switch-to-bar rule to the five Bluetooth streams; updateBluetoothControls uses
     * it when the section is not following the speaker settings.
     */
    public void  updateBluetoothSeekBars() {
        updateSeekBarEnabled(R.id.switchDetailMediaOnBluetooth,R.id.seekBarDetailMediaOnBluetooth);
        updateSeekBarEnabled(R.id.switchDetailRingOnBluetooth,R.id.seekBarDetailRingOnBluetooth);
        updateSeekBarEnabled(R.id.switchDetailAlarmOnBluetooth,R.id.seekBarDetailAlarmOnBluetooth);
        updateSeekBarEnabled(R.id.switchDetailNotificationOnBluetooth,R.id.seekBarDetailNotificationOnBluetooth);
        updateSeekBarEnabled(R.id.switchDetailSystemOnBluetooth,R.id.seekBarDetailSystemOnBluetooth);
    }

    /**
     * Applies the switch-to-bar rule to the five headset streams.
     */
    public void  updateHeadsetSeekBars() {

        updateSeekBarEnabled(R.id.switchDetailMediaOnHeadset,R.id.seekBarDetailMediaOnHeadset);
        updateSeekBarEnabled(R.id.switchDetailRingOnHeadset,R.id.seekBarDetailRingOnHeadset);
        updateSeekBarEnabled(R.id.switchDetailAlarmOnHeadset,R.id.seekBarDetailAlarmOnHeadset);
        updateSeekBarEnabled(R.id.switchDetailNotificationOnHeadset,R.id.seekBarDetailNotificationOnHeadset);
        updateSeekBarEnabled(R.id.switchDetailSystemOnHeadset,R.id.seekBarDetailSystemOnHeadset);
}

    /**
     * Applies the switch-to-bar rule to the five speaker streams; the speaker section has no "take
     * settings" switch, so only this rule governs it.
     */
    public void  updateSpeakerSeekBars() {

        updateSeekBarEnabled(R.id.switchDetailMediaOnSpeaker,R.id.seekBarDetailMediaOnSpeaker);
        updateSeekBarEnabled(R.id.switchDetailRingOnSpeaker,R.id.seekBarDetailRingOnSpeaker);
        updateSeekBarEnabled(R.id.switchDetailAlarmOnSpeaker,R.id.seekBarDetailAlarmOnSpeaker);
        updateSeekBarEnabled(R.id.switchDetailNotificationOnSpeaker,R.id.seekBarDetailNotificationOnSpeaker);
        updateSeekBarEnabled(R.id.switchDetailSystemOnSpeaker,R.id.seekBarDetailSystemOnSpeaker);
    }

    /**
     * Sets the bar range to the stream's maximum volume index as reported by AudioManager, so a
     * bar position maps one-to-one to a system volume step.
     */
    public void setStreamMaxVolume(int seekBarId, int streamId, AudioManager audioManager) {
        SeekBar seekBar = getView().findViewById(seekBarId);
        seekBar.setMax(audioManager.getStreamMaxVolume(streamId));

    }

    /**
     * Converts the stored Double to an int progress and writes the matching percentage label. Any
     * exception, such as a missing key (null unboxing) or a value of another type, skips both
     * steps.
     */
    public void restoreSeekBar(HashMap<String, Object> appMap, String settingStr, int seekBarId, int txtViewId) {
        try  {
            SeekBar seekBar = getView().findViewById(seekBarId);
            int progress = ((Double)appMap.get(settingStr)).intValue();
            int percent = (int)(((double)progress / (double)seekBar.getMax()) * 100);

            // Calling this before listeners are attached means the onProgressChanged handler does
            // not run for restored values.
            seekBar.setProgress(progress);
            TextView txt = getView().findViewById(txtViewId);
            txt.setText(percent + "%");

        }  catch (Throwable t) {
        }
    }

    /**
     * A missing key makes the Boolean unboxing throw, which is caught, so the switch keeps its
     * layout state.
     */
    public void restoreSwitch(HashMap<String, Object> appMap, String settingStr, int resId) {
        try  {
            SwitchCompat switchCompat = getView().findViewById(resId);
            switchCompat.setChecked(((Boolean) appMap.get(settingStr)));
        }  catch (Throwable t) {
        }

    }

    /**
     * The stored value is cast to String; a non-String value throws and leaves the field
     * unchanged.
     */
    public void restoreEditText(HashMap<String, Object> appMap, String settingStr, int resId) {
        try  {
            EditText editText = getView().findViewById(resId);
            editText.setText((String)appMap.get(settingStr));
        }  catch (Throwable t) {
        }
    }

    /**
     * Forces a switch on and swallows failures; used only for the no-stored-data defaults.
     */
    public void checkSwitch(int resId) {
        try  {
            SwitchCompat switchCompat = getView().findViewById(resId);
            switchCompat.setChecked(true);
        }  catch (Throwable t) {
        }

    }

    /**
     * The order matters here: the section references must be cached before the headers can toggle
     * them, packageName must be set before loadSettings, and the listeners must come after
     * loadSettings so that restored values do not mark unsaved changes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        speakerSection = getView().findViewById(R.id.SectionSpeaker);
        headsetSection = getView().findViewById(R.id.SectionHeadset);
        bluetoothSection = getView().findViewById(R.id.SectionBluetooth);
        settingsSection = getView().findViewById(R.id.SectionSettings);

        // Each header toggles between GONE and VISIBLE and swaps its arrow icon to match. Any
        // state other than GONE, including INVISIBLE, is treated as open and gets collapsed.
        getView().findViewById(R.id.HeaderSpeaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speakerSection.getVisibility() == View.GONE) {
                    speakerSection.setVisibility(View.VISIBLE);
                    ((ImageView)getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    speakerSection.setVisibility(View.GONE);
                    ((ImageView)getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        getView().findViewById(R.id.HeaderHeadset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headsetSection.getVisibility() == View.GONE) {
                    headsetSection.setVisibility(View.VISIBLE);
                    ((ImageView)getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    headsetSection.setVisibility(View.GONE);
                    ((ImageView)getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        getView().findViewById(R.id.HeaderBluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothSection.getVisibility() == View.GONE) {
                    bluetoothSection.setVisibility(View.VISIBLE);
                    ((ImageView)getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    bluetoothSection.setVisibility(View.GONE);
                    ((ImageView)getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });
        getView().findViewById(R.id.HeaderSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsSection.getVisibility() == View.GONE) {
                    settingsSection.setVisibility(View.VISIBLE);
                    ((ImageView)getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    settingsSection.setVisibility(View.GONE);
                    ((ImageView)getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        // The app being edited comes from the hosting activity's intent, not from fragment
        // arguments.
        Intent intent = getActivity().getIntent();
        packageName = intent.getStringExtra("packageApp");

        // Restores the controls while no listeners are attached yet; the return value is not used
        // here.
        loadSettings();
        addSeekBarToggleListener(R.id.switchDetailMediaOnSpeaker, R.id.seekBarDetailMediaOnSpeaker);
        addSeekBarToggleListener(R.id.switchDetailRingOnSpeaker, R.id.seekBarDetailRingOnSpeaker);
        addSeekBarToggleListener(R.id.switchDetailAlarmOnSpeaker, R.id.seekBarDetailAlarmOnSpeaker);
        // The notification stream on each output gets the dialog-aware listener instead of the
        // plain toggle.
        addNotificationSwitchListener(R.id.switchDetailNotificationOnSpeaker, R.id.seekBarDetailNotificationOnSpeaker);
        addSeekBarToggleListener(R.id.switchDetailSystemOnSpeaker, R.id.seekBarDetailSystemOnSpeaker);
        addSeekBarListener(R.id.seekBarDetailMediaOnSpeaker, R.id.TxtDetailMediaOnSpeaker);
        addSeekBarListener(R.id.seekBarDetailRingOnSpeaker, R.id.TxtDetailRingOnSpeaker);
        addSeekBarListener(R.id.seekBarDetailAlarmOnSpeaker, R.id.TxtDetailAlarmOnSpeaker);
        addSeekBarListener(R.id.seekBarDetailNotificationOnSpeaker, R.id.TxtDetailNotificationOnSpeaker);
        addSeekBarListener(R.id.seekBarDetailSystemOnSpeaker, R.id.TxtDetailSystemOnSpeaker);

        // Headset "take speaker settings" switch: recomputes the headset section's enabled states
        // on each flip.
        addHeadsetSpeakerSwitchListener();
        addSeekBarToggleListener(R.id.switchDetailMediaOnHeadset, R.id.seekBarDetailMediaOnHeadset);
        addSeekBarToggleListener(R.id.switchDetailRingOnHeadset, R.id.seekBarDetailRingOnHeadset);
        addSeekBarToggleListener(R.id.switchDetailAlarmOnHeadset, R.id.seekBarDetailAlarmOnHeadset);
        addNotificationSwitchListener(R.id.switchDetailNotificationOnHeadset, R.id.seekBarDetailNotificationOnHeadset);
        addSeekBarToggleListener(R.id.switchDetailSystemOnHeadset, R.id.seekBarDetailSystemOnHeadset);

        addSeekBarListener(R.id.seekBarDetailMediaOnHeadset, R.id.TxtDetailMediaOnHeadset);
        addSeekBarListener(R.id.seekBarDetailRingOnHeadset, R.id.TxtDetailRingOnHeadset);
        addSeekBarListener(R.id.seekBarDetailAlarmOnHeadset, R.id.TxtDetailAlarmOnHeadset);
        addSeekBarListener(R.id.seekBarDetailNotificationOnHeadset, R.id.TxtDetailNotificationOnHeadset);
        addSeekBarListener(R.id.seekBarDetailSystemOnHeadset, R.id.TxtDetailSystemOnHeadset);

        // Bluetooth "take speaker settings" switch: same role as the headset one, for the
        // Bluetooth section.
        addBluetoothSpeakerSwitchListener();
        addSeekBarToggleListener(R.id.switchDetailMediaOnBluetooth, R.id.seekBarDetailMediaOnBluetooth);
        addSeekBarToggleListener(R.id.switchDetailRingOnBluetooth, R.id.seekBarDetailRingOnBluetooth);
        addSeekBarToggleListener(R.id.switchDetailAlarmOnBluetooth, R.id.seekBarDetailAlarmOnBluetooth);
        addNotificationSwitchListener(R.id.switchDetailNotificationOnBluetooth, R.id.seekBarDetailNotificationOnBluetooth);
        addSeekBarToggleListener(R.id.switchDetailSystemOnBluetooth, R.id.seekBarDetailSystemOnBluetooth);

        addSeekBarListener(R.id.seekBarDetailMediaOnBluetooth, R.id.TxtDetailMediaOnBluetooth);
        addSeekBarListener(R.id.seekBarDetailRingOnBluetooth, R.id.TxtDetailRingOnBluetooth);
        addSeekBarListener(R.id.seekBarDetailAlarmOnBluetooth, R.id.TxtDetailAlarmOnBluetooth);
        addSeekBarListener(R.id.seekBarDetailNotificationOnBluetooth, R.id.TxtDetailNotificationOnBluetooth);
        addSeekBarListener(R.id.seekBarDetailSystemOnBluetooth, R.id.TxtDetailSystemOnBluetooth);

        // The global notification switch only flags unsaved changes. Turning it on from the
        // notification dialog goes through this listener as well.
        addSwitchListener(R.id.switchAdjustNotifications);

        // The delay field marks unsaved changes on any text edit.
        addEditTextWatcher(R.id.editDelayOn);
        // The superclass call comes after all the setup work rather than first.
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the detail layout with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.app_detail_on, container, false);
    }

}
