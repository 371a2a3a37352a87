package at.tbd.offlinebrowser;

import static at.tbd.offlinebrowser.TestData.lastDownload;
import static at.tbd.offlinebrowser.TestData.storeSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import at.tbd.offlinebrowser.models.SiteDlTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DownloadAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static long timeId(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getLongExtra("TIME_ID_EXTRA", -1);
    }

    private void fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyAlarmEnablesTheBootReceiverThatRenewsEveryTime() {
        SiteDlTime first = storeSite("First", "http://example.com", 1, false, false, 0L);
        SiteDlTime second = storeSite("Second", "http://example.org", 1, false, false, 0L);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(app.getPackageManager().queryBroadcastReceivers(boot, 0).isEmpty());

        long before = System.currentTimeMillis();
        DownloadAlarm.setAlarm(app, first.getId(), 0, 0, 2, true);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(alarm.triggerAtTime >= before);
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals((long) first.getId(), timeId(alarm));
        assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("TRY_COUNT_EXTRA", -1));

        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();

        Set<Long> renewed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            renewed.add(timeId(scheduled));
        }
        assertEquals(Set.of(first.getId(), second.getId()), renewed);
    }

    @Test
    public void alarmDownloadsOnlyOnASuitableNetwork() throws Exception {
        try (TestData web = new TestData()) {
            SiteDlTime time = storeSite("Web", web.url, 1, true, false, 0L);
            DownloadAlarm.setAlarm(app, time.getId(), 6, 30, 0, true);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

            shadowOf(connectivity).setActiveNetworkInfo(null);
            fire();
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            fire();
            Thread.sleep(500);
            assertEquals(0, web.requests.get());

            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            fire();

            TestData.waitFor(() -> lastDownload(time.getFkSiteId()) != 0);
            assertEquals(1, web.requests.get());
        }
    }
}
