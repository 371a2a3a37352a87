package at.tbd.offlinebrowser;

import static at.tbd.offlinebrowser.TestData.session;
import static at.tbd.offlinebrowser.TestData.storeSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import at.tbd.offlinebrowser.models.SiteDlTime;
import at.tbd.offlinebrowser.models.SiteDlTimeDao;
import at.tbd.offlinebrowser.siteListClasses.OfflineSiteList;
import at.tbd.offlinebrowser.siteListClasses.SimpleDividerItemDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class OfflineSiteListTest {

    private OfflineSiteList list;
    private RecyclerView rows;

    private void open() {
        list = Robolectric.setupActivity(OfflineSiteList.class);
        rows = TestData.rows(list);
    }

    private String text(int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameAndLastDownloadOfEverySite() {
        Calendar downloaded = Calendar.getInstance();
        downloaded.set(2026, Calendar.MAY, 4, 13, 5, 9);
        storeSite("Never", "http://example.com", 1, false, false, 0L);
        storeSite("Once", "http://example.org", 1, false, false, downloaded.getTimeInMillis());
        storeSite("Unknown", "http://example.net", 1, false, false, null);

        open();

        assertEquals(3, rows.getChildCount());
        assertEquals("Never", text(0, R.id.SiteTitle));
        assertEquals("Last download: never yet", text(0, R.id.LastDownload));
        assertEquals("Once", text(1, R.id.SiteTitle));
        assertEquals("Last download: 04.Mai, 13:05:09", text(1, R.id.LastDownload));
        assertEquals("Last download: never yet", text(2, R.id.LastDownload));
        assertTrue(rows.getItemDecorationAt(0) instanceof SimpleDividerItemDecoration);

        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
    }

    @Test
    public void editOpensTheFormForTheSite() {
        long siteId = storeSite("Example", "http://example.com", 1, false, false, 0L).getFkSiteId();
        open();

        rows.getChildAt(0).findViewById(R.id.EditButton).performClick();

        Intent intent = shadowOf(list.getApplication()).getNextStartedActivity();
        assertEquals(NewWebsiteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(siteId), intent.getStringExtra(list.getString(R.string.UPDATE_EXTRA_ID)));
    }

    @Test
    public void deleteRemovesTheRowTheSiteItsTimesAlarmsAndFiles() throws Exception {
        long keptId = storeSite("Kept", "http://example.com", 1, false, false, 0L).getFkSiteId();
        SiteDlTime gone = storeSite("Gone", "http://example.org", 1, false, false, 0L);
        long goneId = gone.getFkSiteId();
        DownloadAlarm.setAlarm(RuntimeEnvironment.getApplication(), gone.getId(), 6, 30, 0, true);
        TestData.folder(goneId).mkdirs();
        new File(TestData.folder(goneId), "index.html").createNewFile();
        open();

        View delete = rows.getChildAt(1).findViewById(R.id.DeleteButton);
        delete.performClick();
        delete.performClick();

        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse(TestData.folder(goneId).exists());
        assertTrue(shadowOf((AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertNull(session().getSiteDao().load(goneId));
        assertEquals(0, session().getSiteDlTimeDao().queryBuilder()
                .where(SiteDlTimeDao.Properties.FkSiteId.eq(goneId)).count());
        assertEquals(1, session().getSiteDlTimeDao().count());
        assertEquals(keptId, (long) session().getSiteDao().loadAll().get(0).getId());
    }

    @Test
    public void redownloadStoresTheSite() throws Exception {
        try (TestData web = new TestData()) {
            long siteId = storeSite("Web", web.url, 1, false, false, 0L).getFkSiteId();
            open();

            rows.getChildAt(0).findViewById(R.id.RedownloadButton).performClick();

            assertEquals("Download started", ShadowToast.getTextOfLatestToast());
            assertTrue(text(0, R.id.LastDownload).startsWith(list.getString(R.string.currentlyDownloading)));
            TestData.waitFor(() -> TestData.lastDownload(siteId) != 0);
            assertTrue(new File(TestData.folder(siteId), "index.html").exists());
        }
    }
}
