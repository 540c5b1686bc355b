/*
 * Shows the list of system apps and loads it lazily. onActivityCreated only captures the ListView
 * into the static systemList. The LoadAppsTask for system apps starts the first time the tab
 * becomes visible to the user. Each time the tab is shown, TabsMainApp.appListView and
 * checkedFlags are pointed at this list and at visibleFlags.
 */
package com.mitezo.appvolumecontrolpro;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SystemAppsFragment extends Fragment {

	public static Boolean loaded;
	public static ListView systemList;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_main_system, container, false);
    }
	
	  @Override
	    public void setUserVisibleHint(boolean isVisibleToUser) {
	        super.setUserVisibleHint(isVisibleToUser);

	        if (isVisible()) {
	            if (!isVisibleToUser) {   // If we are becoming invisible, then...

	                Log.d("MyFragment", "Not visible anymore.  Stopping audio.");

	            }
	            else {
	                TabsMainApp.appListView=systemList;
					TabsMainApp.checkedFlags=TabsMainApp.visibleFlags;
					
					// loaded is reset in onCreate, so the system list is queried once per fragment
					// instance, on the first visit.
					if (!loaded) {
						new LoadAppsTask(getActivity()).execute(true);
						loaded=true;
					}
	            }
	        }
	    }
	  

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		systemList = (ListView) getView().findViewById(R.id.listAppSystem);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        loaded=false;
	    }
	
			
}
