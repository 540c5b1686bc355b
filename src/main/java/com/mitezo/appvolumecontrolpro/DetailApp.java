/*
 * Edits the volume rule of one app, whose package name and on/off state come in the launching
 * intent. `onCreate` sets up the screen, then `ReadAppDetails` sizes every seek bar to its audio
 * stream's maximum volume and restores the saved controls. Those values come from the JSON stored
 * under `"configAppDetails"` in default shared preferences. The save menu action gathers every
 * control into a map keyed by control name and puts the status switch into `MainApp.mapSaved`. It
 * then writes both maps back as JSON; the delete action removes the package from both, writes them
 * and starts `MainApp`.
 */
package com.mitezo.appvolumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class DetailApp extends AppCompatActivity {
    String packageName;
    boolean etatApp;
    /**
     * Detail maps of every saved app, keyed by package name. Save and delete rewrite the whole
     * map, so entries of other packages are kept only because this holds all of them.
     */
    HashMap<String,HashMap<String,Object>> ConfigAppDetails;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_detail);
        //on récupère le package passé en paramètre par l'écran appelant
        Intent i = getIntent();
        packageName = i.getStringExtra("packageApp");
        // Without the extra, the status switch starts off.
        etatApp = i.getBooleanExtra("etatApp", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(packageName);
        // The status switch is the value `SaveAppDetails` writes into `mapSaved`, which the main
        // list reads to set each row's switch.
        Switch autoActivity = (Switch) findViewById(R.id.switchDetailStatus);
        autoActivity.setChecked(etatApp);

        // Runs after `setContentView` because it looks up the layout's controls by id.
        ReadAppDetails();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action; save and delete fall
            // through to the superclass call below.
            return true;
        } else if (id == R.id.action_save) {
            SaveAppDetails();
        } else if (id == R.id.action_delete) {
            DeleteAppDetails();
        }

        return super.onOptionsItemSelected(item);
    }

    public void SaveAppDetails() {
        // Each key is the control's own id name, and `ReadAppDetails` uses the same keys, so a
        // renamed key would no longer be restored.
        HashMap<String,Object> map=new HashMap<String,Object>();

        map.put("switchDetailMediaOn", ((Switch) findViewById(R.id.switchDetailMediaOn)).isChecked());
        // Progress is stored as a boxed `Integer`, but Gson reads any number in an `Object`-typed
        // map back as a `Double`, which is why `RestoreSeekbarValue` casts to `Double`.
        map.put("seekBarDetailMediaOn", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailMediaOn)).getProgress());

        map.put("switchDetailRingOn", ((Switch) findViewById(R.id.switchDetailRingOn)).isChecked());
        map.put("seekBarDetailRingOn", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailRingOn)).getProgress());

        map.put("switchDetailAlarmOn", ((Switch) findViewById(R.id.switchDetailAlarmOn)).isChecked());
        map.put("seekBarDetailAlarmOn", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailAlarmOn)).getProgress());

        map.put("switchDetailNotificationOn", ((Switch) findViewById(R.id.switchDetailNotificationOn)).isChecked());
        map.put("seekBarDetailNotificationOn", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailNotificationOn)).getProgress());

        map.put("switchDetailSystemOn", ((Switch) findViewById(R.id.switchDetailSystemOn)).isChecked());
        map.put("seekBarDetailSystemOn", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailSystemOn)).getProgress());

        // The delay is kept as the text typed, not parsed, so an empty or non-numeric entry is
        // stored as it is.
        map.put("editDelayOn", ((EditText) findViewById(R.id.editDelayOn)).getText().toString());

        map.put("switchDetailMediaOff", ((Switch) findViewById(R.id.switchDetailMediaOff)).isChecked());
        map.put("seekBarDetailMediaOff", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailMediaOff)).getProgress());

        map.put("switchDetailRingOff", ((Switch) findViewById(R.id.switchDetailRingOff)).isChecked());
        map.put("seekBarDetailRingOff", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailRingOff)).getProgress());

        map.put("switchDetailAlarmOff", ((Switch) findViewById(R.id.switchDetailAlarmOff)).isChecked());
        map.put("seekBarDetailAlarmOff", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailAlarmOff)).getProgress());

        map.put("switchDetailNotificationOff", ((Switch) findViewById(R.id.switchDetailNotificationOff)).isChecked());
        map.put("seekBarDetailNotificationOff", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailNotificationOff)).getProgress());

        map.put("switchDetailSystemOff", ((Switch) findViewById(R.id.switchDetailSystemOff)).isChecked());
        map.put("seekBarDetailSystemOff", (Integer) ((SeekBar) findViewById(R.id.seekBarDetailSystemOff)).getProgress());

        map.put("editDelayOff", ((EditText) findViewById(R.id.editDelayOff)).getText().toString());
        // These switches are stored without a matching seek bar value.
        map.put("switchDetailMediaOffOld", ((Switch) findViewById(R.id.switchDetailMediaOffOld)).isChecked());
        map.put("switchDetailRingOffOld", ((Switch) findViewById(R.id.switchDetailRingOffOld)).isChecked());
        map.put("switchDetailAlarmOffOld", ((Switch) findViewById(R.id.switchDetailAlarmOffOld)).isChecked());
        map.put("switchDetailNotificationOffOld", ((Switch) findViewById(R.id.switchDetailNotificationOffOld)).isChecked());
        map.put("switchDetailSystemOffOld", ((Switch) findViewById(R.id.switchDetailSystemOffOld)).isChecked());

        // `ConfigAppDetails` is null when nothing was stored under `"configAppDetails"` before,
        // since `ReadAppDetails` then gets no map back from Gson.
        if (ConfigAppDetails==null)
            ConfigAppDetails=new HashMap<String,HashMap<String,Object>>();
        MainApp.mapSaved.remove(packageName);
        // `mapSaved` holds only each package's on/off state; the full settings go into
        // `ConfigAppDetails` below.
        MainApp.mapSaved.put(packageName, ((Switch) findViewById(R.id.switchDetailStatus)).isChecked());

        ConfigAppDetails.remove(packageName);
        ConfigAppDetails.put(packageName,map);

        SharedPreferences preferenceSettings= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
        // Both preference keys are written whole from the in-memory maps, so the stored JSON
        // always matches them after a save.
        preferenceEditor.putString("configAppDetails", new Gson().toJson(ConfigAppDetails));
        preferenceEditor.putString("configApp", new Gson().toJson(MainApp.mapSaved));
        // `commit` writes synchronously, so the values are stored before this method returns.
        preferenceEditor.commit();
    }


    public void DeleteAppDetails() {

            // The package is dropped from both maps, so afterwards the main list treats it as
            // having no rule and a switch flip opens the detail screen again.
            if (MainApp.mapSaved!=null)
                MainApp.mapSaved.remove(packageName);

        if (ConfigAppDetails!=null)
            ConfigAppDetails.remove(packageName);

        SharedPreferences preferenceSettings= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
        preferenceEditor.putString("configAppDetails", new Gson().toJson(ConfigAppDetails));
        preferenceEditor.putString("configApp", new Gson().toJson(MainApp.mapSaved));
        preferenceEditor.commit();

        // After deleting, the main screen is started anew instead of staying on this one.
        Intent myIntent = new Intent(getApplicationContext(), MainApp.class);
        startActivity(myIntent);
    }


    public boolean ReadAppDetails() {
        boolean ReadSuccess = false;

            SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
            // The empty default means an absent key yields no map, which the null check further
            // down handles.
            ConfigAppDetails = new Gson().fromJson(preferenceSettings.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>() {
            }.getType());
            HashMap<String,Object> ConfigPackageDetails;


            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            //types seekbars manager
            //1 :AudioManager.STREAM_SYSTEM
            //2 :AudioManager.STREAM_RING
            //3 :AudioManager.STREAM_MUSIC
            //4 :AudioManager.STREAM_ALARM
            //5 :AudioManager.STREAM_NOTIFICATION

            RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOn, 3,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailRingOn, 2,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOn, 4,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOn, 5,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOn, 1,audioManager);

            RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOff, 3,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailRingOff, 2,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOff, 4,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOff, 5,audioManager);
            RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOff, 1,audioManager);


            // Every maximum is set above before any progress is restored, because `setProgress`
            // clamps to the seek bar's current maximum.
            if (ConfigAppDetails != null) {
                ConfigPackageDetails = ConfigAppDetails.get(packageName);

                // With no saved entry for this package, the controls keep their layout defaults
                // and the method returns false.
                if (ConfigPackageDetails != null) {
                    //éléments du layout détails restaurés
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOn", R.id.switchDetailMediaOn);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOn", R.id.switchDetailRingOn);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOn", R.id.switchDetailAlarmOn);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOn", R.id.switchDetailNotificationOn);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOn", R.id.switchDetailSystemOn);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOff", R.id.switchDetailMediaOff);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOff", R.id.switchDetailRingOff);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOff", R.id.switchDetailAlarmOff);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOff", R.id.switchDetailNotificationOff);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOff", R.id.switchDetailSystemOff);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOffOld", R.id.switchDetailMediaOffOld);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOffOld", R.id.switchDetailRingOffOld);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOffOld", R.id.switchDetailAlarmOffOld);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOffOld", R.id.switchDetailNotificationOffOld);
                    RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOffOld", R.id.switchDetailSystemOffOld);

                    //éléments du layout détails restaurés
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOn", R.id.seekBarDetailMediaOn);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOn", R.id.seekBarDetailRingOn);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOn", R.id.seekBarDetailAlarmOn);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOn", R.id.seekBarDetailNotificationOn);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOn", R.id.seekBarDetailSystemOn);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOff", R.id.seekBarDetailMediaOff);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOff", R.id.seekBarDetailRingOff);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOff", R.id.seekBarDetailAlarmOff);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOff", R.id.seekBarDetailNotificationOff);
                    RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOff", R.id.seekBarDetailSystemOff);

                    RestoreEditTextValue(ConfigPackageDetails, "editDelayOn", R.id.editDelayOn);
                    RestoreEditTextValue(ConfigPackageDetails, "editDelayOff", R.id.editDelayOff);

                    // True only when the package had a saved entry; missing or wrongly typed
                    // single values do not change this, since each restore swallows its own error.
                    ReadSuccess = true;
                }
            }
        return ReadSuccess;
    }

    public void RestoreSeekbarMaxValue(int seekbarID,int streamType,AudioManager audiomanager) {
        SeekBar monseekbar= (SeekBar) findViewById(seekbarID);
        // The seek bar then runs in the stream's volume steps; for example, if the stream reports
        // 15, progress ranges from 0 to 15.
        monseekbar.setMax(audiomanager.getStreamMaxVolume(streamType));
    }


    public void RestoreSeekbarValue(HashMap<String,Object> ConfigPackageDetails,String paramName,int seekbarID) {
        try {
            SeekBar monseekbar = (SeekBar) findViewById(seekbarID);
            // A missing key gives null, and `intValue` on it throws; the catch leaves the seek bar
            // at its current value.
            monseekbar.setProgress(((Double)ConfigPackageDetails.get(paramName)).intValue());
        } catch (Throwable e) {}
    }



    public void RestoreSwitchValue(HashMap<String,Object> ConfigPackageDetails,String paramName,int switchId) {
        try {
            Switch monswitch = (Switch) findViewById(switchId);
            // Gson returns JSON booleans as `Boolean`; a missing key gives null, unboxing it
            // throws, and the catch leaves the switch unchanged.
            monswitch.setChecked((boolean) ConfigPackageDetails.get(paramName));
        } catch (Throwable e) {}
    }


    public void RestoreEditTextValue(HashMap<String,Object> ConfigPackageDetails,String paramName,int edittextId) {
        try {
            EditText monedittext = (EditText) findViewById(edittextId);
            // A stored value that is not a string makes the cast throw, which the catch swallows,
            // leaving the field's text as it was.
            monedittext.setText((String) ConfigPackageDetails.get(paramName));
        } catch (Throwable e) {}
    }

}
