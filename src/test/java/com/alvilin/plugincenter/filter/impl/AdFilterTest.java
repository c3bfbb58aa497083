/*
 * Runs AdFilter against a local HttpServer that serves in-memory files from mFiles, answers HTTP
 * DNS lookups on /d and records each request's path and Host header in mHits, so tests can tell
 * what the filter fetched. Each test starts with ads disabled by params, no HTTP DNS service and a
 * source with qq_vid vid42; check waits for the listener's single answer to one url.
 */
package com.alvilin.plugincenter.filter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.plugincenter.filter.AbstractUrlFilter;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {
    /**
     * LIVE has no #EXT-X-ENDLIST, so the playlist is still open; SHORT closes the same 10-second
     * segment with it.
     */
    private static final String LIVE = "#EXTM3U\n#EXTINF:10,\na.ts\n";
    private static final String SHORT = LIVE + "#EXT-X-ENDLIST\n";
    /**
     * Two segments of 60 and 60.5 seconds, 120.5 in all; the second EXTINF carries a title after
     * the comma.
     */
    private static final String LONG = "#EXTM3U\n#EXTINF:60,\na.ts\n#EXTINF:60.5, b\nb.ts\n#EXT-X-ENDLIST\n";
    private static final int MIB = 1024 * 1024;

    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final List<String> mHits = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Boolean> mAnswers = new LinkedBlockingQueue<>();
    /**
     * Holds back the body of any path containing "slow" until counted down, so one check can stay
     * in flight.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private String mBase;
    private AdFilter mFilter;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHits.add(path + " " + exchange.getRequestHeaders().getFirst("Host"));
            // /d gives two addresses only for dn=ads.invalid and an empty body for any other
            // query; other paths serve mFiles, where null means 404.
            byte[] body = path.equals("/d") ? ("dn=ads.invalid".equals(exchange.getRequestURI().getQuery())
                    ? "127.0.0.1;127.0.0.2" : "").getBytes() : mFiles.get(path);
            // A length of 0 makes HttpServer send chunked, so .chunked paths have no
            // Content-Length; -1 means no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200,
                    body == null ? -1 : path.endsWith(".chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("slow")) {
                    mRelease.await();
                }
                out.write(body == null ? new byte[0] : body);
            } catch (Exception e) {
                // the filter closes the connection without reading a large body
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // The service setting is static, so each test starts without it whatever an earlier test
        // set.
        HttpDnsClient.setServer(null);
        mFilter = new AdFilter(RuntimeEnvironment.getApplication());
        mFilter.setOnFilterListener(new AbstractUrlFilter.OnFilterListener() {
            @Override
            public void onCheckResult(String url, boolean pass) {
                mAnswers.add(pass);
            }
        });
        mFilter.setJsonExtra("source", new JSONObject("{\"qq_vid\":\"vid42\"}"));
        serve("/long.chunked", LONG);
        serve("/short.m3u8", SHORT);
        serve("/live.m3u8", LIVE);
        loadParams("{\"enable_advertising\":0}");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void serve(String path, String body) {
        mFiles.put(path, body.getBytes());
    }

    private void loadParams(String json) {
        serve("/params", json);
        OnlineParamsLoader.load(mBase + "/params");
        // The /params request itself is cleared, so tests count only what the filter fetched.
        mHits.clear();
    }

    private boolean check(String url) throws InterruptedException {
        mFilter.checkUrl(url);
        // A null here means no answer within 30 seconds; the assert reports it instead of an
        // unboxing NullPointerException.
        Boolean pass = mAnswers.poll(30, TimeUnit.SECONDS);
        assertNotNull("no answer for " + url, pass);
        return pass;
    }

    @Test
    public void gatePlaysWithoutProbing() throws Exception {
        new AdFilter(RuntimeEnvironment.getApplication()).checkUrl(mBase + "/short.m3u8");
        // Each case below plays without any request reaching the server, as the final asserts
        // show: an empty url, a url carrying the source's vid, a null source, and an empty source
        // with ads enabled.
        assertTrue(check(""));
        assertTrue(check(mBase + "/short.m3u8?vid=vid42"));
        mFilter.setJsonExtra("source", null);
        assertTrue(check(mBase + "/short.m3u8"));
        mFilter.setJsonExtra("source", new JSONObject());
        loadParams("{\"enable_advertising\":1}");
        assertTrue(check(mBase + "/short.m3u8"));
        assertEquals(0, mAnswers.size());
        assertEquals(0, mHits.size());
    }

    @Test
    public void probeReadsThePlaylist() throws Exception {
        assertTrue(check(mBase + "/long.chunked"));
        serve("/vodhls/1234/a.m3u8", SHORT);
        serve("/vodhls/3456/a.m3u8", SHORT);
        // The same closed 10-second playlist passes under id 1234 and is skipped under 3456, so
        // the path's id counts as well as the content.
        assertTrue(check(mBase + "/vodhls/1234/a.m3u8"));
        assertFalse(check(mBase + "/vodhls/3456/a.m3u8"));
        // a second url checked while the first is still being read leaves the first one's id rule alone
        serve("/vodhls/2345/slow.m3u8", SHORT);
        // Not awaited: its body stays held by mRelease while the next url is checked, and its
        // answer, true, arrives only after the release.
        mFilter.checkUrl(mBase + "/vodhls/2345/slow.m3u8");
        assertTrue(check(mBase + "/vodhls/3456/a.m3u8?vid42"));
        mRelease.countDown();
        assertTrue(mAnswers.poll(30, TimeUnit.SECONDS));
        serve("/page.html", "<html></html>");
        assertFalse(check(mBase + "/page.html"));
    }

    @Test
    public void probeBySizeAndStatus() throws Exception {
        assertFalse(check(mBase + "/missing.m3u8"));
        mFiles.put("/1.5m", new byte[MIB + MIB / 2]);
        mFiles.put("/2m", new byte[2 * MIB]);
        // A 1.5 MiB body is skipped and a 2 MiB one plays, so the size bound lies between them.
        assertFalse(check(mBase + "/1.5m"));
        assertTrue(check(mBase + "/2m"));
    }

    @Test
    public void carouselAndLivePlayOnlyOpenPlaylists() throws Exception {
        mFilter.setBooleanExtra("carousel", true);
        // With carousel set an open playlist plays and a closed one is skipped; live_program then
        // skips even the 2 MiB body that plays otherwise.
        assertTrue(check(mBase + "/live.m3u8"));
        serve("/vodhls/1234/a.m3u8", SHORT);
        assertFalse(check(mBase + "/vodhls/1234/a.m3u8"));
        mFilter.setBooleanExtra("carousel", false);
        mFilter.setBooleanExtra("live_program", true);
        mFiles.put("/2m", new byte[2 * MIB]);
        assertFalse(check(mBase + "/2m"));
    }

    @Test
    public void weboxProbesWhileAdsAreAllowed() throws Exception {
        loadParams("{\"enable_advertising\":1}");
        ShadowBuild.setBrand("WeBox");
        assertFalse(check(mBase + "/short.m3u8"));
    }

    @Test
    public void failuresPlay() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket gives a port nobody listens on, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(check("http://127.0.0.1:" + closedPort + "/short.m3u8"));
        assertTrue(check(mBase.replace("http:", "https:") + "/short.m3u8"));
    }

    @Test
    public void httpDnsSendsToTheServiceAddress() throws Exception {
        HttpDnsClient.setServer(mBase + "/d?dn=");
        String host = "ads.invalid:" + mServer.getAddress().getPort();
        assertTrue(check("http://" + host + "/long.chunked"));
        assertFalse(check("http://" + host + "/short.m3u8"));
        // One /d hit for two checks shows the cached address was reused; the file requests carry
        // ads.invalid and the port in Host, the /d request the real address.
        assertEquals("[/d 127.0.0.1:" + mServer.getAddress().getPort() + ", /long.chunked " + host
                + ", /short.m3u8 " + host + "]", mHits.toString());
    }

    @Test
    public void paramsKeepTheLastGoodLoad() {
        assertEquals(0, OnlineParamsLoader.getInt("enable_advertising", 1));
        assertEquals(5, OnlineParamsLoader.getInt("unknown", 5));
        OnlineParamsLoader.load(mBase + "/none");
        loadParams("not json");
        assertEquals(0, OnlineParamsLoader.getInt("enable_advertising", 1));
    }
}
