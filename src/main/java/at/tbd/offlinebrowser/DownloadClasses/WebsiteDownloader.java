/*
 * Downloads one site's page tree on a worker thread and rewrites it for offline reading. run()
 * claims the site id in a static set shared by all instances, so a site is fetched by at most one
 * runner at a time. It then calls storePage, which walks img and a elements and recurses through
 * storeLinkedPage, and on success records the download time. mStoredFiles is shared by every step
 * of one run: it removes duplicate URLs, and its size numbers the file names. An IOException from
 * the first page ends in retryLater, which schedules the next try by alarm.
 */
package at.tbd.offlinebrowser.DownloadClasses;

import android.content.Context;
import android.util.Log;

import at.tbd.offlinebrowser.DownloadAlarm;
import at.tbd.offlinebrowser.R;
import at.tbd.offlinebrowser.UrlUtils;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores a website for offline reading in the folder appFilesFolder + site id: the page as
 * index.html, its pictures when asked and the pages it links to down to depth (1: the page
 * alone), with src and href pointing at the stored copies. A failed try sets a later alarm for
 * the same download time.
 */
public class WebsiteDownloader implements Runnable {

    /** Tries of one download time, the first included. */
    public static final int MAX_TRIES = 3;
    private static final int RETRY_MINUTES = 10;

    /**
     * Ids of sites with a run in progress; each run adds and removes only its own id.
     */
    private static final Set<Long> sDownloading = Collections.synchronizedSet(new HashSet<Long>());

    private final String mUrl;
    private final int mDepth;
    private final boolean mDownloadPictures;
    private final Context mContext;
    private final int mTryCount;
    private final long mTimeId;
    private final long mSiteId;
    private final File mFolder;

    /** File name of each stored page and picture by its absolute URL. */
    private final Map<String, String> mStoredFiles = new HashMap<>();

    public WebsiteDownloader(String url, int depth, boolean downloadPictures, Context context,
                             int tryCount, long timeId, long siteId) {
        mUrl = url;
        mDepth = depth;
        mDownloadPictures = downloadPictures;
        mContext = context;
        mTryCount = tryCount;
        mTimeId = timeId;
        mSiteId = siteId;
        mFolder = new File(context.getString(R.string.appFilesFolder) + siteId);
    }

    public static boolean checkIfAlreadyDownloading(long siteId) {
        return sDownloading.contains(siteId);
    }

    @Override
    public void run() {
        // add returns false when another runner holds this id. Returning before the try block
        // keeps the finally from releasing that runner's claim.
        if (!sDownloading.add(mSiteId)) {
            return;
        }
        try {
            mFolder.mkdirs();
            storePage(mUrl, mDepth);

            Site site = OffSiteApplication.getSiteById(mContext, mSiteId);
            site.setLast_download(System.currentTimeMillis());
            OffSiteApplication.getNewDaoSession(mContext).update(site);
        } catch (IOException e) {
            Log.w("DOWNLOAD", "Download of " + mUrl + " failed", e);
            retryLater();
        } finally {
            // Released after success and after IOException alike, so a later scheduled run for the
            // site is not turned away.
            sDownloading.remove(mSiteId);
        }
    }

    private void retryLater() {
        // mTryCount starts at 0. Tries 0 and 1 schedule tries 1 and 2, while try 2 gives 2 + 1 >=
        // 3 and stops, so one download time gets three tries.
        if (mTryCount + 1 >= MAX_TRIES) {
            return;
        }
        Calendar later = Calendar.getInstance();
        // Calendar carries over into the next hour or day, so 23:55 becomes 00:05; only the hour
        // and minute go to the alarm.
        later.add(Calendar.MINUTE, RETRY_MINUTES);
        DownloadAlarm.setAlarm(mContext, mTimeId, later.get(Calendar.HOUR_OF_DAY),
                later.get(Calendar.MINUTE), mTryCount + 1, false);
    }

    /**
     * Stores the page at url, the first one as index.html, and returns its file name.
     */
    private String storePage(String url, int depth) throws IOException {
        Document page = Jsoup.connect(url).get();
        // The name comes from the map size before the put, giving for instance index.html, then
        // picture1, then page2.html. The size grows by one with every new URL, so names do not
        // repeat.
        String fileName = mStoredFiles.isEmpty() ? "index.html" : "page" + mStoredFiles.size() + ".html";
        // Registered before links are followed, so a link back to this page finds its file name
        // instead of recursing forever.
        mStoredFiles.put(url, fileName);
        String domain = UrlUtils.getDomainString(url);

        if (mDownloadPictures) {
            for (Element picture : page.select("img[src]")) {
                String src = UrlUtils.getAbsoluteUrl(picture.attr("src"), domain);
                // A picture already stored is reused. A failed one is not recorded and is fetched
                // again wherever it occurs next.
                String stored = mStoredFiles.containsKey(src) ? mStoredFiles.get(src) : storePicture(src);
                if (stored != null) {
                    picture.attr("src", stored);
                }
            }
        }
        for (Element link : page.select("a[href]")) {
            String href = UrlUtils.getAbsoluteUrl(link.attr("href"), domain);
            String stored = mStoredFiles.get(href);
            // Depth 1 follows no links, but a link to a page already stored in this run is still
            // rewritten to its file.
            if (stored == null && depth > 1) {
                stored = storeLinkedPage(href, depth - 1);
            }
            if (stored != null) {
                link.attr("href", stored);
            }
        }

        // Encoded with the charset Jsoup determined for the page.
        write(fileName, page.outerHtml().getBytes(page.charset()));
        return fileName;
    }

    /**
     * A linked page or picture that fails keeps its online address: null.
     */
    private String storeLinkedPage(String url, int depth) {
        try {
            return storePage(url, depth);
        } catch (IOException e) {
            Log.w("DOWNLOAD", "Page " + url + " not stored", e);
            return null;
        }
    }

    private String storePicture(String src) {
        try {
            // ignoreContentType lets Jsoup accept an image response, and maxBodySize(0) removes
            // the body size limit, so large pictures are not cut off.
            byte[] picture = Jsoup.connect(src).ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes();
            // As in storePage, the name is taken from the size before this URL is put into the
            // map.
            String fileName = "picture" + mStoredFiles.size();
            write(fileName, picture);
            mStoredFiles.put(src, fileName);
            return fileName;
        } catch (IOException e) {
            Log.w("DOWNLOAD", "Picture " + src + " not stored", e);
            return null;
        }
    }

    private void write(String fileName, byte[] content) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(mFolder, fileName));
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }
}
