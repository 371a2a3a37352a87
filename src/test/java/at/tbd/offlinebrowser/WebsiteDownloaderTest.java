/*
 * Robolectric tests that run WebsiteDownloader against the local web server of a TestData
 * instance, which each try block closes again. Each test stores a site record with storeSite,
 * builds a downloader from that record's ids and then checks the results. The checks cover the
 * files in the site folder, the recorded last download, any scheduled retry alarms and the
 * server's request count. Runs happen on the test thread except in the concurrency test.
 */
package at.tbd.offlinebrowser;

import static at.tbd.offlinebrowser.TestData.folder;
import static at.tbd.offlinebrowser.TestData.lastDownload;
import static at.tbd.offlinebrowser.TestData.storeSite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import at.tbd.offlinebrowser.DownloadClasses.WebsiteDownloader;
import at.tbd.offlinebrowser.models.SiteDlTime;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WebsiteDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes the record's id and site id so results land on the record that storeSite created;
     * tryCount is the retry counter.
     */
    private WebsiteDownloader downloader(String url, int depth, boolean pictures, int tryCount, SiteDlTime time) {
        return new WebsiteDownloader(url, depth, pictures, app, tryCount, time.getId(), time.getFkSiteId());
    }

    @Test
    public void depthTwoWithPicturesStoresLinkedPagesAndPictures() throws Exception {
        try (TestData web = new TestData()) {
            SiteDlTime time = storeSite("Web", web.url, 2, false, true, 0L);

            downloader(web.url, 2, true, 0, time).run();

            File folder = folder(time.getFkSiteId());
            Document index = Jsoup.parse(new File(folder, "index.html"), "UTF-8");
            // The img src is opened relative to the site folder, so the picture must have been
            // saved locally and its link rewritten to that file.
            File picture = new File(folder, index.select("img").attr("src"));
            assertArrayEquals("PNG".getBytes(), Files.readAllBytes(picture.toPath()));
            Document page2 = Jsoup.parse(new File(folder, index.select("a").attr("href")), "UTF-8");
            // The stored second page links back to the local index.html, showing that links
            // between stored pages are rewritten.
            assertEquals("index.html", page2.select("a").attr("href"));
            assertNotEquals(0, lastDownload(time.getFkSiteId()));
        }
    }

    @Test
    public void depthOneWithoutPicturesStoresThePageAlone() throws Exception {
        try (TestData web = new TestData()) {
            SiteDlTime time = storeSite("Web", web.url, 1, false, false, 0L);

            downloader(web.url, 1, false, 0, time).run();

            File folder = folder(time.getFkSiteId());
            // With depth 1 and no pictures, only the start page is stored, its links stay absolute
            // server URLs and the server sees a single request.
            assertArrayEquals(new String[]{"index.html"}, folder.list());
            Document index = Jsoup.parse(new File(folder, "index.html"), "UTF-8");
            assertEquals(web.base + "picture.png", index.select("img").attr("src"));
            assertEquals(web.base + "page2.html", index.select("a").attr("href"));
            assertEquals(1, web.requests.get());
        }
    }

    @Test
    public void failedTryIsRetriedLaterUntilTheLastTry() throws Exception {
        String url;
        // The server is closed before the download, so every try against url is expected to fail.
        try (TestData web = new TestData()) {
            url = web.url;
        }
        SiteDlTime time = storeSite("Gone", url, 1, false, false, 0L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        downloader(url, 1, false, 0, time).run();

        // A failed first try (tryCount 0) schedules one non-repeating alarm whose intent carries
        // the time id and the next try count, 1.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        assertEquals(0, retry.interval);
        Intent intent = shadowOf(retry.operation).getSavedIntent();
        assertEquals((long) time.getId(), intent.getLongExtra("TIME_ID_EXTRA", -1));
        assertEquals(1, intent.getIntExtra("TRY_COUNT_EXTRA", -1));

        // With tryCount 2, no alarm remains scheduled and no download time is recorded.
        downloader(url, 1, false, 2, time).run();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, lastDownload(time.getFkSiteId()));
    }

    @Test
    public void siteIsNotDownloadedTwiceAtOnce() throws Exception {
        try (TestData web = new TestData()) {
            SiteDlTime time = storeSite("Web", web.url, 1, false, false, 0L);
            // The gate holds the server's response, so the first download stays in progress until
            // countDown.
            web.gate = new CountDownLatch(1);
            Thread first = new Thread(downloader(web.url, 1, false, 0, time));
            first.start();
            TestData.waitFor(() -> web.requests.get() == 1);
            assertTrue(WebsiteDownloader.checkIfAlreadyDownloading(time.getFkSiteId()));

            // A second run while the site is marked as downloading must return without sending a
            // request, so the count stays at 1.
            downloader(web.url, 1, false, 0, time).run();

            web.gate.countDown();
            first.join();
            assertEquals(1, web.requests.get());
            assertFalse(WebsiteDownloader.checkIfAlreadyDownloading(time.getFkSiteId()));
        }
    }
}
