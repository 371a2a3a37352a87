package at.tbd.offlinebrowser.models;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import at.tbd.offlinebrowser.R;

import de.greenrobot.dao.query.QueryBuilder;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports use a dialog whose texts come from string resources.
 */
@ReportsCrashes(
        mailTo = "crash-reports@mailhost.example",
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        mode = ReportingInteractionMode.DIALOG,
        resDialogOkToast = R.string.crash_dialog_ok_toast
)
public class OffSiteApplication extends Application {
    private DaoSession Session;

    @Override
    public void onCreate() {
        super.onCreate();
        // getNewDaoSession opens its sessions on this database.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "offSite-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        Session = daoMaster.newSession();
    }

    /**
     * Null until onCreate has run.
     */
    public DaoSession GetDaoSession() {
        return Session;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Started here rather than in onCreate so that crashes during onCreate are also reported.
        ACRA.init(this);
    }
    
    /**
     * Opens a new session on the application's database on every call. Its identity scope is
     * separate from the application session, so the same row can come back as a different Site
     * instance.
     */
    public static DaoSession getNewDaoSession(Context context){
        SQLiteDatabase db = ((OffSiteApplication) context.getApplicationContext()).Session.getDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
    
    public static Site getSiteById(Context context, long siteId){
        DaoSession session = getNewDaoSession(context);
        QueryBuilder<Site> queryBuilder = session.getSiteDao().queryBuilder();
        queryBuilder.where(SiteDao.Properties.Id.eq(siteId));
        // Throws IndexOutOfBoundsException when no site has this id.
        return queryBuilder.list().get(0);
    }
}
