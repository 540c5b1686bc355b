/*
 * Feeds a ListView with one row per app map (label, package name, icon and an on/off switch) and
 * reacts when the user flips a switch. getView binds row i from items and from switchStates, which
 * share indices. onToggle finds the row's adapter position and writes the new state into
 * switchStates. It then saves the state through TabsMainApp, or opens TabsDetailApp when the
 * package has no stored setting yet. The constructor keeps the caller's lists by reference, so the
 * caller sees every change.
 */
package com.mitezo.appvolumecontrolpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class AppListAdapter extends BaseAdapter {

    Activity activity;

    ArrayList<HashMap<String,Object>> items;
    /**
     * Entry i holds the switch state of row i; rows past the end of a shorter list show as off.
     */
    private final ArrayList<Boolean> switchStates;
    
    public AppListAdapter(Activity act, ArrayList<HashMap<String,Object>> it, ArrayList<Boolean> state) {

    	activity = act;
    	items=it;
    	switchStates=state;

    }

    /**
     * Rescales a bitmap icon to 128 by 128 pixels, without filtering, so all row icons match; any
     * failure, such as an icon that is not a BitmapDrawable failing the cast, returns the icon
     * unchanged.
     */
    private Drawable scaleIcon(Drawable icone) {
		
    	int iconSize = 128;
    	Bitmap bitmap;
    	
		try {
		    bitmap = ((BitmapDrawable) icone).getBitmap();
		    bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
		    return new BitmapDrawable(activity.getResources(), bitmap);
		} catch (Throwable t) {
		    return icone;
		}
	}

    public void onToggle(Context context, View v, ListView listView) {
            SwitchCompat onOffSwitch = (SwitchCompat)v;
            // The switch sits two layout levels below the row view, and the row's parent is the
            // ListView.
            View row = (View) v.getParent();
            row = (View) row.getParent();
            ListView appList = (ListView) row.getParent();
            // getChildAt counts only the visible children, so the first visible position is
            // subtracted from the adapter position: row 13 shown while row 10 is at the top gives
            // child index 3.
            int index=appList.getPositionForView(row) - appList.getFirstVisiblePosition();
            int position = appList.getPositionForView(row);
          
            SwitchCompat rowSwitch = (SwitchCompat) listView.getChildAt(index).findViewById(R.id.etatApp);
        	TextView packageText = (TextView) listView.getChildAt(index).findViewById(R.id.packageApp);
        	TextView nameText = (TextView) listView.getChildAt(index).findViewById(R.id.nomApp);
            
            // Recorded before either branch, so the row keeps its new switch position when it is
            // rebound, even if no rule exists yet.
            switchStates.set(position, rowSwitch.isChecked());
            // No settings map, or no entry for this package, means no volume rule exists, so the
            // state cannot be saved directly.
            if (TabsMainApp.appSettings==null || TabsMainApp.appSettings.get(packageText.getText().toString()) == null) {
        		
            	// Sauvegarde de la position de défilement de la liste en cours
            	TabsMainApp.scrollPosition=appList.getFirstVisiblePosition();
            	
            	// Message indiquant une absence de règle, et naviguation vers l'écran de détail pour créer le premier volume
            	Toast.makeText(context, context.getString(R.string.MainRuleNotCreated), Toast.LENGTH_LONG).show();
        		Intent intent = new Intent(context.getApplicationContext(), TabsDetailApp.class);
        		
        		intent.putExtra("packageApp", packageText.getText().toString());
        		intent.putExtra("nomApp", nameText.getText().toString());
        		intent.putExtra("etatApp", rowSwitch.isChecked());
        		intent.putExtra("position", position);
        		context.startActivity(intent);
           } else {
        		TabsMainApp.saveAppSetting(context, packageText.getText().toString(), rowSwitch.isChecked());
           }
        }

      @Override
      public int getCount() {
        return items.size();
      }

      @Override
      public Object getItem(int position) {
        return items.get(position);
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public View getView(final int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
       
        ViewHolder holder;

        // Recycled rows reuse the ViewHolder kept in the view tag, so the findViewById lookups run
        // only when a row is first inflated.
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.app_list, null);
        	holder = new ViewHolder();
        	holder.icon = (ImageView) convertView.findViewById(R.id.iconApp);
        	holder.appName = (TextView) convertView.findViewById(R.id.nomApp);
        	holder.packageName = (TextView) convertView.findViewById(R.id.packageApp);
        	holder.toggle = (SwitchCompat) convertView.findViewById(R.id.etatApp);
                        
            convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }
     
        holder.appName.setText(items.get(position).get("nomApp").toString());
        holder.packageName.setText(items.get(position).get("packageApp").toString());
       
		try {
			// A package removed since the list was built throws NameNotFoundException and its row
			// shows no icon.
			Drawable icon = activity.getPackageManager().getApplicationIcon(items.get(position).get("packageApp").toString());
			holder.icon.setImageDrawable(scaleIcon(icon));
		} catch (PackageManager.NameNotFoundException e) {
			holder.icon.setImageDrawable(null);
		}
		
		// The listener is detached before setChecked because a recycled row still carries the
		// listener of its previous position, and setting the state would otherwise call onToggle
		// and save a change the user never made.
		holder.toggle.setOnCheckedChangeListener(null);
		if (switchStates.size() > position && switchStates.get(position))
			holder.toggle.setChecked(true);
		else
			holder.toggle.setChecked(false);
        
		holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                      
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {
                	// parent is the ListView this adapter fills, the same list onToggle reaches
                	// through the view hierarchy.
                	ListView listView = (ListView)parent;
                	onToggle(activity, buttonView, listView);
				}
		});
                				
        return convertView;
      }

      public class ViewHolder {
    	    public TextView appName;
    	    public TextView packageName;
    	    public ImageView icon;
    	    public SwitchCompat toggle;
    	  }
      
    }
