/*
 * Re-registers every stored download schedule with DownloadAlarm once the device finishes booting,
 * reading the SiteDlTime rows through the application's shared DaoSession.
 */
package at.tbd.offlinebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.tbd.offlinebrowser.models.DaoSession;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.SiteDlTime;

import java.util.List;

public class BootAlarmStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            DaoSession mDaoSession = ((OffSiteApplication)context.getApplicationContext()).GetDaoSession();
            List<SiteDlTime> alarms = mDaoSession.getSiteDlTimeDao().loadAll();
            for (SiteDlTime alarm: alarms) {
                // AlarmManager alarms do not survive a reboot, so each saved row is scheduled
                // again from its id, hour and minutes.
                DownloadAlarm.setAlarm(context, alarm.getId(), alarm.getHour(), alarm.getMinutes(), 0, true);
            }
        }
    }
}
