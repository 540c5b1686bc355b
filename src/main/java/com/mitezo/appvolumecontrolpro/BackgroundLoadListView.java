package com.mitezo.appvolumecontrolpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Rebuilds the app list on a background thread, showing loadingPanel while it runs and hiding it
 * afterwards.
 */
public class BackgroundLoadListView extends AsyncTask<Void, Void, Void> {
    private Activity main_activity;

    public BackgroundLoadListView(Activity main_activity) {

        this.main_activity = main_activity;
    }

    @Override
    protected void onPostExecute(final Void result) {
        //after execution give some work on ui (this on Ui Thread)
        main_activity.runOnUiThread(new Runnable() {
            public void run() {
                main_activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        // give some work to ui (this on Ui Thread)
            main_activity.runOnUiThread(new Runnable() {
            public void run() {
            main_activity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        //it is Background Thread
        RefreshAppList();
        return null;
    }

    /**
     * Fills listItem, listIcons and switchStatus in step, one entry each per shown package, so the
     * same index refers to the same app in all three. MainApp.listSwitchStatus takes the new
     * states on the UI thread, with the new adapter, since the shown list reads and writes it.
     */
    public void RefreshAppList(){

        //Chargement dans un arraylist de Map (+ variables du code classiques pour l'affichage de la liste)
        boolean ShowSystemApps = (boolean) MainApp.ConfigSettings.get("ConfigShowSystemApps");
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        ArrayList<Drawable> listIcons = new ArrayList<Drawable>();
        final ArrayList<Boolean> switchStatus = new ArrayList<Boolean>();
        PackageManager packageManager = main_activity.getPackageManager();

        HashMap<String, Object> map;
        List<PackageInfo> applist = getInstalledPackage(main_activity);
        for (int i = 0; i < applist.size(); i++) {
            PackageInfo AppInfo = applist.get(i);
            boolean SystemApp = false;

            if ((AppInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                SystemApp = true;
            } else if ((AppInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                SystemApp = true;
            }

            String PackageName = AppInfo.packageName;

            //Test du paramètre de configuration uniquement relatif auxs applications système
            if (!SystemApp || ShowSystemApps == true) {
                //code qui s'exécute à chaque itération uniquement si l'application n'est pas une application système (ou si l'option d'affichage des applications système est activée)

                Drawable icon = resize(packageManager.getApplicationIcon(AppInfo.applicationInfo));
                String AppName = String.valueOf(packageManager.getApplicationLabel(AppInfo.applicationInfo));

                map = new HashMap<String, Object>();
                boolean RuleActivation=false;
                // A package without a saved rule, or with no saved map at all, shows as off.
                if ((MainApp.mapSaved != null) && MainApp.mapSaved.get(PackageName)!=null) {
                    RuleActivation=(boolean) MainApp.mapSaved.get(PackageName);
                    map.put("etatApp", RuleActivation);//carré de switch actif
                } else {
                    map.put("etatApp", false);//carré de switch inactif
                }

                try {
                    ApplicationInfo ai = packageManager.getApplicationInfo(PackageName, 0);
                    int iconId = ai.icon;
                } catch (final PackageManager.NameNotFoundException e) {
                }

                switchStatus.add(RuleActivation);
                listIcons.add(icon);
                map.put("nomApp", AppName);// nom de l'application
                map.put("packageApp", PackageName); //nom du package de l'application
                listItem.add(map);

            }
        }

        // The adapter gets MainApp.listSwitchStatus itself, so states written to it from the
        // switches appear on redraw.
        final AppListAdapterNew mSchedule = new AppListAdapterNew(main_activity, listItem, listIcons,MainApp.listSwitchStatus);
        main_activity.runOnUiThread(new Runnable() {
            public void run() {
                // Switch states, adapter and scroll position must be set on the UI thread.
                // CurrentListPosition brings back the position kept before the detail screen opened.
                MainApp.listSwitchStatus.clear();
                MainApp.listSwitchStatus.addAll(switchStatus);
                MainApp.list.setAdapter(mSchedule);
                MainApp.list.setSelection(MainApp.CurrentListPosition); //on revient à la dernière position visible de la liste
            }
        });

    }


    //renvoie un arraylist d'applications launchables entièrement installées
    public static List<ApplicationInfo> getInstalledApplication(Context context){
        // Only packages with a launch intent are kept, sorted by display label.
        final PackageManager pm = context.getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
        Intent launchIntent;

        for (ApplicationInfo info : apps) {
            launchIntent = pm.getLaunchIntentForPackage(info.packageName);
            //on prend uniquement les applications lancables par l'utilisateur
            if (launchIntent != null) {
                appInfoList.add(info);
            }
        }
        //on trie par ordre alphabétique
        Collections.sort(appInfoList, new ApplicationInfo.DisplayNameComparator(pm));

        return appInfoList;
    }


    //renvoie la liste des packages installés
    public static List<PackageInfo> getInstalledPackage(Context context){
        final PackageManager pm = context.getPackageManager();
        //get a list of installed apps.
        List<PackageInfo> apps = pm.getInstalledPackages(0);

        //on trie par ordre alphabétique
        final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(pm);
        // PackageInfo has no label comparator of its own, so the sort compares the labels of each
        // package's ApplicationInfo. The returned list is sorted in place.
        Collections.sort(apps, new Comparator<PackageInfo>() {
            public int compare(PackageInfo packageinfo1, PackageInfo packageinfo2) {
            return comparator.compare(packageinfo1.applicationInfo, packageinfo2.applicationInfo);
            }
        });

        return apps;
    }


    //On crée une fonction "resize" qui prend une image et la renvoie dans une autre dimension.
    private Drawable resize(Drawable image) {
        try {
            Bitmap bitmapOrg = ((BitmapDrawable) image).getBitmap();

            // Every icon becomes 128x128 pixels whatever its aspect ratio; false means no bilinear
            // filtering.
            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 128, 128, false);//on corrige toujours le BitmapDrawable en bitmap 128px
            image = new BitmapDrawable(main_activity.getResources(), bitmapResized);
            return image;
        } catch (Throwable e) {
            return image;
        }
    }

}
