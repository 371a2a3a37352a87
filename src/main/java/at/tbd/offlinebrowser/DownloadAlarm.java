/*
 * Schedules, cancels and handles the alarms that start website downloads. setAlarm tags each alarm
 * with a download-time id and a try count, then enables the boot receiver so the alarms can be
 * restored later. When an alarm fires, onReceive looks up the site that owns that time, checks the
 * network, and starts a WebsiteDownloader on its own thread. The downloader gets the try count and
 * the ids passed along with it.
 */
package at.tbd.offlinebrowser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import at.tbd.offlinebrowser.DownloadClasses.WebsiteDownloader;
import at.tbd.offlinebrowser.models.DaoSession;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;

import java.util.Calendar;

public class DownloadAlarm extends BroadcastReceiver
{
    /**
     * Keys for the two extras that setAlarm puts on the intent and onReceive reads back.
     */
    private static final String TRY_COUNT_EXTRA = "TRY_COUNT_EXTRA";
    private static final String TIME_ID_EXTRA = "TIME_ID_EXTRA";


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("ALARM", "STARTED");
        Bundle extras = intent.getExtras();
        // If the extra is absent, Bundle returns 0 here, and 0 for the try count below.
        long timeId = extras.getLong(TIME_ID_EXTRA);
        Site site = getSite(context, timeId);
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no network the alarm is simply dropped; nothing is rescheduled here.
        if(activeNetwork == null)
        {
            return;
        }
        boolean wifiOnly = site.getWifi_only();
        // Sites marked wifi-only are skipped on any other connection type, such as mobile data.
        if(wifiOnly){
            if(activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
                return;
        }
        int tryCount = extras.getInt(TRY_COUNT_EXTRA);
        // The download runs on a new thread so that onReceive can return quickly.
        new Thread(new WebsiteDownloader(site.getUrl(), site.getDepth(),
                site.getDownload_pictures(), context, tryCount, timeId, site.getId())).start();
    }

    private Site getSite(Context context, long timeId) {

        DaoSession daoSession = ((OffSiteApplication)context.getApplicationContext()).GetDaoSession();

        // Resolves the download time by its id, then follows it to the site it belongs to.
        return daoSession.getSiteDlTimeDao().load(timeId).getSite();
    }

    public static void setAlarm(Context context, long timeId, int hour, int minute, int tryCount, boolean repeat)
    {
        AlarmManager am =( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

        Intent intent = new Intent( context, DownloadAlarm.class );
        intent.putExtra(TRY_COUNT_EXTRA, tryCount);
        intent.putExtra(TIME_ID_EXTRA, timeId);
        // The request code keeps the PendingIntents apart, one for each (try count, time id) pair.
        // Scheduling the same pair again reuses that slot and so replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), calculateId(tryCount, (int)timeId), intent, 0 );
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());


        // Only the hour and minute are replaced; the date and seconds stay those of the current
        // moment, unless that time has already passed today: then it is tomorrow's.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Example: with hour 7, minute 30 and the time now 08:15, 07:30 today is already past, so
        // the alarm moves to 07:30 tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        // A repeating alarm fires every day from that time on; otherwise one exact alarm fires
        // once.
        if (repeat)
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pi);
        else
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);


        ComponentName receiver = new ComponentName(context, BootAlarmStarter.class);
        PackageManager pm = context.getPackageManager();

        // Enabling the boot receiver lets BootAlarmStarter restore these alarms after a restart;
        // DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);


    }

    // Cancels the daily alarm of a download time and its retries, as setAlarm made them
    public static void cancelAlarm(Context context, long timeId)
    {
        AlarmManager am =( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        // The intent carries no extras, yet it still matches: Intent equality ignores extras, so
        // only the request code picks out the alarm.
        for (int tryCount = 0; tryCount < WebsiteDownloader.MAX_TRIES; tryCount++)
            am.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), calculateId(tryCount, (int)timeId), new Intent( context, DownloadAlarm.class ), 0 ));
    }

    // Cantor pairing of try count and time id, giving a distinct request code per pair
    private static int calculateId(int try_count, int id)
    {
        // Example: try count 1 with time id 2 gives 0.5·3·4 + 2 = 8.
        return (int) (0.5 * (try_count + id) * (try_count + id + 1) + id );
    }

}
