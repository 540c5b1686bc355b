/*
 * Binds each row of the app list to its name, package name, icon and on/off switch, and handles a
 * switch being flipped. `getView` reads three lists by the same row position and caches each row's
 * sub-views in a `ViewHolder`. `OnOffHandler` climbs from the switch to its `ListView` to find the
 * row's position, then records the new state in `MainApp.listSwitchStatus`. If the package already
 * has a saved rule, the handler saves the state through `MainApp.savedatanew`; otherwise it opens
 * `TabsDetailApp` so a rule can be made.
 */
package com.mitezo.appvolumecontrolpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class AppListAdapterNew extends BaseAdapter {
    Activity context;
    /**
     * `data`, `icons` and `SwitchStatus` are all read with the same position, so entry n of each
     * must describe the same app; `BackgroundLoadListView` fills them in step.
     */
    ArrayList<HashMap<String, Object>> data;
    private final ArrayList<Drawable> icons;
    /**
     * `BackgroundLoadListView` passes `MainApp.listSwitchStatus` here, the same list
     * `OnOffHandler` updates, so a flipped switch keeps its state when its row is recycled.
     */
    private final ArrayList<Boolean> SwitchStatus;

    public AppListAdapterNew(Activity context, ArrayList<HashMap<String, Object>> data, ArrayList<Drawable> icons, ArrayList<Boolean> SwitchStatus) {
        this.context = context;
        this.data = data;
        this.icons = icons;
        this.SwitchStatus=SwitchStatus;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Declare Variables
        LayoutInflater inflater = context.getLayoutInflater();
        ViewHolder viewHolder;

        // A null `convertView` means there is no recycled row: inflate one and keep its sub-views
        // in the tag so later binds skip the `findViewById` lookups.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.app_list, null);

            viewHolder = new ViewHolder();

            viewHolder.iconApp = (ImageView) convertView.findViewById(R.id.iconApp);
            viewHolder.nomApp = (TextView) convertView.findViewById(R.id.nomApp);
            viewHolder.packageApp = (TextView) convertView.findViewById(R.id.packageApp);
            viewHolder.sw = (SwitchCompat) convertView.findViewById(R.id.etatApp);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }

        // Every map must hold `"nomApp"` and `"packageApp"`; a missing key returns null and
        // `toString` throws.
        viewHolder.nomApp.setText(data.get(position).get("nomApp").toString());
        viewHolder.packageApp.setText(data.get(position).get("packageApp").toString());
        viewHolder.iconApp.setImageDrawable(icons.get(position));

        // The listener is removed first so that `setChecked` on a recycled row does not fire the
        // previous row's listener and run `OnOffHandler` for the wrong app.
        viewHolder.sw.setOnCheckedChangeListener(null);

        // If `SwitchStatus` is shorter than `data`, rows past its end show as off instead of
        // failing.
        if (SwitchStatus.size()>position && SwitchStatus.get(position)) {
            viewHolder.sw.setChecked(true);
        } else {
            viewHolder.sw.setChecked(false);
        }

        viewHolder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                OnOffHandler(context,buttonView);
            }});


        return convertView;
    }

    public class ViewHolder {
        public ImageView iconApp;
        public TextView nomApp;
        public TextView packageApp;
        public SwitchCompat sw;
    }

    public void OnOffHandler(Context applicationcontext, View v) {
        SwitchCompat sw = (SwitchCompat) v;
        //récupération de la vue de base de l'item
        View parentrow = (View) v.getParent();
        //récupération du container layout de l'item
        View blocApp = (View) parentrow.getParent();
        //récupération de l'objet liste
        ListView list = (ListView) blocApp.getParent();
        //récupération de la position de la vue du container de l'item
        final int positionrelative = list.getPositionForView(blocApp) - list.getFirstVisiblePosition();
        // The absolute position indexes `listSwitchStatus` and is passed to the detail screen.
        final int position = list.getPositionForView(blocApp);

        //récupération des composants de l'item dans la liste principale
        final SwitchCompat etatapp = (SwitchCompat) MainApp.list.getChildAt(positionrelative).findViewById(R.id.etatApp);
        final TextView packageapp = (TextView) MainApp.list.getChildAt(positionrelative).findViewById(R.id.packageApp);
        final TextView nomapp = (TextView) MainApp.list.getChildAt(positionrelative).findViewById(R.id.nomApp);
        // Stores the state at the absolute position so `getView` restores it when this row is
        // bound again.
        MainApp.listSwitchStatus.set(position,etatapp.isChecked());


            // A non-null entry in `mapSaved` means a rule exists, so only the on/off state is
            // saved. Otherwise the first visible row is kept in `CurrentListPosition`, which
            // `BackgroundLoadListView` passes to `setSelection` when it refreshes the list.
            if ((MainApp.mapSaved != null) && MainApp.mapSaved.get(packageapp.getText().toString())!=null)
                MainApp.savedatanew(applicationcontext, packageapp.getText().toString(),etatapp.isChecked());
            else {
                // pas encore de règle : ouverture de l'écran de détail
                MainApp.CurrentListPosition=list.getFirstVisiblePosition();
                Toast.makeText(applicationcontext, applicationcontext.getString(R.string.MainRuleNotCreated), Toast.LENGTH_LONG).show();
                Intent myIntent = new Intent(applicationcontext.getApplicationContext(), TabsDetailApp.class);
                myIntent.putExtra("packageApp", packageapp.getText().toString());
                myIntent.putExtra("nomApp", nomapp.getText().toString());
                myIntent.putExtra("etatApp", etatapp.isChecked());
                myIntent.putExtra("position", position);

                applicationcontext.startActivity(myIntent);
            }
        }

}
