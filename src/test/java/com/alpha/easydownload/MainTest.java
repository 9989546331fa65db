/*
 * Runs Main under Robolectric against a StandInServer, with a fresh server and Service1 for every
 * test. download opens Main with a VIEW intent, as Search's Download does, and polls until the
 * single task reaches state 5. The tests then check the saved file, the list row, the notification
 * and broadcast, a dropped connection, the exit action and a plain start.
 */
package com.alpha.easydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.golshadi.majid.report.ReportStructure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    StandInServer server;
    Service1 service;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
        // Built before any Main, so Main's bindService receives this instance and the tests can
        // compare main.service with it.
        service = Run.service();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Main as Search's Download opens it, for the song on the stand-in server. */
    Main download() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.base + "/music/Ring%20My%20Bell.mp3")).setPackage("com.alpha.easydownload");
        Main main = Robolectric.buildActivity(Main.class, view).setup().get();
        // State 5 is the one RulesTest maps to status_finished, so this waits for the whole file
        // or fails after 15 seconds.
        Run.until(() -> main.tasks.size() == 1 && main.tasks.get(0).state == 5);
        return main;
    }

    String notification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString();
    }

    @Test
    public void downloadRunsToCompletionAndIsListed() {
        Main main = download();
        ReportStructure task = main.tasks.get(0);
        // 204800 bytes is the full song, the same size SearchTest saves for it, so a file that is
        // cut short fails here.
        assertEquals(204800, new File(task.saveAddress).length());
        ListView list = main.findViewById(R.id.list_view);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ring My Bell.mp3", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("100%", ((TextView) row.findViewById(R.id.tvPercent)).getText().toString());
        assertEquals(R.drawable.status_finished, shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mp3, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals("1 downloads completed", notification(main));
        // The first broadcast sent from the application carries the saved file as a file Uri.
        assertEquals(Uri.fromFile(new File(task.saveAddress)), shadowOf(main.getApplication()).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void lostConnectionIsRetried() {
        // One download connection is dropped, and the file must still end at full length.
        server.dropDownloads = 1;
        Main main = download();
        assertEquals(204800, new File(main.tasks.get(0).saveAddress).length());
    }

    @Test
    public void exitStopsServiceAndClosesMain() {
        Main main = download();
        // ACTION_EXIT goes straight to onStartCommand; Main must then finish through the EXIT
        // broadcast, and the service must stop itself and leave the foreground.
        service.onStartCommand(new Intent(main, Service1.class).setAction(Service1.ACTION_EXIT), 0, 1);
        Run.until(main::isFinishing);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
    @Test
    public void startRunsServiceListsDownloadsAndOpensSearch() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Without VIEW data only the bind is awaited, and the empty list proves that no task was
        // added.
        Run.until(() -> main.service == service);
        assertEquals("EasyDownload is running", notification(main));
        assertEquals(Service1.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(0, ((ListView) main.findViewById(R.id.list_view)).getCount());
        main.findViewById(R.id.butNew).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(Search.class, next).setup().get().findViewById(R.id.butSearch).isShown());
    }
}
