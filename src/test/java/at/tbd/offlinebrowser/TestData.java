/*
 * Test fixture with a local HTTP server and static helpers that seed the database and wait for
 * asynchronous results. The server serves three fixed resources that link to one another by
 * absolute URL. It starts in the constructor and runs until close, and being AutoCloseable it fits
 * try-with-resources. Every answer is counted in requests and then blocks on gate, which lets a
 * test hold a download while it is still in progress.
 */
package at.tbd.offlinebrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import at.tbd.offlinebrowser.models.DaoSession;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;
import at.tbd.offlinebrowser.models.SiteDlTime;
import at.tbd.offlinebrowser.siteListClasses.OfflineSiteList;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Stored sites and a small website on 127.0.0.1 for the tests. */
public class TestData implements AutoCloseable {

    private final HttpServer server;
    /** index.html shows picture.png and links page2.html, all by absolute URL. */
    public final String url;
    public final String base;
    public final AtomicInteger requests = new AtomicInteger();
    /** Each answer waits until this opens. */
    public volatile CountDownLatch gate = new CountDownLatch(0);

    public TestData() throws IOException {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        url = base + "index.html";
        serve("index.html", "<html><body><img src=\"" + base + "picture.png\"><a href=\"" + base
                + "page2.html\">next</a></body></html>");
        // page2 links back to index, so a download follows a cycle.
        serve("page2.html", "<html><body><a href=\"" + url + "\">back</a></body></html>");
        serve("picture.png", "PNG");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext("/" + path, exchange -> {
            requests.incrementAndGet();
            try {
                // Blocks until the test counts the current latch down. The initial latch has count
                // 0, so answers pass at once.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "image/png");
            // The exact length is sent before the body, and the client reads that many bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static DaoSession session() {
        return ((OffSiteApplication) RuntimeEnvironment.getApplication()).GetDaoSession();
    }

    /** Stores a site with one download time, 06:30, and an empty stored-copy folder. */
    public static SiteDlTime storeSite(String name, String url, int depth, boolean wifiOnly, boolean pictures, Long lastDownload) {
        Site site = new Site(null, url, depth, wifiOnly, pictures, name, lastDownload);
        // The insert gives the site its id, which the time row and the folder use next.
        session().insert(site);
        SiteDlTime time = new SiteDlTime(null, 6, 30, site.getId());
        session().insert(time);
        // Removes files left by an earlier test that used the same site id, so checks of
        // downloaded files start from an empty folder.
        deleteFolder(folder(site.getId()));
        return time;
    }

    public static File folder(long siteId) {
        return new File(RuntimeEnvironment.getApplication().getString(R.string.appFilesFolder) + siteId);
    }

    private static void deleteFolder(File folder) {
        // listFiles is null when the folder does not exist. Only entries directly inside are
        // deleted, then the folder itself.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    /** The list's rows, once the AsyncTask that loads them has handed them over. */
    public static RecyclerView rows(OfflineSiteList list) {
        RecyclerView rows = list.findViewById(R.id.SiteList);
        // Idles the main looper up to 50 times until the list has rows. Returns even when none
        // arrived and leaves the check to the caller.
        for (int i = 0; i < 50 && rows.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to about 10 s, then fails through the assert if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Last download time as a new session reads it from the database. */
    public static long lastDownload(long siteId) {
        return OffSiteApplication.getSiteById(RuntimeEnvironment.getApplication(), siteId).getLast_download();
    }
}
