/*
 * Robolectric tests of the dictionary screen reached from Overview's menu: the first-open
 * question, sample and full downloads, a broken and a cancelled download, search, page buttons and
 * the premium offer. setUp builds zip archives in memory, serves them, points gaffiotActivity's
 * two static URLs at that server and starts Overview. Each test then opens the screen through
 * Overview's menu. State between steps lives in the "myData" preferences and the app's files dir,
 * which downloaded() prefills as a finished download would. Download tests wait on AsyncTask's
 * serial executor before checking results.
 */
package nick.oliver.latinvocablereviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The JDK's HTTP server on 127.0.0.1 stands in for the archive host; page n of a test archive is
 * an image n + 1 pixels wide, so the width tells which page is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GaffiotTest {
    /**
     * Started in setUp on a free port and stopped in stopServer after each test.
     */
    HttpServer server;
    /**
     * Holds the /slow.zip handler mid-body until counted down; stopServer counts it down so no
     * handler thread is left blocked.
     */
    CountDownLatch slowHost = new CountDownLatch(1);
    Overview overview;
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three pages and a three-word glossary; the same bytes also feed /broken.zip and
        // /slow.zip.
        byte[] sample = zip(3, "a", "bellum", "gens");
        serve("/sample.zip", sample);
        // The full glossary lists "bellum" twice; downloadsSampleThenFullArchive expects the index
        // to keep both entries.
        serve("/full.zip", zip(5, "a", "bellum", "bellum", "gens", "rosa"));
        // Only the first half of the sample, so the archive's end, where a zip keeps its central
        // directory, never arrives; the test expects this to count as a failed download.
        serve("/broken.zip", Arrays.copyOf(sample, sample.length / 2));
        // Announces the full length but sends only 100 bytes, then waits up to 10 seconds on
        // slowHost before the rest, so a download stays in progress long enough to be cancelled.
        server.createContext("/slow.zip", exchange -> {
            exchange.sendResponseHeaders(200, sample.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sample, 0, 100);
                out.flush();
                slowHost.await(10, TimeUnit.SECONDS);
                out.write(sample, 100, sample.length - 100);
            } catch (InterruptedException ignored) {
            }
        });
        // A cached pool gives exchanges their own threads, so a blocked /slow.zip handler does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Static fields, so every gaffiotActivity created later in the test uses these URLs.
        gaffiotActivity.gaffiotZippedUrl10 = host + "/sample.zip";
        gaffiotActivity.gaffiotZippedUrlPremium = host + "/full.zip";
        // Static flag that premiumOfferFinishesOnlyOnYes sets to true; reset so it does not carry
        // into later tests.
        Overview.comeBackAfterPremiumClick = false;
        // setup() runs create, start and resume, so Overview's options menu exists for open().
        overview = Robolectric.buildActivity(Overview.class).setup().get();
        context = overview.getApplicationContext();
        prefs = context.getSharedPreferences("myData", 0);
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting, then stop(0) stops the server without a grace
        // period.
        slowHost.countDown();
        server.stop(0);
    }

    /**
     * Each request gets a 200 with a Content-Length equal to the body's size.
     */
    void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static byte[] png(int page) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(page + 1, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Entries are 0.png to (pages - 1).png, then glossary.txt with one word per line; duplicates
     * stay as given.
     */
    static byte[] zip(int pages, String... glossary) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int n = 0; n < pages; n++) {
                zip.putNextEntry(new ZipEntry(n + ".png"));
                zip.write(png(n));
            }
            zip.putNextEntry(new ZipEntry("glossary.txt"));
            zip.write(String.join("\n", glossary).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Pages and index as a finished download leaves them. */
    void downloaded(String flag, int pages, String... index) throws Exception {
        // Uses the GaffiotExtractedFile<n>.png names that downloadsSampleThenFullArchive finds
        // after a real download.
        for (int n = 0; n < pages; n++) {
            try (FileOutputStream out = context.openFileOutput("GaffiotExtractedFile" + n + ".png", 0)) {
                out.write(png(n));
            }
        }
        // The flag and index are what the screen reads on opening to decide it has a download.
        prefs.edit().putBoolean(flag, true).putStringSet("indexSet", new HashSet<>(Arrays.asList(index))).apply();
    }

    /**
     * Builds the screen from the Intent that Overview actually started, so it receives what the
     * launcher sends.
     */
    gaffiotActivity open() {
        shadowOf(overview).getOptionsMenu().performIdentifierAction(R.id.action_gaffiot, 0);
        return Robolectric.buildActivity(gaffiotActivity.class, shadowOf(overview).getNextStartedActivity()).setup().get();
    }

    /**
     * Runs everything queued on the main looper, such as dialog dismissals and posted results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click so the button's listener and anything it posted have run before the
     * test asserts.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Reverses png(): width minus one is the page index, e.g. a 4-pixel-wide bitmap is page 3.
     */
    static int shownPage(gaffiotActivity screen) {
        ImageView view = (ImageView) screen.findViewById(R.id.gaffiotView);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() - 1;
    }

    /** Waits until the download task has left its background work, then runs what it posted. */
    static void downloadEnded() throws Exception {
        // SERIAL_EXECUTOR runs tasks one after another, so this countdown runs only after the
        // tasks queued before it are done; idle then runs what they posted to the main looper. The
        // 10-second limit fails the test instead of hanging it.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        idle();
    }

    void waitFor(String flag) throws Exception {
        downloadEnded();
        // The flag name doubles as the failure message.
        assertTrue(flag, prefs.getBoolean(flag, false));
    }

    @Test
    public void firstOpenAsksAccordingToNetworkAndDownloads() throws Exception {
        gaffiotActivity screen = open();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.downloadGaffiotText), message(question));
        assertEquals(context.getString(R.string.full), question.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(context.getString(R.string.sample), question.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(question, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());

        downloaded("downloaded10", 3);
        prefs.edit().putInt("selectedPage", 2).apply();
        screen = open();
        question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.downloadGaffiotTextBig), message(question));
        assertEquals(context.getString(android.R.string.yes), question.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, question.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(question, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(screen.isFinishing());
        assertEquals(2, shownPage(screen));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screen is expected to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clears the sample flag so the screen acts as on a first open, now offline.
        prefs.edit().putBoolean("downloaded10", false).apply();
        screen = open();
        question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.internetForGaffiot), message(question));
        click(question, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadsSampleThenFullArchive() throws Exception {
        // Kept to restore the working URL after the broken-download check.
        String sampleUrl = gaffiotActivity.gaffiotZippedUrl10;
        gaffiotActivity.gaffiotZippedUrl10 = sampleUrl.replace("sample", "broken");
        open();
        // Negative is the Sample button of the first-open question.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        downloadEnded();
        assertEquals(context.getString(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("downloaded10", false));
        // A failed download must leave neither the flag nor an index behind.
        assertFalse(prefs.contains("indexSet"));

        gaffiotActivity.gaffiotZippedUrl10 = sampleUrl;
        gaffiotActivity screen = open();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Captured before waiting so the test can check that the end of the download dismissed it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor("downloaded10");
        assertFalse(progress.isShowing());
        for (int n = 0; n < 3; n++) {
            assertTrue(new File(context.getFilesDir(), "GaffiotExtractedFile" + n + ".png").exists());
        }
        // The archive is expected to be removed once its pages are extracted.
        assertFalse(new File(context.getFilesDir(), "GaffiotZipFile").exists());
        assertEquals(new HashSet<>(Arrays.asList("a", "bellum", "gens")), prefs.getStringSet("indexSet", null));
        // A new download opens on page 0.
        assertEquals(0, shownPage(screen));
        assertFalse(prefs.getBoolean("downloaded1700", false));

        screen = open();
        // Positive is the full-archive offer shown once the sample exists.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("downloaded1700");
        assertTrue(new File(context.getFilesDir(), "GaffiotExtractedFile4.png").exists());
        // full.zip lists "bellum" twice; the expected index holds "bellumbellum" for the second
        // one, so the set keeps both entries.
        assertEquals(new HashSet<>(Arrays.asList("a", "bellum", "bellumbellum", "gens", "rosa")),
                prefs.getStringSet("indexSet", null));
        assertEquals(0, shownPage(screen));
    }

    @Test
    public void cancelledFirstDownloadClosesTheScreen() throws Exception {
        // The slow path is built from the premium URL, which setUp pointed at the same server.
        gaffiotActivity.gaffiotZippedUrl10 = gaffiotActivity.gaffiotZippedUrlPremium.replace("full", "slow");
        gaffiotActivity screen = open();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancels while the server still holds back most of the archive.
        click(progress, ProgressDialog.BUTTON_NEGATIVE);
        assertFalse(progress.isShowing());
        assertTrue(screen.isFinishing());
        // Lets the server finish so the background task ends before the file checks.
        slowHost.countDown();
        downloadEnded();
        // A cancelled first download leaves no page, archive or flag.
        assertFalse(new File(context.getFilesDir(), "GaffiotExtractedFile0.png").exists());
        assertFalse(new File(context.getFilesDir(), "GaffiotZipFile").exists());
        assertFalse(prefs.getBoolean("downloaded10", false));
    }

    /**
     * Walks the view tree depth first and returns the first SearchView, or null if none is found.
     */
    static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void searchOpensThePageOfAWordOrNumber() throws Exception {
        // Five index words for five pages; the expected pages below follow the words' alphabetical
        // order: a, bellum, gens, rosa, vita are pages 0 to 4.
        downloaded("downloaded1700", 5, "a", "bellum", "gens", "rosa", "vita");
        gaffiotActivity screen = open();
        SearchView search = searchView(screen.getWindow().getDecorView());

        // "Rosa" is expected on rosa's page 3 despite the capital; "hostis" falls between gens and
        // rosa and lands on gens's page 2; a number is read as a 1-based page, so "2" opens page
        // 1.
        search.setQuery("Rosa", true);
        assertEquals(3, shownPage(screen));
        assertEquals(3, prefs.getInt("selectedPage", -1));
        search.setQuery("hostis", true);
        assertEquals(2, shownPage(screen));
        search.setQuery("2", true);
        assertEquals(1, shownPage(screen));

        search.setQuery("vita", true);
        // Clearing the query keeps the page of the last search, vita's page 4, and its saved
        // selectedPage.
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals("", search.getQuery().toString());
        assertEquals(4, shownPage(screen));
        assertEquals(4, prefs.getInt("selectedPage", -1));
    }

    @Test
    public void pageButtonsStopAtFirstAndLastPage() throws Exception {
        downloaded("downloaded10", 2);
        gaffiotActivity screen = open();
        // Declines the full-archive offer so the screen stays open.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Prev on page 0 only shows the firstPage toast.
        shadowOf(screen).clickMenuItem(R.id.action_prev2);
        assertEquals(context.getString(R.string.firstPage), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.action_next2);
        assertEquals(1, prefs.getInt("selectedPage", -1));
        assertEquals(1, shownPage(screen));
        shadowOf(screen).clickMenuItem(R.id.action_prev2);
        assertEquals(0, shownPage(screen));

        // With only the sample flag, page 24 counts as the last page even though just two page
        // files exist.
        prefs.edit().putInt("selectedPage", 24).apply();
        shadowOf(screen).clickMenuItem(R.id.action_next2);
        assertEquals(context.getString(R.string.lastPage), ShadowToast.getTextOfLatestToast());
        assertEquals(24, prefs.getInt("selectedPage", -1));

        // With the full flag the limit is 1702: the step from 1701 is allowed, the next one shows
        // lastPage.
        prefs.edit().putBoolean("downloaded1700", true).putInt("selectedPage", 1701).apply();
        screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_next2);
        assertEquals(1702, prefs.getInt("selectedPage", -1));
        // Clears earlier toasts so the lastPage check can only come from the click below.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_next2);
        assertEquals(context.getString(R.string.lastPage), ShadowToast.getTextOfLatestToast());
        assertEquals(1702, prefs.getInt("selectedPage", -1));
    }

    @Test
    public void premiumOfferFinishesOnlyOnYes() throws Exception {
        downloaded("downloaded1700", 1);
        gaffiotActivity screen = open();
        screen.showGetPremium();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Overview.comeBackAfterPremiumClick);
        assertFalse(screen.isFinishing());
        screen.showGetPremium();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Overview.comeBackAfterPremiumClick);
        assertTrue(screen.isFinishing());
    }
}
