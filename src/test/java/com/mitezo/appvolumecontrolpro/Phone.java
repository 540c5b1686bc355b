package com.mitezo.appvolumecontrolpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part for the tests and the start example: installed apps, the accessibility
 * service and Do Not Disturb access, and the wait for work posted to the main looper.
 */
public final class Phone {

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in static fields, which outlive one test in the same sandbox. */
    public static void resetApp() {
        TabsMainApp.appSettings = null;
        TabsMainApp.globalSettings = null;
        TabsMainApp.appDetails = null;
        TabsMainApp.enabledFlags = new ArrayList<>();
        TabsMainApp.visibleFlags = new ArrayList<>();
        TabsMainApp.checkedFlags = null;
        TabsMainApp.scrollPosition = 0;
        MainApp.mapSaved = null;
        MainApp.ConfigSettings = null;
        MainApp.ConfigAppDetails = null;
        MainApp.listSwitchStatus = new ArrayList<>();
        MainApp.CurrentListPosition = 0;
    }

    public static void installApp(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    public static void setAccessibilityService(boolean on) {
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? "com.mitezo.appvolumecontrolpro/com.mitezo.appvolumecontrolpro.WindowChangeDetectingService" : "");
    }

    public static void setDoNotDisturbAccess(boolean granted) {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(granted);
    }

    /** A user's phone: the service enabled and Do Not Disturb access granted. */
    public static void grantAll() {
        setAccessibilityService(true);
        setDoNotDisturbAccess(true);
    }

    /**
     * Runs the main looper until done holds, letting background threads post to it and the
     * looper's clock move on with real time; 5 s at most.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets millis of real time, and at least as much looper time, pass, running what falls due. */
    public static void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
