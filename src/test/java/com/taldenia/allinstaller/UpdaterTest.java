package com.taldenia.allinstaller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run from MainActivity against an update source served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger checks = new AtomicInteger();
    private HttpServer server;
    private String source;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String name = x.getRequestURI().getPath().substring(1);
            if (name.equals("version.json")) checks.incrementAndGet();
            byte[] body = files.get(name);
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        source = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Launches MainActivity as Android does, and waits for its update check. */
    private static MainActivity launch(String updateBase) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (updateBase != null) intent.putExtra("updateBase", updateBase);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle("update-check");
        return a;
    }

    /** Runs the main thread's queue, waits for the app's threads of that name, runs what they posted. */
    private static void settle(String thread) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(thread)) t.join(10000);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static String offer() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getTitle().toString();
    }

    private static void pressUpdate() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle("update-download");
    }

    private void put(String name, String body) {
        files.put(name, body.getBytes());
    }

    @Test
    public void startOffersTheStubSourcesBuild() throws Exception {
        for (String f : new String[] {"version.json", "LynkInstaller.apk"}) {
            files.put(f, Files.readAllBytes(Paths.get("stubs/update-source", f)));
        }
        launch(source);
        assertEquals("New Lynk Installer 1.1", offer());
    }

    @Test
    public void localSourceIsKeptUntilAnotherValueClearsIt() throws Exception {
        put("version.json", "{\"android\": {\"versionCode\": 1}}");
        launch(source);
        launch(null);
        assertEquals(2, checks.get());
        launch(source.replace("127.0.0.1", "localhost")); // not honoured: the online BASE again
        launch(source.replace("127.0.0.1", "127.0.0.1:@localhost")); // user info, then another host: nor this
        launch(null);
        assertEquals(2, checks.get());
    }

    @Test
    public void checkOffersOnlyANewerBuild() throws Exception {
        put("version.json", "{\"android\": {\"versionCode\": 1}}");
        launch(source);
        assertNull(offer());
        put("version.json", "<html>not json</html>");
        launch(null);
        assertNull(offer());
        put("version.json", "{\"android\": {\"versionCode\": 7}}");
        launch(null);
        assertEquals("New Lynk Installer 7", offer());
    }

    @Test
    public void updateDownloadsAndCommitsAnInstallSession() throws Exception {
        put("version.json", "{\"android\": {\"versionCode\": 2, \"versionName\": \"1.1\", \"apk\": \"u.apk\"}}");
        put("u.apk", "update build");
        MainActivity a = launch(source);
        pressUpdate();
        PackageInstaller pi = a.getPackageManager().getPackageInstaller();
        SessionInfo s = pi.getAllSessions().get(0);
        assertEquals("com.taldenia.allinstaller", s.getAppPackageName());
        shadowOf(pi).setSessionSucceeds(s.getSessionId()); // sends the committed session's intent
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(Updater.TAG).stream().anyMatch(l -> l.msg.startsWith("update result")));

        files.remove("u.apk");
        launch(null);
        pressUpdate();
        assertEquals("The update couldn't be downloaded. Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installResultStartsOnlyTheConfirmation() {
        Application app = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL);
        for (int status : new int[] {PackageInstaller.STATUS_PENDING_USER_ACTION, PackageInstaller.STATUS_FAILURE}) {
            app.sendBroadcast(new Intent(app, Updater.Result.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
        }
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
