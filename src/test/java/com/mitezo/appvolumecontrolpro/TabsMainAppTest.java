package com.mitezo.appvolumecontrolpro;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsMainAppTest {

    @Test
    public void launchShowsToolbarTitleAndTwoTabs() {
        TabsMainApp activity = Robolectric.buildActivity(TabsMainApp.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.mytoolbar);
        assertEquals("App Volume Control Pro", toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Installed apps", tabs.getTabAt(0).getText().toString());
        assertEquals("System apps", tabs.getTabAt(1).getText().toString());
    }
}
