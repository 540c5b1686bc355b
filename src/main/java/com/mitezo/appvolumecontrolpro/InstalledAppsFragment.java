/*
 * Shows the list of non-system apps and makes it the list that TabsMainApp acts on. onCreate
 * resets loaded. onActivityCreated captures the ListView into the static installedList, points
 * TabsMainApp at it and at enabledFlags, and starts one LoadAppsTask for non-system apps.
 * setUserVisibleHint repoints TabsMainApp whenever this tab is shown again.
 */
package com.mitezo.appvolumecontrolpro;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class InstalledAppsFragment extends Fragment {

	public static Boolean loaded;
	public static ListView installedList;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_main_installed, container, false);
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);

	    if (isVisible()) {
	        if (!isVisibleToUser) {   // If we are becoming invisible, then...

	            Log.d("MyFragment", "Not visible anymore.  Stopping audio.");

	        }
	        else {
	        	
	        	// Enregistre la liste actuellement affichée dans l'interface
				
	        	TabsMainApp.appListView=installedList;
				// Assigns the list reference, so checkedFlags sees every later clear and add that
				// LoadAppsTask makes to enabledFlags.
				TabsMainApp.checkedFlags=TabsMainApp.enabledFlags;
				
	        }
	    }
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("App Volume Control","App Volume Control: Début onActivityCreated");
		installedList = (ListView) getView().findViewById(R.id.listAppInstalled);
		TabsMainApp.appListView = installedList;
		TabsMainApp.checkedFlags=TabsMainApp.enabledFlags;
		
		// loaded is reset only in onCreate, so the load runs once per fragment instance, and the
		// task fills installedList when it finishes.
		if (!loaded) {
			Log.d("App Volume Control","App Volume Control: avant BackgroundLoadListView");
			new LoadAppsTask(getActivity()).execute(false);
			loaded=true;
		}
	  
		super.onActivityCreated(savedInstanceState);
		Log.d("App Volume Control","App Volume Control: Fin onActivityCreated");
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        loaded=false;
	    }
	
			
}
