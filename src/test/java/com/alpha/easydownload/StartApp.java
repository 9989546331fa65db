/*
 * Runs the app the way a launcher would and prints a text view of each screen instead of asserting
 * anything. It resolves the launcher activity through the package manager, registers Service1 with
 * Run.service, waits for the bind, then prints Main's views and notification title. It then taps
 * New Search and prints Search's views and menu titles. show walks the view tree depth first and
 * skips hidden views together with their children.
 */
package com.alpha.easydownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app under Robolectric as a launcher would and prints what its screens show:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is looked up rather than named, so the printout follows whatever
        // the manifest declares; it is cast to Main below.
        String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Run.service();
        Activity main = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        Run.until(() -> ((Main) main).service != null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        show(main);
        System.out.println("Notification: " + shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());
        System.out.println("\n> tap \"New Search\"");
        main.findViewById(R.id.butNew).performClick();
        // Search is built from the intent that Main started, as the system would do on that tap.
        Activity search = Robolectric.buildActivity(Search.class, shadowOf(main).getNextStartedActivity()).setup().get();
        show(search);
        Menu menu = shadowOf(search).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("  menu: " + menu.getItem(i).getTitle());
        server.stop();
    }

    static void show(Activity activity) {
        System.out.println("\n== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        show(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        // Checked buttons print (x) and unchecked ones ( ), empty TextViews print nothing, and
        // lists print their item count.
        if (view instanceof CompoundButton) System.out.println(indent + name + " (" + (((CompoundButton) view).isChecked() ? "x" : " ") + ") " + ((TextView) view).getText());
        else if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(indent + name + ": " + ((TextView) view).getText());
        else if (view instanceof ListView) System.out.println(indent + name + ": " + ((ListView) view).getCount() + " items");
        else if (name.equals("SearchView")) System.out.println(indent + "SearchView (search box)");
        // SearchView's inner widgets are not walked, so the search box prints as a single line.
        if (view instanceof ViewGroup && !name.equals("SearchView")) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
