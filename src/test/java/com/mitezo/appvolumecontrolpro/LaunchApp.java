/*
 * Installs two user apps and one system app, grants both permissions and starts TabsMainApp. It
 * waits until every adapter item has a row, then walks the toolbar title, the tabs, the rows and
 * any open dialog. Last, it draws the whole window into a bitmap. NATIVE graphics mode makes draw
 * produce real pixels, and the fixed qualifiers give a known screen size.
 */
package com.mitezo.appvolumecontrolpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the phone and launches the app from its launcher activity, then
 * prints what the screen shows and saves a picture of it as target/launch-screen.png. Run it with
 * mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Phone.installApp("com.example.maps", "Maps", false);
        Phone.installApp("com.example.camera", "Camera", false);
        Phone.installApp("com.android.settings", "Settings", true);
        Phone.grantAll();

        TabsMainApp activity = Robolectric.buildActivity(TabsMainApp.class).setup().get();
        final ListView list = activity.findViewById(R.id.listAppInstalled);
        // The list fills after setup returns, so this polls until the adapter exists and every
        // item has a child view; only then can the loop below read all rows.
        Phone.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.mytoolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        // The name, package and switch of each row are read through the row layout's ids nomApp,
        // packageApp and etatApp.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.nomApp)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.packageApp)).getText()
                    + " | switch " + (((SwitchCompat) row.findViewById(R.id.etatApp)).isChecked() ? "on" : "off"));
        }
        // A dialog may be open at start; only one still showing is printed, and its title is found
        // by firstText because it is a custom view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + firstText(dialog.getWindow().getDecorView()));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi one dp is two pixels, so the
        // 360dp width becomes 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launch-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The dialogs set their title as a custom view: the first text in the window. */
    private static CharSequence firstText(View view) {
        // A visible TextView ends the search at that node even when its text is empty. The loop
        // below then skips empty results and tries the next child, so the first non-empty visible
        // text in depth-first order wins.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) return ((TextView) view).getText();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CharSequence text = firstText(group.getChildAt(i));
                if (text != null && text.length() > 0) return text;
            }
        }
        // Null when nothing under this view shows text, for example a group holding only images.
        return null;
    }
}
