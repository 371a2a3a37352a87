/*
 * AsyncTask that turns every Site row into a SiteListItem off the main thread and then hands the
 * list to the activity's adapter on the main thread. It queries through the application's shared
 * session and uses only the first parameter, a url prefix.
 */
package at.tbd.offlinebrowser.siteListClasses;

import android.content.Context;
import android.os.AsyncTask;

import at.tbd.offlinebrowser.models.DaoSession;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

class SqlOfflineSite extends AsyncTask<String, Void, ArrayList<SiteListItem>>  {

    private final OfflineSiteList mSiteListClass;
    private final DaoSession mDaoSession;

    SqlOfflineSite(OfflineSiteList siteListClass, Context appContext) {
        mSiteListClass = siteListClass;
        mDaoSession = ((OffSiteApplication)appContext).GetDaoSession();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected ArrayList<SiteListItem> doInBackground(String... Params){
        ArrayList<SiteListItem> offUrls = new ArrayList<>();

        QueryBuilder<Site> queryBuilder = mDaoSession.getSiteDao().queryBuilder();

        List<Site> results = queryBuilder.list();

        for (Site item : results){
            SiteListItem site = new SiteListItem();

            site.Id = item.getId();
            site.SiteName = item.getName();
            // With a prefix of "/files/" and id 7, the url becomes "/files/7/index.html".
            site.Url = Params[0] + item.getId()+ "/index.html";
            // A site without a last download time is listed, but it cannot be opened or deleted
            // from the list.
            site.Exists = (item.getLast_download() != null);
            site.LastDownloadTime = item.getLast_download();


            offUrls.add(site);
        }

        return offUrls;
    }

    @Override
    protected void onPostExecute(ArrayList<SiteListItem> offUrls) {
        mSiteListClass.mSiteListAdapter.swap(offUrls);
    }
}
