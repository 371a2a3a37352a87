/*
 * Backs a RecyclerView list of saved sites. Rows come from the list handed to swap, and until then
 * the count is 0. Each row binds a title, a download-status line and edit, delete and redownload
 * buttons. Title taps open the site's Url through OfflineSiteList, edit starts NewWebsiteActivity,
 * and redownload looks up the site's SiteDlTime row and runs a WebsiteDownloader on a new thread.
 * Delete removes the list entry, the site and SiteDlTime rows, their alarms and the site's file
 * directory, then tells the RecyclerView.
 */
package at.tbd.offlinebrowser.siteListClasses;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import at.tbd.offlinebrowser.DownloadAlarm;
import at.tbd.offlinebrowser.DownloadClasses.WebsiteDownloader;
import at.tbd.offlinebrowser.NewWebsiteActivity;
import at.tbd.offlinebrowser.R;
import at.tbd.offlinebrowser.models.DaoSession;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;
import at.tbd.offlinebrowser.models.SiteDao;
import at.tbd.offlinebrowser.models.SiteDlTime;
import at.tbd.offlinebrowser.models.SiteDlTimeDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class SiteListAdapter extends RecyclerView.Adapter<SiteListAdapter.ViewHolder> {

    /**
     * deleteAt casts this to OffSiteApplication, so it has to be the application object and not an
     * activity.
     */
    private final Context mContext;
    private final OfflineSiteList mSiteListClass;
    /**
     * Stays null until swap is called; getItemCount reports 0 until then.
     */
    private ArrayList<SiteListItem> mDataset;

    SiteListAdapter(OfflineSiteList sitelistclass, Context context){
        mContext = context;
        mSiteListClass = sitelistclass;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View siteView = LayoutInflater.from(context).inflate(R.layout.recycle_item_site, parent, false);
        return new ViewHolder(siteView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Every listener below reads holder.getAdapterPosition() when it runs rather than the
        // bound position, so a click still finds the right item after earlier rows are removed.
        holder.mSiteTitle.setText(mDataset.get(holder.getAdapterPosition()).SiteName);
        holder.mSiteTitle.setTag(mDataset.get(holder.getAdapterPosition()).Url);
        // The line starts with the currently-downloading text when WebsiteDownloader reports a
        // running download for this site id.
        holder.mLastDownload.setText(buildDLTimeText(mDataset.get(holder.getAdapterPosition()).LastDownloadTime, WebsiteDownloader.checkIfAlreadyDownloading(mDataset.get(holder.getAdapterPosition()).Id)));

        holder.mSiteTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps on rows whose Exists is false are ignored.
                if (mDataset.get(holder.getAdapterPosition()).Exists) {
                    mSiteListClass.SwitchToMainWithUrl(mDataset.get(holder.getAdapterPosition()).Url);
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap while the row's removal runs finds no position.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && mDataset.get(holder.getAdapterPosition()).Exists) {
                    deleteAt(holder.getAdapterPosition());
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Long dbId = mDataset.get(holder.getAdapterPosition()).Id;
                Intent intent = new Intent(mContext, NewWebsiteActivity.class);
                // Starting an activity from a context that is not an activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The id goes in as a String under the UPDATE_EXTRA_ID key.
                intent.putExtra(mContext.getString(R.string.UPDATE_EXTRA_ID), String.valueOf(dbId));
                mContext.startActivity(intent);
            }
        });
        
        holder.redownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownloadForSiteId(mDataset.get(holder.getAdapterPosition()).Id);

                // Shows the downloading state right away, next to the old last-download time,
                // without waiting for a rebind.
                holder.mLastDownload.setText(buildDLTimeText(mDataset.get(holder.getAdapterPosition()).LastDownloadTime, true));
            }
        });
    }

    /**
     * A time of null or 0 shows the noDownloadTimeYet text instead of a date.
     */
    private String buildDLTimeText(Long lastDownloadTime, boolean currentlyDownloading) {
        String text = "";
        if(currentlyDownloading){
            text += mContext.getString(R.string.currentlyDownloading) + " ";
        }
        text += mContext.getString(R.string.lastDl) + " ";
        // For example, currentlyDownloading true with a time of 0 gives currentlyDownloading,
        // lastDl and noDownloadTimeYet joined by single spaces.
        return text + ((lastDownloadTime == null || lastDownloadTime == 0) ? mContext.getString(R.string.noDownloadTimeYet) : GetDatetimeStringFromMillis(lastDownloadTime));
    }

    private void startDownloadForSiteId(Long id) {
        DaoSession session = OffSiteApplication.getNewDaoSession(mContext);
        QueryBuilder<SiteDlTime> queryBuilder = session.getSiteDlTimeDao().queryBuilder();
        queryBuilder.where(SiteDlTimeDao.Properties.FkSiteId.eq(id));

        // Takes the first SiteDlTime row for the site and throws IndexOutOfBoundsException if
        // there is none. The site itself is reached through that row.
        SiteDlTime time = queryBuilder.list().get(0);
        Site site = time.getSite();

        Toast.makeText(mContext, "Download started", Toast.LENGTH_SHORT).show();
        // Passes the SiteDlTime id and the site id along with the site's url, depth and picture
        // setting.
        new Thread(new WebsiteDownloader(site.getUrl(), site.getDepth(), site.getDownload_pictures(), mContext, 0, time.getId(), site.getId())).start();
    }

    private String GetDatetimeStringFromMillis(Long time) {
        Date date = new Date(time);
        // Uses German month abbreviations, a 24-hour clock and the default time zone. A new
        // formatter is built on every call.
        SimpleDateFormat format = new SimpleDateFormat("dd.MMM, HH:mm:ss", Locale.GERMAN);
        return format.format(date);
    }

    @Override
    public int getItemCount() {
        return (mDataset == null) ? 0 : mDataset.size();
    }

    private void deleteAt(int position) {
        Long dbId = mDataset.get(position).Id;
        // The directory path is the appFilesFolder string with the numeric id appended, so id 7
        // gives that folder string followed by "7".
        String filepath = mContext.getString(R.string.appFilesFolder) + dbId;
        File sitedir = new File(filepath);

        // The entry is removed before the database work, so the position passed to
        // notifyItemRemoved already refers to the following item.
        mDataset.remove(position);

        DaoSession daoSession = ((OffSiteApplication) mContext).GetDaoSession();
        RemoveSiteFromDb(dbId, daoSession);

        // listFiles returns null when the directory does not exist, so a site that was never
        // downloaded skips the loop.
        File[] files = sitedir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        sitedir.delete();

        notifyItemRemoved(position);
        // Rebinds every row from the removed position on, so the rows below show their new data.
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Deletes the site row first, then every SiteDlTime row that refers to it and its alarms. It throws
     * IndexOutOfBoundsException if no site has dbId.
     */
    private void RemoveSiteFromDb(Long dbId, DaoSession daoSession) {
        QueryBuilder<Site> SiteQueryBuilder = daoSession.getSiteDao().queryBuilder();
        SiteQueryBuilder.where(SiteDao.Properties.Id.eq(dbId));
        Site site = SiteQueryBuilder.list().get(0);

        daoSession.delete(site);

        QueryBuilder<SiteDlTime> SiteDlTimeQueryBuilder = daoSession.getSiteDlTimeDao().queryBuilder();
        SiteDlTimeQueryBuilder.where(SiteDlTimeDao.Properties.FkSiteId.eq(dbId));
        List<SiteDlTime> SiteDlTimes = SiteDlTimeQueryBuilder.list();

        for (SiteDlTime siteTime : SiteDlTimes){
            // Alarms are keyed by the SiteDlTime id, which is the same id startDownloadForSiteId
            // passes to WebsiteDownloader.
            DownloadAlarm.cancelAlarm(mContext, siteTime.getId());
            daoSession.delete(siteTime);
        }
    }

    @SuppressWarnings("WeakerAccess")
    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView mSiteTitle;
        final TextView mLastDownload;
        final ImageButton editButton;
        final ImageButton deleteButton;
        final ImageButton redownloadButton;

        ViewHolder(View v) {
            super(v);

            mSiteTitle = (TextView) v.findViewById(R.id.SiteTitle);
            mLastDownload = (TextView) v.findViewById(R.id.LastDownload);
            editButton = (ImageButton) v.findViewById(R.id.EditButton);
            deleteButton = (ImageButton) v.findViewById(R.id.DeleteButton);
            redownloadButton = (ImageButton) v.findViewById(R.id.RedownloadButton);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so deleteAt's removals also change that
     * list. notifyDataSetChanged then rebinds every row.
     */
    void swap(ArrayList<SiteListItem> datas){
        mDataset = datas;
        notifyDataSetChanged();
    }
}
