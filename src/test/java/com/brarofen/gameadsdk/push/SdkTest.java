/*
 * Exercises the push SDK end to end through SdkCore, PushClient and the notification manager, with
 * Robolectric shadows in place of network state, notifications, toasts and started activities.
 * Downloads go to a local server whose /slow path waits until the gate opens, which keeps a task
 * RUNNING through a test. Each broadcast is followed by an idle of the main looper so receivers
 * have run before the assertions.
 */
package com.brarofen.gameadsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brarofen.download2.TestSupport;
import com.brarofen.gameadsdk.core.SdkCore;
import com.brarofen.push2.PushClient;
import com.brarofen.push2.protocol.Download;
import com.brarofen.udid.UDIDUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private static final byte[] APK = "the apk".getBytes();
    /**
     * The action of the broadcasts that notification taps and swipes send; the task id goes in the
     * id extra.
     */
    private static final String TAP =
            "com.brarofen.push_sdk.DownloadNotificationManager.BroadcastReceiver";

    private final CountDownLatch gate = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private DownloadNotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage must read as mounted, or the storage helper gives no place for the APK.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestSupport.serve(gate, exchange -> TestSupport.respond(exchange, APK));
        // On Wi-Fi, so a download push starts RUNNING rather than paused.
        setWifi(true);
        SdkCore.getInstance().init(app);
        manager = SdkCore.getInstance().getPushManager();
    }

    @After
    public void tearDown() {
        // Off Wi-Fi every running download is paused, so none reports into the next test.
        setWifi(false);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        gate.countDown();
        server.stop(0);
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the type of the active network changes; it stays connected either way.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling runs the receivers now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String taskId) {
        // setPackage keeps the intent to this app's receivers; the id is the task's url.
        broadcast(new Intent(TAP).setPackage(app.getPackageName()).putExtra("id", taskId));
    }

    private Notification notificationOf(String taskId) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects each notification's id to be the hash code of its task id.
        return shadowOf(nm).getNotification(taskId.hashCode());
    }

    private String textOf(String taskId) {
        return String.valueOf(notificationOf(taskId).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private DownloadTask push(String url, String title) {
        PushClient.getInstance().onDownloadPush(new Download("apk", url, title));
        // Tasks are looked up by their url.
        return manager.tasks.get(url);
    }

    @Test
    public void downloadPushOnWifiDownloadsAndOpensTheInstaller() throws Exception {
        String url = TestSupport.url(server, "/game.apk");
        DownloadTask task = push(url, "My Game");
        // RUNNING right after the push, and its notification is ongoing, so it can't be swiped
        // away.
        assertEquals(DownloadTask.STATUS_RUNNING, task.status);
        assertTrue((notificationOf(url).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Runs the looper until the download has finished and the installer has been started.
        TestSupport.runUntil(() -> task.status == DownloadTask.STATUS_INSTALLED);
        File apk = new File(task.requestParam.filePath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download"), apk.getParentFile());
        assertEquals(new String(APK), new String(Files.readAllBytes(apk.toPath())));
        // Completion starts an ACTION_VIEW activity for the file with the APK MIME type, and the
        // notification shows the completed text.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("任务完成", textOf(url));

        // Tapping an installed task opens the installer again.
        tap(url);
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());

        // Analytics events are logged under the MobclickAgent tag: the push itself, a start naming
        // the title, and a success.
        List<String> events = ShadowLog.getLogsForTag("MobclickAgent").stream().map(log -> log.msg).toList();
        assertTrue(events.contains("push_download"));
        assertTrue(events.stream().anyMatch(e -> e.contains("status=start") && e.contains("My Game")));
        assertTrue(events.stream().anyMatch(e -> e.contains("status=success")));
    }

    @Test
    public void downloadPushOffWifiWaitsPausedAndOneWithoutUrlOrTypeIsRefused() {
        setWifi(false);
        String url = TestSupport.url(server, "/game.apk");
        // Off Wi-Fi a pushed download is kept PAUSED and its notification shows the paused text.
        assertEquals(DownloadTask.STATUS_PAUSED, push(url, "Later").status);
        assertEquals("暂停", textOf(url));

        push("", "No url");
        // A push with an empty url, and one with an empty type but a new url, both add no task,
        // leaving only the first.
        PushClient.getInstance().onDownloadPush(new Download("", url + "?again", "No type"));
        assertEquals(1, manager.tasks.size());
    }

    @Test
    public void navigatePushOpensThePageWithUrlAndTitle() {
        // The navigate action starts PushActivity with the intent's data as its url and the title
        // extra as its title.
        Intent push = new Intent("phoenix.intent.action.NAVIGATE_TO_PAGE", Uri.parse("http://127.0.0.1/news"))
                .putExtra("title", "News");
        PushClient.getInstance().onIntent(push);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, started).setup().get();
        assertEquals("News", activity.getTitle());
        assertEquals("http://127.0.0.1/news", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }

    private static WebView webViewOf(PushActivity activity) {
        // PushActivity sets its WebView as the whole content view, so it is the content frame's
        // first child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pageHandlersShowAToastAndStartTheImpressionDownloadForThisDevice() {
        // With imprURL present, the impression handler puts this device's udid into the url it is
        // given.
        Intent intent = new Intent(app, PushActivity.class)
                .putExtra(PushActivity.EXTRA_URL, "http://127.0.0.1/ad")
                .putExtra("imprURL", "http://127.0.0.1/impression");
        WebView webView = webViewOf(Robolectric.buildActivity(PushActivity.class, intent).setup().get());
        // The bridge registered under PushSdk is called directly, as the page would call it.
        PushActivity.JsBridge bridge = (PushActivity.JsBridge) shadowOf(webView).getJavascriptInterface("PushSdk");

        bridge.call("toast", "{\"message\":\"Hello\"}", "toastDone");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        // The handler's callback loads the named function as a javascript: url.
        assertEquals("javascript:toastDone()", shadowOf(webView).getLastLoadedUrl());

        bridge.call("impression", "{\"url\":\"" + TestSupport.url(server, "/slow.apk?udid=none&c=1") + "\"}", "shown");
        // The udid value is replaced where it stands and c=1 still follows it; /slow keeps the
        // task RUNNING.
        String expected = TestSupport.url(server, "/slow.apk?udid=" + UDIDUtil.getUDID(app) + "&c=1");
        assertEquals(DownloadTask.STATUS_RUNNING, manager.tasks.get(expected).status);
        assertEquals("javascript:shown()", shadowOf(webView).getLastLoadedUrl());

        // Without an impression extra the page's url is downloaded as given; a payload without one starts nothing.
        intent.removeExtra("imprURL");
        webView = webViewOf(Robolectric.buildActivity(PushActivity.class, intent).setup().get());
        bridge = (PushActivity.JsBridge) shadowOf(webView).getJavascriptInterface("PushSdk");
        String plain = TestSupport.url(server, "/slow.apk?udid=none");
        bridge.call("impression", "{\"url\":\"" + plain + "\"}", "shown");
        bridge.call("impression", "{}", "shown");
        assertEquals(DownloadTask.STATUS_RUNNING, manager.tasks.get(plain).status);
        // Two tasks in all: the first impression download and this plain one.
        assertEquals(2, manager.tasks.size());
    }

    @Test
    public void notificationTapPausesARunningTaskAndResumesAPausedOne() {
        String url = TestSupport.url(server, "/slow.apk");
        DownloadTask task = push(url, "Slow");

        tap(url);
        // Tapping a running task pauses it, and the notification shows the paused text.
        assertEquals(DownloadTask.STATUS_PAUSED, task.status);
        assertEquals("暂停", textOf(url));

        // Swiping the paused notification away leaves the task paused.
        broadcast(new Intent(TAP).setPackage(app.getPackageName()).putExtra("id", url).putExtra("delete", true));
        assertEquals(DownloadTask.STATUS_PAUSED, task.status);

        tap(url);
        // A second tap resumes the paused task.
        assertEquals(DownloadTask.STATUS_RUNNING, task.status);
    }

    @Test
    public void networkChangePausesOffWifiAndResumesOnWifi() {
        String url = TestSupport.url(server, "/slow.apk");
        DownloadTask task = push(url, "Slow");

        setWifi(false);
        // The connectivity broadcast makes the manager read the network type again: off Wi-Fi the
        // running task pauses, and back on Wi-Fi it resumes.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(DownloadTask.STATUS_PAUSED, task.status);

        setWifi(true);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(DownloadTask.STATUS_RUNNING, task.status);
    }
}
