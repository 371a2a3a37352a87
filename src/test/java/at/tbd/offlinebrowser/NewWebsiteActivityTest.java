/*
 * Robolectric tests of the form that adds or edits a website. Each test opens NewWebsiteActivity
 * with an intent and changes its views. It then clicks save, cancel or a row's buttons and checks
 * the errors shown, the Site and SiteDlTime rows stored, the alarms in the shadow AlarmManager and
 * the next activity started. open must run before any view helper, since they all read the form
 * field. In each table row the time field is child 0 and the button that removes the row is child
 * 1.
 */
package at.tbd.offlinebrowser;

import static at.tbd.offlinebrowser.TestData.session;
import static at.tbd.offlinebrowser.TestData.storeSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TableLayout;
import android.widget.TableRow;

import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;
import at.tbd.offlinebrowser.models.SiteDlTime;
import at.tbd.offlinebrowser.models.SiteDlTimeDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewWebsiteActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NewWebsiteActivity form;

    private void open(Intent intent) {
        // setClass points the caller's intent at the form, so its action and extras are kept.
        // setup takes the activity through create, start and resume.
        form = Robolectric.buildActivity(NewWebsiteActivity.class, intent.setClass(app, NewWebsiteActivity.class))
                .setup().get();
    }

    private Intent fromMain(String url, String title) {
        return new Intent().putExtra(app.getString(R.string.URL_EXTRA), url)
                .putExtra(app.getString(R.string.TITLE_EXTRA), title);
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    private TableLayout times() {
        return form.findViewById(R.id.new_website_table_layout);
    }

    private EditText timeField(int row) {
        return (EditText) ((TableRow) times().getChildAt(row)).getChildAt(0);
    }

    private List<SiteDlTime> storedTimes(long siteId) {
        // Ordered by hour, so the assertions can index the earliest time as 0.
        return OffSiteApplication.getNewDaoSession(app).getSiteDlTimeDao().queryBuilder()
                .where(SiteDlTimeDao.Properties.FkSiteId.eq(siteId)).orderAsc(SiteDlTimeDao.Properties.Hour).list();
    }

    private void assertStarted(Class<?> activity) {
        // getNextStartedActivity consumes the intent it returns, so successive calls check
        // successive starts.
        assertEquals(activity.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveStoresTheSiteAndEachDistinctTimeWithItsAlarm() {
        open(fromMain("example.com", "Example"));
        // The form opens with one time row, so two clicks give rows 0 to 2.
        form.findViewById(R.id.new_website_add_time).performClick();
        form.findViewById(R.id.new_website_add_time).performClick();
        timeField(0).setText("07:15");
        timeField(1).setText("18:05");
        // Duplicates row 1. The save stores each distinct time once, so it gives two SiteDlTime
        // rows and two alarms.
        timeField(2).setText("18:05");
        ((CheckBox) form.findViewById(R.id.new_website_wifi_only)).setChecked(true);

        form.findViewById(R.id.new_website_save).performClick();

        Site site = session().getSiteDao().loadAll().get(0);
        assertEquals("http://example.com", site.getUrl());
        assertEquals("Example", site.getName());
        assertTrue(site.getWifi_only());
        List<SiteDlTime> times = storedTimes(site.getId());
        assertEquals(2, times.size());
        // Hour order puts 07:15 first and 18:05 second, whose minutes are 5.
        assertEquals(7, (int) times.get(0).getHour());
        assertEquals(5, (int) times.get(1).getMinutes());
        // getSite resolves the time's foreign key to the saved Site.
        assertEquals(site.getName(), times.get(1).getSite().getName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertStarted(MainActivity.class);
    }

    @Test
    public void invalidFieldsShowErrorsAndStoreNothing() {
        // An unparseable URL, an empty title and hour 24 each fail their own check, and all three
        // errors show after one click.
        open(fromMain("not a url", ""));
        timeField(0).setText("24:00");

        form.findViewById(R.id.new_website_save).performClick();

        assertEquals(form.getString(R.string.new_website_url_invalid), field(R.id.new_website_url).getError());
        assertEquals(form.getString(R.string.new_website_name_invalid), field(R.id.new_website_name).getError());
        assertEquals(form.getString(R.string.new_website_time_invalid), timeField(0).getError());
        assertEquals(0, session().getSiteDao().count());
        // A failed save starts no activity, so the form stays open.
        assertNull(shadowOf(app).getNextStartedActivity());

        form.findViewById(R.id.new_website_cancel).performClick();
        assertStarted(MainActivity.class);
    }

    @Test
    public void sharedLinkFillsTheUrl() {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://shared.example.com");
        // Checks that the manifest routes a plain-text share to this form before the form is
        // opened with it.
        assertEquals(NewWebsiteActivity.class.getName(),
                app.getPackageManager().resolveActivity(shared, 0).activityInfo.name);

        open(shared);

        assertEquals("http://shared.example.com", field(R.id.new_website_url).getText().toString());
    }

    @Test
    public void editShowsTheSiteAndSaveReplacesItsTimes() {
        // storeSite gives depth 3, pictures on and a 06:30 time. A second time at 20:45 and an
        // alarm for each time make two rows and two alarms to edit.
        SiteDlTime first = storeSite("Example", "http://example.com", 3, true, true, 0L);
        long siteId = first.getFkSiteId();
        SiteDlTime second = new SiteDlTime(null, 20, 45, siteId);
        session().insert(second);
        DownloadAlarm.setAlarm(app, first.getId(), 6, 30, 0, true);
        DownloadAlarm.setAlarm(app, second.getId(), 20, 45, 0, true);

        // The site id is passed as a String extra.
        open(new Intent().putExtra(app.getString(R.string.UPDATE_EXTRA_ID), String.valueOf(siteId)));

        assertEquals("http://example.com", field(R.id.new_website_url).getText().toString());
        assertEquals("Example", field(R.id.new_website_name).getText().toString());
        assertEquals(3, ((NumberPicker) form.findViewById(R.id.depthPicker)).getValue());
        assertTrue(((CheckBox) form.findViewById(R.id.new_website_download_pictures)).isChecked());
        assertEquals("06:30", timeField(0).getText().toString());
        assertEquals("20:45", timeField(1).getText().toString());

        field(R.id.new_website_name).setText("Renamed");
        ((TableRow) times().getChildAt(1)).getChildAt(1).performClick();
        form.findViewById(R.id.new_website_save).performClick();

        // Still one Site, so saving an edit updates the existing row instead of inserting a new
        // one.
        assertEquals(1, session().getSiteDao().count());
        assertEquals("Renamed", OffSiteApplication.getSiteById(app, siteId).getName());
        List<SiteDlTime> times = storedTimes(siteId);
        assertEquals(1, times.size());
        assertEquals(6, (int) times.get(0).getHour());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only one alarm remains scheduled, so the alarm of the removed time no longer is.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void addedTimeRowIsSetByThePickerAndRemovedByItsButton() {
        open(fromMain("example.com", "Example"));

        form.findViewById(R.id.new_website_add_time).performClick();
        assertEquals(2, times().getChildCount());
        timeField(1).performClick();
        // The dialog that the click requests is shown through the main looper, which is idled
        // before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single-digit hour and minute are shown zero-padded.
        assertEquals("09:05", timeField(1).getText().toString());

        ((TableRow) times().getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, times().getChildCount());
    }
}
