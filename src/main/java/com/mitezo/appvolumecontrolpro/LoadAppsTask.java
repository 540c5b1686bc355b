/*
 * Builds the sorted list of either system or non-system apps on a background thread and installs
 * it into the matching fragment's ListView. The Boolean passed to execute selects the kind. true
 * feeds SystemAppsFragment.systemList and TabsMainApp.visibleFlags, and false feeds
 * InstalledAppsFragment.installedList and TabsMainApp.enabledFlags. doInBackground stores the
 * choice and calls refreshAppList. refreshAppList rebuilds the flag list in row order, wraps both
 * lists in an AppListAdapter and posts setAdapter to the UI thread. onPreExecute and onPostExecute
 * show and hide the loading panel around the work.
 */
package com.mitezo.appvolumecontrolpro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LoadAppsTask extends AsyncTask<Boolean, Void, Void> {

		private Activity activity = null;
		private Boolean systemApps;
	
		public LoadAppsTask(Activity main) {
			this.activity = main;
		}
		
		/**
		 * Collects the ApplicationInfo of every installed package and sorts it by the label shown
		 * to the user.
		 */
		public static List<ApplicationInfo> getApplications( Context context ) {
			
			Log.d("App Volume Control","App Volume Control: Début getApplicationsInfo");

			List<ApplicationInfo> a = new ArrayList<ApplicationInfo>();
			
			final PackageManager pm = context.getPackageManager();
			
			List<PackageInfo> packages = pm.getInstalledPackages( 0 );
		
			for ( int i = 0; i < packages.size(); i++ ){
			
				a.add(packages.get(i).applicationInfo);
			
			}
	
			Collections.sort( a, new ApplicationInfo.DisplayNameComparator( pm ) );

			Log.d("App Volume Control","App Volume Control: Fin getApplicationsInfo");
			
			return a;
			
		}
		
		public void refreshAppList() {
			
			// Récupéretion des informations de chaque application présente sur le smartphone
			
			Log.d("App Volume Control","App Volume Control: Début RefreshAppList");
			
			ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
			
			final PackageManager pm = activity.getPackageManager();
			int flags;
	
			// Récuperation de tous les informations des applications du smartphone
			List<ApplicationInfo> packages = getApplications(activity);

			// Réinitialisation de la liste des applications permettant de les visualiser dans l'application
			
			if (!systemApps) {
				// Only the flag list for the chosen kind is cleared, and it is refilled in place,
				// because the adapter and TabsMainApp.checkedFlags hold the same list object.
				TabsMainApp.enabledFlags.clear();
			}
			else {
				TabsMainApp.visibleFlags.clear();
			}
			
			boolean system;
			
			// Pour chaque application du smartphone
			
			for ( int i = 0; i < packages.size(); i++ ) {
			
				ApplicationInfo packageInfo = packages.get(i);
		
		        // An app in the system image, or one that shipped there and was later updated,
		        // counts as system; an updated preinstalled app carries FLAG_UPDATED_SYSTEM_APP
		        // and so lands in the system list.
		        flags = packageInfo.flags;
		    
		        // Détection si l'application est une application système
		    
		        if ((flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
		        	system=true; 
		        }
		        else {
		        	system=false;
		        }
				
				CharSequence appName = packageInfo.packageName;
				
				if (system==systemApps) {
					
			        CharSequence applabel = pm.getApplicationLabel(packageInfo);
					String applicationName = String.valueOf(applabel);
					
					HashMap<String,Object> item = new HashMap<String,Object>();
					// Apps with no stored setting start switched off, and the same value goes into
					// both the item and the flag list so the two agree.
					boolean enabled=false;
					
					if (TabsMainApp.appSettings != null && TabsMainApp.appSettings.get(appName.toString()) != null) {
						enabled=(Boolean) TabsMainApp.appSettings.get(appName.toString());
						item.put("etatApp", enabled);
					} else {
						item.put("etatApp", false);
					}
					
					// Enregistrer l'état du bouton d'activation de l'application
					
					if (!systemApps) {
						// One flag is added per listed item, so flag i stays aligned with row i as
						// AppListAdapter expects.
						TabsMainApp.enabledFlags.add(enabled);
					}
					else {
						TabsMainApp.visibleFlags.add(enabled);
					}
				
					item.put("nomApp", applicationName);
					item.put("packageApp", appName );
		        	
				    // Ajout de l'application à la liste d'application à visualiser
					
					list.add(item);
					
				}
			    
			}
	
			final AppListAdapter adapter;

			// Création de la liste des applications à présenter dans l'activité
			
			if (!systemApps) {
				adapter = new AppListAdapter(activity, list, TabsMainApp.enabledFlags);
			}
			else {
				adapter = new AppListAdapter(activity, list, TabsMainApp.visibleFlags);
			}
			
			// Views may only be touched on the UI thread, so the adapter is attached there;
			// setSelection restores the scroll position that onToggle saved before opening the
			// detail screen.
			activity.runOnUiThread(new Runnable() {
	    		public void run() {
			    	if (!systemApps) {
			    		InstalledAppsFragment.installedList.setAdapter(adapter);
			    		InstalledAppsFragment.installedList.setSelection(TabsMainApp.scrollPosition);
			    	}
					else {
				       	SystemAppsFragment.systemList.setAdapter(adapter);
				       	SystemAppsFragment.systemList.setSelection(TabsMainApp.scrollPosition);
					}	
	    		}
	    	});
			
			Log.d("App Volume Control","App Volume Control: Fin RefreshAppList");
			
		}
		
		protected Void doInBackground(Boolean... params) {
			// Chargement de la liste des applications
			
			systemApps=params[0];
			refreshAppList();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	            }
	        });
		}
		
		@Override
	    protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	activity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	            }
	        });
	    }
		
	}
