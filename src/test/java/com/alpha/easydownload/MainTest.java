package com.alpha.easydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startRunsServiceListsDownloadsAndOpensSearch() {
        Service1 service = Run.service();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Run.until(() -> main.service == service);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("EasyDownload is running", shadowOf(n).getContentTitle().toString());
        assertEquals(Service1.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(0, ((ListView) main.findViewById(R.id.list_view)).getCount());
        main.findViewById(R.id.butNew).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(Search.class, next).setup().get().findViewById(R.id.butSearch).isShown());
    }
}
