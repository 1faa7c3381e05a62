/*
 * Drives DownloadManager against a local HTTP server, running the main looper until the listener
 * reports. The server answers by path, so each test picks its outcome through the url: a good or
 * broken body, a 404, or a /slow body held until the gate opens. It covers md5 success and
 * failure, the APK re-fetch with this device's udid, downloads without md5, a pause that reports
 * nothing, and the speed formula.
 */
package com.brarofen.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarofen.base.utils.MD5Utils;
import com.brarofen.download2.DownloadInfo2.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static final byte[] APK = "the real apk".getBytes();
    private static final byte[] BROKEN = "a broken copy".getBytes();

    // What the server was asked for: path and query.
    private final List<String> requested = new CopyOnWriteArrayList<String>();
    /**
     * Single reports from onDownloadChanged; batched gathers the lists from onDownloadsChanged.
     */
    private final List<DownloadInfo2> reported = new ArrayList<DownloadInfo2>();
    private final List<DownloadInfo2> batched = new ArrayList<DownloadInfo2>();
    /**
     * Holds /slow requests; tearDown opens it so no server thread stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private DownloadManager manager;
    private File file;

    @Before
    public void setUp() throws Exception {
        // /missing: 404; /broken: a broken copy, unless this device asks for it; others: the APK
        // (/slow once the gate opens).
        server = TestSupport.serve(gate, exchange -> {
            String target = exchange.getRequestURI().toString();
            requested.add(target);
            if (target.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A broken copy is served only when the query lacks udid=device-1, so the APK re-fetch
            // gets the real file.
            boolean good = !target.startsWith("/broken") || target.contains("udid=device-1");
            TestSupport.respond(exchange, good ? APK : BROKEN);
        });
        manager = new DownloadManager(RuntimeEnvironment.getApplication(), "device-1",
                new DownloadListener() {
                    @Override
                    public void onDownloadChanged(DownloadInfo2 info) {
                        reported.add(info);
                    }

                    @Override
                    public void onDownloadsChanged(List<DownloadInfo2> infos) {
                        batched.addAll(infos);
                    }
                }, "test");
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.apk");
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private DownloadRequestParam param(DownloadRequestParam.Type type, String path, byte[] md5Of)
            throws Exception {
        DownloadRequestParam param = new DownloadRequestParam();
        param.type = type;
        param.url = TestSupport.url(server, path);
        param.filePath = file.getPath();
        // The file must match the digest of md5Of; null means no check.
        param.md5 = md5Of == null ? null : MD5Utils.md5Digest(new ByteArrayInputStream(md5Of));
        return param;
    }

    private DownloadInfo2 download(DownloadRequestParam.Type type, String path, byte[] md5Of)
            throws Exception {
        manager.start(param(type, path, md5Of));
        // The first single report ends the wait, and by then the finished task must already be out
        // of the manager's list.
        TestSupport.runUntil(() -> !reported.isEmpty());
        assertTrue(manager.tasks.isEmpty());
        return reported.get(0);
    }

    @Test
    public void fileMatchingItsMd5Succeeds() throws Exception {
        DownloadInfo2 info = download(DownloadRequestParam.Type.FILE, "/good.bin", APK);

        assertEquals(State.SUCCEED, info.state);
        assertEquals(100, info.progress);
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        assertFalse(batched.isEmpty());
    }

    @Test
    public void fileFailingItsMd5FailsAndIsDeleted() throws Exception {
        DownloadInfo2 info = download(DownloadRequestParam.Type.FILE, "/broken.bin", APK);

        assertEquals(State.FAILED, info.state);
        assertTrue(info.exception.getMessage().startsWith("md5 check"));
        assertFalse(file.exists());
    }

    @Test
    public void withoutMd5AFinishedDownloadSucceedsAndAFailedRequestFails() throws Exception {
        // Without an md5 the broken body still succeeds, since nothing checks it.
        assertEquals(State.SUCCEED, download(DownloadRequestParam.Type.FILE, "/broken.bin", null).state);
        reported.clear();

        DownloadInfo2 info = download(DownloadRequestParam.Type.FILE, "/missing.bin", null);
        assertEquals(State.FAILED, info.state);
        // The request's exception carries the status, as in HTTP 404.
        assertTrue(info.exception.getMessage().contains("404"));
    }

    @Test
    public void appFailingItsMd5IsFetchedAgainForThisDevice() throws Exception {
        // The first fetch lacks a udid, gets the broken copy and fails the md5 of APK; the second,
        // with udid=device-1 after ch=7, gets APK and passes.
        DownloadInfo2 info = download(DownloadRequestParam.Type.APP, "/broken.apk?ch=7", APK);

        assertEquals(State.SUCCEED, info.state);
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        assertEquals("/broken.apk?ch=7&udid=device-1", requested.get(1));
    }

    @Test
    public void appFailingItsMd5TwiceFailsInVerify() throws Exception {
        // No fetch ever serves "another apk", so both copies fail; the old udid is replaced, not
        // kept beside the new one.
        DownloadInfo2 info = download(DownloadRequestParam.Type.APP, "/broken.apk?udid=old",
                "another apk".getBytes());

        assertEquals(State.FAILED, info.state);
        assertTrue(info.exception.getMessage().startsWith("md5 check"));
        assertEquals("/broken.apk?udid=device-1", requested.get(1));
        assertFalse(file.exists());
    }

    @Test
    public void pauseStopsATaskWithoutReport() throws Exception {
        DownloadRequestParam param = param(DownloadRequestParam.Type.FILE, "/slow.bin", null);
        manager.start(param);
        // Waits until a poll reports the task RUNNING while the server still holds its response.
        TestSupport.runUntil(() -> !batched.isEmpty() && batched.get(0).state == State.RUNNING);

        manager.pause(param.url);
        // Opening the gate only after the pause, then running the looper for a second of wall
        // time, would let a late completion report if the pause had not stopped the request.
        gate.countDown();
        long end = System.currentTimeMillis() + 1000L;
        TestSupport.runUntil(() -> System.currentTimeMillis() > end);

        assertTrue(reported.isEmpty());
        assertTrue(manager.tasks.isEmpty());
        // The request was stopped before it wrote anything.
        assertEquals(0, file.length());
    }

    @Test
    public void speedIsTwiceTheAverageSampleOverTheLastFive() {
        SpeedCalculator calculator = new SpeedCalculator();
        // Each sample covers one 500 ms poll, so speed is twice the mean: 10 gives 20, and 10 and
        // 20 average 15, giving 30.
        assertEquals(20, calculator.addSample(10));
        assertEquals(30, calculator.addSample(20));
        for (int i = 0; i < 3; i++) {
            // Three more make five samples: 10, 20, 50, 50, 50.
            calculator.addSample(50);
        }
        // The oldest sample, 10, has left the window: 20 and four samples of 50 remain.
        assertEquals(88, calculator.addSample(50));
    }
}
