/*
 * Edits the stored per-app volume settings shown in layout app_detail_off. Each of the speaker,
 * headset and Bluetooth groups has a spinner and a seek bar for five audio streams; the headset
 * and Bluetooth groups also have a switch that locks their rows, and one EditText holds a delay.
 * onActivityCreated wires the collapsible section headers, reads the package name from the
 * activity intent, and calls loadSettings to size every seek bar to its stream's maximum volume
 * and restore that package's entry from TabsMainApp.appDetails. Only then does it bind the change
 * listeners, which keep seek bar and spinner enabled states consistent and set the shared flag
 * TabsDetailApp.hasUnsavedChanges.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class AppDetailOffFragment extends Fragment {

    /**
     * Counts onItemSelected callbacks from every bound spinner in all three sections together; it
     * is never reset, so it only grows for the life of the fragment.
     */
    int selectionCount = 0;
    /**
     * Number of spinner callbacks to ignore before one counts as a user edit. It starts at 5 for
     * the speaker spinners and rises by 5 the first time the headset section is opened and by 5
     * the first time Bluetooth is opened. Example: after opening the headset section once, actif
     * is 10, so the 11th callback is the first to set TabsDetailApp.hasUnsavedChanges.
     */
    int actif = 5;
    /**
     * These are set on the first expansion of their section, so actif grows only once per section
     * however often the header is toggled.
     */
    boolean hasHeadset = false;
    boolean hasBluetooth = false;
    //recupere le package de l'application en cours
    String targetPackage;
    //création de la prise en compte des 4 layout cachés
    View speakerSection;
    View headsetSection;
    View bluetoothSection;
    View settingsSection;

    //recupere la key correspondante à la value
    public int findKeyByValue(int value) {
        // Linear search of TabsDetailApp.spinnerPositions, whose keys serve as spinner positions
        // and whose values are what gets saved. The first entry whose value matches wins. The
        // comparison unboxes the map value, so a null value throws, and restoreSpinner swallows
        // that.
        for (Map.Entry<Integer, Integer> entry : TabsDetailApp.spinnerPositions.entrySet()) {
            if (value == entry.getValue()) {
                return entry.getKey();
            }
        }
        // No match falls back to key 0, so an unknown saved value selects spinner position 0.
        return 0;
    }

    /**
     * Any change to the field's text after this call marks unsaved changes, including a
     * programmatic setText. It is bound after restoreText has run, so the restored delay does not
     * count as an edit.
     */
    public void watchEditText(int id) {
        ((EditText) getView().findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    //Méthode affichant le % et appelant la popup modale à 0
    public void bindSeekBarPercent(int seekId, int txtId) {
        ((SeekBar) getView().findViewById(seekId)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //initialise le % a 0
            int pourcent = 0;

            // The percentage is truncated toward zero against the bar's current max, which
            // setMaxVolume set to the stream's maximum volume. Example: progress 7 of max 15 gives
            // 46.66, shown as 46%. The flag is set whatever fromUser is, so a setProgress call
            // made after binding also counts as a change.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //affiche le %
                pourcent = (int) (((double) progress / (double) seekBar.getMax()) * 100);
                TabsDetailApp.hasUnsavedChanges = true;
                ((TextView) getView().findViewById(txtId)).setText(pourcent + "%");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // This runs only when a touch drag ends, so the zero-volume dialog appears for a
            // gesture that leaves the bar at 0, never for restored or programmatic values.
            public void onStopTrackingTouch(SeekBar seekBar) {
                //si le pourcentage est de 0, alors ouvre la popup
                if (seekBar.getProgress() == 0) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder.setView(R.layout.zero_volume_dialog);
                    final androidx.appcompat.app.AlertDialog dialog = builder.create();
                    // The OK button is looked up after show(), because a dialog content view given
                    // as a layout resource is inflated only when the dialog is shown. The button
                    // only dismisses the dialog.
                    dialog.show();
                    ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    //methode liant un spinner à sa seekbar
    public void bindSpinnerToSeekBar(final int spinId, final int seekId) {
        ((Spinner) getView().findViewById(spinId)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Only position 1 enables the paired seek bar, and every other position disables it.
            // Each callback adds to the shared selectionCount even when the position is unchanged.
            // The callback is treated as a user edit only once that count has passed actif.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectionCount++;
                SeekBar sb = (SeekBar) getView().findViewById(seekId);
                if (position == 1) {
                    sb.setEnabled(true);
                } else {
                    sb.setEnabled(false);
                }
                if (selectionCount > actif) {
                    TabsDetailApp.hasUnsavedChanges = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Variant for the headset and Bluetooth rows, where the group's switch overrides the spinner.
     * All five rows of a group pass the same switch id.
     */
    public void bindSpinnerWithSwitch(final int spinnerId, final int seekId, final int switchId) {
        ((Spinner) getView().findViewById(spinnerId)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectionCount++;

                Spinner spinner = (Spinner) parent;
                SeekBar sb = (SeekBar) getView().findViewById(seekId);
                SwitchCompat sc = (SwitchCompat) getView().findViewById(switchId);

                // Désactiver le spinner si le switch est coché
                spinner.setEnabled(!sc.isChecked());

                // The seek bar is enabled only when both conditions hold: the spinner is at
                // position 1 and the switch is off. With the switch on, the seek bar stays
                // disabled at any position.
                if (position == 1 && (!sc.isChecked())) {
                    sb.setEnabled(true);
                } else {
                    sb.setEnabled(false);
                }

                if (selectionCount > actif) {
                    TabsDetailApp.hasUnsavedChanges = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Toggling the Bluetooth switch re-applies the lock to all five Bluetooth spinners and seek
     * bars, then flags the change. Values set on this switch by loadSettings happen before this
     * listener exists, so they neither refresh the rows nor set the flag.
     */
    public void bindBluetoothSwitch() {
        ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBluetoothControls();
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Headset counterpart of bindBluetoothSwitch; it refreshes the five headset rows through
     * updateHeadsetControls.
     */
    public void bindHeadsetSwitch() {
        ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHeadsetControls();
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Casts the saved value to String. A value of another type throws ClassCastException inside
     * the try, so the field keeps its current text.
     */
    public void restoreText(final HashMap<String, Object> application, String saveKey, int id) {
        try {
            ((EditText) getView().findViewById(id)).setText((String) application.get(saveKey));
        } catch (Throwable t) {
        }
    }

    /**
     * When the switch is checked, all five Bluetooth spinners and seek bars are disabled. When it
     * is unchecked, the spinners are enabled and each seek bar follows its own spinner through
     * updateBluetoothSeekBars. Any Throwable is swallowed, so if one lookup fails, the widgets
     * after it keep their previous enabled state.
     */
    public void updateBluetoothControls() {
        try {
            SwitchCompat switchCompar = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

            // Désactiver ou activer les AppCompatSpinner
            ((Spinner) getView().findViewById(R.id.spinnerDetailMediaOffBluetooth)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailRingOffBluetooth)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailAlarmOffBluetooth)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailNotificationOffBluetooth)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailSystemOffBluetooth)).setEnabled(!switchCompar.isChecked());

            if (!switchCompar.isChecked()) {
                // Si false, mettre à jour l'état des SeekBars selon leurs AppCompatSpinner
                updateBluetoothSeekBars();
            } else {
                // Si true, désactiver tous les SeekBars
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOffBluetooth)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOffBluetooth)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOffBluetooth)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOffBluetooth)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOffBluetooth)).setEnabled(!switchCompar.isChecked());
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Same logic as updateBluetoothControls, applied to the headset switch and its five rows.
     */
    public void updateHeadsetControls() {
        try {
            SwitchCompat switchCompar = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

            // Désactiver ou activer les AppCompatSpinner
            ((Spinner) getView().findViewById(R.id.spinnerDetailMediaOffHeadset)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailRingOffHeadset)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailAlarmOffHeadset)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailNotificationOffHeadset)).setEnabled(!switchCompar.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailSystemOffHeadset)).setEnabled(!switchCompar.isChecked());

            if (!switchCompar.isChecked()) {
                // Si false, mettre à jour l'état des SeekBars selon leurs AppCompatSpinner
                updateHeadsetSeekBars();
            } else {
                // Si true, désactiver tous les SeekBars
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOffHeadset)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOffHeadset)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOffHeadset)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOffHeadset)).setEnabled(!switchCompar.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOffHeadset)).setEnabled(!switchCompar.isChecked());
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Sets the bar's max to the stream's maximum volume index, so progress holds a raw volume
     * index rather than a percentage. It must run before restoreSeekBar, because both the restored
     * percentage label and the setProgress clamping depend on max.
     */
    public void setMaxVolume(int seekId, int stream, AudioManager am) {
        SeekBar seekBar = (SeekBar) getView().findViewById(seekId);
        int maxVolume = am.getStreamMaxVolume(stream);
        seekBar.setMax(maxVolume);
    }

    public void restoreSeekBar(final HashMap<String, Object> applications, String saveKey, int seekId, int txtId) {
        try {
            SeekBar seekBar = (SeekBar) getView().findViewById(seekId);
            // Gson reads JSON numbers inside an Object map as Double, hence the cast before
            // truncating to int. A missing key makes the unboxing throw, and the bar keeps the
            // value the layout gave it.
            int restoredProgress = ((Double) applications.get(saveKey)).intValue();
            // The label is computed from the saved number before setProgress. Example: saved 9.0
            // with max 15 gives progress 9 and the label 60%.
            int pourcent = (int) (((double) restoredProgress / (double) seekBar.getMax()) * 100);
            seekBar.setProgress(restoredProgress);
            ((TextView) getView().findViewById(txtId)).setText(pourcent + "%");
        } catch (Throwable t) {
        }
    }

    /**
     * Applies the same position-1 rule as bindSpinnerToSeekBar, but reads the spinner's current
     * selection instead of waiting for a callback.
     */
    public void updateSeekBarEnabled(int spinnerId, int seekBarId) {
        Spinner spinner = (Spinner) getView().findViewById(spinnerId);
        SeekBar seekBar = (SeekBar) getView().findViewById(seekBarId);

        int position = spinner.getSelectedItemPosition();
        if (position == 1) {
            seekBar.setEnabled(true);
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Called when the Bluetooth switch turns off, so each Bluetooth seek bar again follows its own
     * spinner.
     */
    public void updateBluetoothSeekBars() {
        updateSeekBarEnabled(R.id.spinnerDetailMediaOffBluetooth, R.id.seekBarDetailMediaOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailRingOffBluetooth, R.id.seekBarDetailRingOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailAlarmOffBluetooth, R.id.seekBarDetailAlarmOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailNotificationOffBluetooth, R.id.seekBarDetailNotificationOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailSystemOffBluetooth, R.id.seekBarDetailSystemOffBluetooth);
    }

    /**
     * Called when the headset switch turns off, so each headset seek bar again follows its own
     * spinner.
     */
    public void updateHeadsetSeekBars() {
        updateSeekBarEnabled(R.id.spinnerDetailMediaOffHeadset, R.id.seekBarDetailMediaOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailRingOffHeadset, R.id.seekBarDetailRingOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailAlarmOffHeadset, R.id.seekBarDetailAlarmOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailNotificationOffHeadset, R.id.seekBarDetailNotificationOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailSystemOffHeadset, R.id.seekBarDetailSystemOffHeadset);
    }

    /**
     * Saved numbers are values of TabsDetailApp.spinnerPositions, so each one is mapped back to a
     * position through findKeyByValue. A missing key or non-number fails inside the try and leaves
     * the spinner's selection unchanged.
     */
    public void restoreSpinner(final HashMap<String, Object> applications, String saveKey, int spinId) {
        try {
            ((Spinner) getView().findViewById(spinId)).setSelection(findKeyByValue(((Double) applications.get(saveKey)).intValue()));
        } catch (Throwable t) {
        }
    }

    /**
     * Unboxes the saved Boolean. A missing key or non-Boolean value throws inside the try and
     * leaves the switch as the layout defines it.
     */
    public void restoreSwitch(final HashMap<String, Object> applications, String saveKey, int id) {
        try {
            ((SwitchCompat) getView().findViewById(id)).setChecked((Boolean) applications.get(saveKey));
        } catch (Throwable t) {
        }
    }

    /**
     * This restores every widget from the saved entry for targetPackage and returns true only when
     * that entry exists. It runs before any listener is bound, so restoring does not set
     * TabsDetailApp.hasUnsavedChanges, except through the spinner callbacks that actif absorbs.
     */
    public boolean loadSettings() {
        // Becomes true only when an entry for targetPackage is found. The caller ignores the
        // returned value, but the flag still decides below whether both switches are forced on.
        boolean présent = false;
        // TabsMainApp.appDetails is replaced by the map parsed from the configAppDetails
        // preference only when it is already non-null. When it is null, both the reload and all
        // restoring are skipped.
        if (TabsMainApp.appDetails != null) {
            SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String json = Pref.getString("configAppDetails", "");
            // The anonymous TypeToken subclass keeps the nested generic type for Gson. The result
            // is a map from package name to that app's saved values, each keyed by widget name as
            // used in the restore calls below.
            TabsMainApp.appDetails = new Gson().fromJson(json, new TypeToken<HashMap<String, HashMap<String, Object>>>() {
            }.getType());
        }
        // All fifteen seek bars are sized here, whether or not a saved entry exists, so each
        // output group uses the same per-stream maximum.
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Initialise le max des SeekBars
        setMaxVolume(R.id.seekBarDetailMediaOffSpeaker, AudioManager.STREAM_MUSIC, audioManager);
        setMaxVolume(R.id.seekBarDetailRingOffSpeaker, AudioManager.STREAM_RING, audioManager);
        setMaxVolume(R.id.seekBarDetailAlarmOffSpeaker, AudioManager.STREAM_ALARM, audioManager);
        setMaxVolume(R.id.seekBarDetailNotificationOffSpeaker, AudioManager.STREAM_NOTIFICATION, audioManager);
        setMaxVolume(R.id.seekBarDetailSystemOffSpeaker, AudioManager.STREAM_SYSTEM, audioManager);
        setMaxVolume(R.id.seekBarDetailMediaOffHeadset, AudioManager.STREAM_MUSIC, audioManager);
        setMaxVolume(R.id.seekBarDetailRingOffHeadset, AudioManager.STREAM_RING, audioManager);
        setMaxVolume(R.id.seekBarDetailAlarmOffHeadset, AudioManager.STREAM_ALARM, audioManager);
        setMaxVolume(R.id.seekBarDetailNotificationOffHeadset, AudioManager.STREAM_NOTIFICATION, audioManager);
        setMaxVolume(R.id.seekBarDetailSystemOffHeadset, AudioManager.STREAM_SYSTEM, audioManager);
        setMaxVolume(R.id.seekBarDetailMediaOffBluetooth, AudioManager.STREAM_MUSIC, audioManager);
        setMaxVolume(R.id.seekBarDetailRingOffBluetooth, AudioManager.STREAM_RING, audioManager);
        setMaxVolume(R.id.seekBarDetailAlarmOffBluetooth, AudioManager.STREAM_ALARM, audioManager);
        setMaxVolume(R.id.seekBarDetailNotificationOffBluetooth, AudioManager.STREAM_NOTIFICATION, audioManager);
        setMaxVolume(R.id.seekBarDetailSystemOffBluetooth, AudioManager.STREAM_SYSTEM, audioManager);
        // With no map, or no entry for the package, every widget keeps its layout default apart
        // from the two switches forced on below.
        if (TabsMainApp.appDetails != null) {
            HashMap<String, Object> application = TabsMainApp.appDetails.get(targetPackage);
            if (application!=null) {
                // initialisation des spinners et seekbars concernant le speaker
                restoreSpinner(application, "spinnerDetailMediaOffSpeaker", R.id.spinnerDetailMediaOffSpeaker);
                restoreSpinner(application, "spinnerDetailRingOffSpeaker", R.id.spinnerDetailRingOffSpeaker);
                restoreSpinner(application, "spinnerDetailAlarmOffSpeaker", R.id.spinnerDetailAlarmOffSpeaker);
                restoreSpinner(application, "spinnerDetailNotificationOffSpeaker", R.id.spinnerDetailNotificationOffSpeaker);
                restoreSpinner(application, "spinnerDetailSystemOffSpeaker", R.id.spinnerDetailSystemOffSpeaker);
                restoreSeekBar(application, "seekBarDetailMediaOffSpeaker", R.id.seekBarDetailMediaOffSpeaker, R.id.TxtDetailMediaOffSpeaker);
                restoreSeekBar(application, "seekBarDetailRingOffSpeaker", R.id.seekBarDetailRingOffSpeaker, R.id.TxtDetailRingOffSpeaker);
                restoreSeekBar(application, "seekBarDetailAlarmOffSpeaker", R.id.seekBarDetailAlarmOffSpeaker, R.id.TxtDetailAlarmOffSpeaker);
                restoreSeekBar(application, "seekBarDetailNotificationOffSpeaker", R.id.seekBarDetailNotificationOffSpeaker, R.id.TxtDetailNotificationOffSpeaker);
                restoreSeekBar(application, "seekBarDetailSystemOffSpeaker", R.id.seekBarDetailSystemOffSpeaker, R.id.TxtDetailSystemOffSpeaker);

                // initialisation du switch, des spinners et seekbars concernant le headset
                restoreSwitch(application, "switchDetailTakeOnSpeakerSettingsOffHeadset", R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
                restoreSpinner(application, "spinnerDetailMediaOffHeadset", R.id.spinnerDetailMediaOffHeadset);
                restoreSpinner(application, "spinnerDetailRingOffHeadset", R.id.spinnerDetailRingOffHeadset);
                restoreSpinner(application, "spinnerDetailAlarmOffHeadset", R.id.spinnerDetailAlarmOffHeadset);
                restoreSpinner(application, "spinnerDetailNotificationOffHeadset", R.id.spinnerDetailNotificationOffHeadset);
                restoreSpinner(application, "spinnerDetailSystemOffHeadset", R.id.spinnerDetailSystemOffHeadset);
                restoreSeekBar(application, "seekBarDetailMediaOffHeadset", R.id.seekBarDetailMediaOffHeadset, R.id.TxtDetailMediaOffHeadset);
                restoreSeekBar(application, "seekBarDetailRingOffHeadset", R.id.seekBarDetailRingOffHeadset, R.id.TxtDetailRingOffHeadset);
                restoreSeekBar(application, "seekBarDetailAlarmOffHeadset", R.id.seekBarDetailAlarmOffHeadset, R.id.TxtDetailAlarmOffHeadset);
                restoreSeekBar(application, "seekBarDetailNotificationOffHeadset", R.id.seekBarDetailNotificationOffHeadset, R.id.TxtDetailNotificationOffHeadset);
                restoreSeekBar(application, "seekBarDetailSystemOffHeadset", R.id.seekBarDetailSystemOffHeadset, R.id.TxtDetailSystemOffHeadset);

                // initialisation du switch, des spinners et seekbars concernant le bluetooth
                restoreSwitch(application, "switchDetailTakeOnSpeakerSettingsOffBluetooth", R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
                restoreSpinner(application, "spinnerDetailMediaOffBluetooth", R.id.spinnerDetailMediaOffBluetooth);
                restoreSpinner(application, "spinnerDetailRingOffBluetooth", R.id.spinnerDetailRingOffBluetooth);
                restoreSpinner(application, "spinnerDetailAlarmOffBluetooth", R.id.spinnerDetailAlarmOffBluetooth);
                restoreSpinner(application, "spinnerDetailNotificationOffBluetooth", R.id.spinnerDetailNotificationOffBluetooth);
                restoreSpinner(application, "spinnerDetailSystemOffBluetooth", R.id.spinnerDetailSystemOffBluetooth);
                restoreSeekBar(application, "seekBarDetailMediaOffBluetooth", R.id.seekBarDetailMediaOffBluetooth, R.id.TxtDetailMediaOffBluetooth);
                restoreSeekBar(application, "seekBarDetailRingOffBluetooth", R.id.seekBarDetailRingOffBluetooth, R.id.TxtDetailRingOffBluetooth);
                restoreSeekBar(application, "seekBarDetailAlarmOffBluetooth", R.id.seekBarDetailAlarmOffBluetooth, R.id.TxtDetailAlarmOffBluetooth);
                restoreSeekBar(application, "seekBarDetailNotificationOffBluetooth", R.id.seekBarDetailNotificationOffBluetooth, R.id.TxtDetailNotificationOffBluetooth);
                restoreSeekBar(application, "seekBarDetailSystemOffBluetooth", R.id.seekBarDetailSystemOffBluetooth, R.id.TxtDetailSystemOffBluetooth);

                //restaure l'edittext du délai
                restoreText(application, "editDelayOff", R.id.editDelayOff);

                //les réglages de l'application ont été trouvés
                présent = true;
            }
        }
        // With no saved entry, both switches start checked. Their listeners are not bound yet, so
        // this neither runs updateHeadsetControls or updateBluetoothControls nor marks unsaved
        // changes. The lock reaches the rows through bindSpinnerWithSwitch when their spinners
        // report a selection.
        if (!présent){
            checkSwitchOn(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
            checkSwitchOn(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        }
        return présent;
    }

    /**
     * Failures are swallowed, matching the restore helpers, so a missing or differently typed view
     * leaves the screen unchanged.
     */
    public void checkSwitchOn(int id){
        try {
            ((SwitchCompat) getView().findViewById(id)).setChecked(true);
        } catch (Throwable t) {
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The four section views are cached once; the header listeners below toggle them between
        // GONE and VISIBLE and swap the arrow icon.
        speakerSection = getView().findViewById(R.id.SectionSpeaker);
        headsetSection = getView().findViewById(R.id.SectionHeadset);
        bluetoothSection = getView().findViewById(R.id.SectionBluetooth);
        settingsSection = getView().findViewById(R.id.SectionSettings);

        getView().findViewById(R.id.HeaderSpeaker).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any visibility other than GONE counts as open, so a click in that state hides
                // the section and shows the down arrow.
                if (speakerSection.getVisibility() == View.GONE) {
                    speakerSection.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    speakerSection.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        getView().findViewById(R.id.HeaderHeadset).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (headsetSection.getVisibility() == View.GONE) {
                    // The first opening of the headset section raises actif by 5, matching its
                    // five spinners, and hasHeadset stops later openings from raising it again.
                    if (!hasHeadset) {
                        hasHeadset = true;
                        actif = actif + 5;
                    }
                    headsetSection.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    headsetSection.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        getView().findViewById(R.id.HeaderBluetooth).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (bluetoothSection.getVisibility() == View.GONE) {
                    // Bluetooth counterpart of the headset rule: the first opening raises actif by
                    // 5, and hasBluetooth prevents any further increase.
                    if (!hasBluetooth) {
                        hasBluetooth = true;
                        actif = actif + 5;
                    }
                    bluetoothSection.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    bluetoothSection.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        getView().findViewById(R.id.HeaderSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (settingsSection.getVisibility() == View.GONE) {
                    settingsSection.setVisibility(View.VISIBLE);
                    ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    settingsSection.setVisibility(View.GONE);
                    ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon)).setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        // targetPackage must be read before loadSettings runs, because loadSettings looks up the
        // saved entry by this name.
        Intent intent = getActivity().getIntent();
        // recupere le nom du package de l'application
        targetPackage = intent.getStringExtra("packageApp");

        //appel la methode permettant de recuperer les valeurs stockés
        loadSettings();

        //creation des listeners pour les spinners
        bindSpinnerToSeekBar(R.id.spinnerDetailMediaOffSpeaker, R.id.seekBarDetailMediaOffSpeaker);
        bindSpinnerToSeekBar(R.id.spinnerDetailRingOffSpeaker, R.id.seekBarDetailRingOffSpeaker);
        bindSpinnerToSeekBar(R.id.spinnerDetailAlarmOffSpeaker, R.id.seekBarDetailAlarmOffSpeaker);
        bindSpinnerToSeekBar(R.id.spinnerDetailNotificationOffSpeaker, R.id.seekBarDetailNotificationOffSpeaker);
        bindSpinnerToSeekBar(R.id.spinnerDetailSystemOffSpeaker, R.id.seekBarDetailSystemOffSpeaker);

        //creation des listener pour afficher les popup à 0%
        bindSeekBarPercent(R.id.seekBarDetailMediaOffSpeaker, R.id.TxtDetailMediaOffSpeaker);
        bindSeekBarPercent(R.id.seekBarDetailRingOffSpeaker, R.id.TxtDetailRingOffSpeaker);
        bindSeekBarPercent(R.id.seekBarDetailAlarmOffSpeaker, R.id.TxtDetailAlarmOffSpeaker);
        bindSeekBarPercent(R.id.seekBarDetailNotificationOffSpeaker, R.id.TxtDetailNotificationOffSpeaker);
        bindSeekBarPercent(R.id.seekBarDetailSystemOffSpeaker, R.id.TxtDetailSystemOffSpeaker);

        //creation d'un seul listener pour le switch de casque
        bindHeadsetSwitch();

        //creation des listeners pour les spinners du casque
        bindSpinnerWithSwitch(R.id.spinnerDetailMediaOffHeadset, R.id.seekBarDetailMediaOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        // All five headset rows share the headset switch, so one toggle refreshes them together
        // through updateHeadsetControls.
        bindSpinnerWithSwitch(R.id.spinnerDetailRingOffHeadset, R.id.seekBarDetailRingOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerWithSwitch(R.id.spinnerDetailAlarmOffHeadset, R.id.seekBarDetailAlarmOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerWithSwitch(R.id.spinnerDetailNotificationOffHeadset, R.id.seekBarDetailNotificationOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerWithSwitch(R.id.spinnerDetailSystemOffHeadset, R.id.seekBarDetailSystemOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

        //creation des listener pour afficher les popup à 0% pour le casque
        bindSeekBarPercent(R.id.seekBarDetailMediaOffHeadset, R.id.TxtDetailMediaOffHeadset);
        bindSeekBarPercent(R.id.seekBarDetailRingOffHeadset, R.id.TxtDetailRingOffHeadset);
        bindSeekBarPercent(R.id.seekBarDetailAlarmOffHeadset, R.id.TxtDetailAlarmOffHeadset);
        bindSeekBarPercent(R.id.seekBarDetailNotificationOffHeadset, R.id.TxtDetailNotificationOffHeadset);
        bindSeekBarPercent(R.id.seekBarDetailSystemOffHeadset, R.id.TxtDetailSystemOffHeadset);

        //creation d'un seul listener pour le switch du bluetooth
        bindBluetoothSwitch();

        //creation des listeners pour les spinners du bluetooth
        bindSpinnerWithSwitch(R.id.spinnerDetailMediaOffBluetooth, R.id.seekBarDetailMediaOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        // All five Bluetooth rows share the Bluetooth switch; while it is checked, their spinners
        // and seek bars stay disabled.
        bindSpinnerWithSwitch(R.id.spinnerDetailRingOffBluetooth, R.id.seekBarDetailRingOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerWithSwitch(R.id.spinnerDetailAlarmOffBluetooth, R.id.seekBarDetailAlarmOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerWithSwitch(R.id.spinnerDetailNotificationOffBluetooth, R.id.seekBarDetailNotificationOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerWithSwitch(R.id.spinnerDetailSystemOffBluetooth, R.id.seekBarDetailSystemOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

        //creation des listener pour afficher les popup à 0% pour le bluetooth
        bindSeekBarPercent(R.id.seekBarDetailMediaOffBluetooth, R.id.TxtDetailMediaOffBluetooth);
        bindSeekBarPercent(R.id.seekBarDetailRingOffBluetooth, R.id.TxtDetailRingOffBluetooth);
        bindSeekBarPercent(R.id.seekBarDetailAlarmOffBluetooth, R.id.TxtDetailAlarmOffBluetooth);
        bindSeekBarPercent(R.id.seekBarDetailNotificationOffBluetooth, R.id.TxtDetailNotificationOffBluetooth);
        bindSeekBarPercent(R.id.seekBarDetailSystemOffBluetooth, R.id.TxtDetailSystemOffBluetooth);

        //signale une modification quand le délai change
        watchEditText(R.id.editDelayOff);

        super.onActivityCreated(savedInstanceState);
    }

    //crée la vue du fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.app_detail_off, container,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
