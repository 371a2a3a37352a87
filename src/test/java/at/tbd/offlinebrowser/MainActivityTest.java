package at.tbd.offlinebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.siteListClasses.OfflineSiteList;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Picks the item from the menu that the activity inflates. */
    private static void clickMenuItem(MainActivity main, int id) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void startsWithOpenDatabaseAndCrashReports() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        OffSiteApplication app = (OffSiteApplication) main.getApplication();
        assertTrue(app.GetDaoSession().getDatabase().isOpen());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertEquals("crash-reports@mailhost.example", ACRA.getConfig().mailTo());
        assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resDialogText());
    }

    @Test
    public void storedSiteChosenInTheListOpensInTheWebView() {
        long siteId = TestData.storeSite("Example", "http://example.com", 1, false, false, 0L).getFkSiteId();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        clickMenuItem(main, R.id.action_offline_sites);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        OfflineSiteList list = Robolectric.buildActivity(OfflineSiteList.class, started.intent).setup().get();
        TestData.rows(list).getChildAt(0).findViewById(R.id.SiteTitle).performClick();

        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        String url = list.getString(R.string.appFilesFolderUrl) + siteId + "/index.html";
        assertEquals(url, result.getStringExtra("url"));
        shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), result);
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void newWebsiteGetsTheShownPage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView web = main.findViewById(R.id.webView);
        web.loadUrl("http://example.com/");

        clickMenuItem(main, R.id.action_new_website);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewWebsiteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://example.com/", intent.getStringExtra(main.getString(R.string.URL_EXTRA)));
        assertEquals(web.getTitle(), intent.getStringExtra(main.getString(R.string.TITLE_EXTRA)));
    }
}
