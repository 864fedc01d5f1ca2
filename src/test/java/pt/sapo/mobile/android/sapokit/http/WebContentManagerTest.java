/*
 * Drives WebContentManager against the rule's server, whose /feed route labels each body with a
 * running count, so a body shows which download produced it. The tests cover several paths:
 * syncGet caching and tryGet lookups, forced refreshes, async gets reporting through a listener,
 * error responses, and zip bodies unpacked into a folder. They also cover the quick cleanup, which
 * is gated by a timestamp kept in shared preferences. Async results arrive on the main looper, so
 * the helpers idle it or wait on the serial executor.
 */
package pt.sapo.mobile.android.sapokit.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.sapo.mobile.android.sapokit.common.FileUtils;
import pt.sapo.mobile.android.sapokit.common.SharedPreferencesOperations;

@RunWith(RobolectricTestRunner.class)
public class WebContentManagerTest {

    private static final String FEED = "http://feeds.example/feed";
    /**
     * Must be long: 31 * DAY is 2678400000 ms, which is more than an int can hold.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule public LeagueServerRule league = new LeagueServerRule();
    @Rule public TestName name = new TestName();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Incremented once per /feed response, so the bodies read "versão 1", "versão 2" and so on,
     * and get() counts real downloads.
     */
    private final AtomicInteger served = new AtomicInteger();
    private WebContentManager manager;

    @Before
    public void setUp() {
        league.server.route("/feed", ex -> LeagueServer.send(ex, 200, "text/plain; charset=UTF-8", "versão " + served.incrementAndGet()));
        // A fresh id per test: instances outlive a test, and each test has its own cache folder.
        manager = WebContentManager.getInstance(context, name.getMethodName());
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds. It idles the main looper on
     * each round so that posted callbacks such as listeners run, and it fails if the condition
     * never becomes true.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** AsyncTasks run one after another, so this returns once the ones started before are done. */
    static void finishPendingTasks() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        // Blocks with no timeout, so a task that never ends hangs the test instead of failing it.
        latch.await();
    }

    @Test
    public void syncGetCachesAndForcedGetRefreshes() throws Exception {
        // Nothing has been downloaded yet, so the cache lookup finds nothing.
        assertNull(manager.tryGet(FEED));
        File file = manager.syncGet(FEED);
        assertEquals("versão 1", FileUtils.readFileToString(file));
        assertEquals(file, manager.tryGet(FEED));
        assertEquals(file, manager.syncGet(FEED));
        // Four calls but only one hit on the server: the second syncGet and the second tryGet were
        // both answered from the cache.
        assertEquals(1, served.get());

        // The forced get downloads again even though a cached copy exists, so it yields the second
        // body.
        assertEquals("versão 2", FileUtils.readFileToString(manager.syncForceGet(FEED)));
        // Given a time just one ms before now, tryGet returns null even right after the refresh.
        // By this point the first cached file no longer exists.
        assertNull(manager.tryGet(FEED, System.currentTimeMillis() - 1));
        assertFalse(file.exists());
    }

    @Test
    public void asyncGetsCallTheirListener() throws Exception {
        File[] got = new File[2];
        // The first async get downloads "versão 1"; the forced one below downloads again, so
        // got[1] must hold "versão 2".
        manager.asyncGet(FEED, (url, file) -> got[0] = file);
        await(() -> got[0] != null);
        manager.forceAsyncGet(FEED, (url, file) -> got[1] = file);
        await(() -> got[1] != null);
        assertEquals("versão 2", FileUtils.readFileToString(got[1]));
    }

    @Test
    public void errorPageIsNeitherCachedNorReturned() throws Exception {
        league.server.route("/missing", ex -> LeagueServer.send(ex, 404, "text/html", "<h1>Not Found</h1>"));
        // A 404 page gives null from syncGet, leaves nothing for tryGet to find, and also gives
        // null from downloadUrl.
        assertNull(manager.syncGet("http://feeds.example/missing"));
        assertNull(manager.tryGet("http://feeds.example/missing"));
        assertNull(manager.downloadUrl("http://feeds.example/missing"));
    }

    @Test
    public void zipResponseIsUnpackedRefreshedAndCleanedUp() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds a zip with one ordinary entry and one whose name climbs out of the target folder
        // with "../".
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("fotos/etapa.txt"));
            out.write("Peniche".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("../fora.txt"));
            out.write(1);
        }
        league.server.route("/pack", ex -> LeagueServer.send(ex, 200, "application/zip", zip.toByteArray()));
        // For a zip body, syncGet returns a folder holding the unpacked entries instead of a
        // single file.
        File dir = manager.syncGet("http://feeds.example/pack");
        assertTrue(dir.isDirectory());
        assertEquals("Peniche", FileUtils.readFileToString(new File(dir, "fotos/etapa.txt")));
        // fora.txt would land next to the unpacked folder if the "../" entry were written as
        // named.
        assertFalse(new File(dir.getParentFile(), "fora.txt").exists());

        File[] got = new File[1];
        manager.forceAsyncGet("http://feeds.example/pack", (url, file) -> got[0] = file);
        await(() -> got[0] != null);
        // Exactly two requests reach the server: the first syncGet and the forced async refresh.
        assertEquals(2, league.server.getRequests().size());

        // The cleanup (first one on this device: past the TTL) removes the unpacked folder too.
        manager.cleanUpCacheQuick(context);
        // The cleanup's deletion runs on the serial executor, so the test waits for it before
        // checking.
        finishPendingTasks();
        assertFalse(dir.exists());
    }

    @Test
    public void quickCleanupDeletesOnlyAfterTheTtl() throws Exception {
        SharedPreferencesOperations prefs = SharedPreferencesOperations.getInstance(WebContentManager.PREFS_NAME);
        // The key ends with the manager id, which setUp sets to the test name, so it targets this
        // test's instance.
        String key = "lastDeletionTimestamp_" + name.getMethodName();
        File file = manager.syncGet(FEED);
        long now = System.currentTimeMillis();
        // Twenty-nine days is still within the TTL, so the cached file survives the cleanup.
        // Thirty-one days, set below, is past it, so the file is deleted.
        prefs.storeValue(context, key, now - 29 * DAY);
        manager.cleanUpCacheQuick(context);
        finishPendingTasks();
        assertTrue(file.exists());

        prefs.storeValue(context, key, now - 31 * DAY);
        manager.cleanUpCacheQuick(context);
        finishPendingTasks();
        assertFalse(file.exists());
        // A cleanup that deletes stores the current time, so the TTL counts again from that run.
        assertTrue(prefs.retrieveLongValue(context, key, 0) >= now);
    }
}
