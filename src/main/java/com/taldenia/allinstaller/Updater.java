package com.taldenia.allinstaller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * In-place self-update: fetches version.json from the update source, and if a newer build is
 * online, downloads the APK and hands it to the Android package installer.
 */
final class Updater {

    private Updater() {
    }

    static final String BASE = "https://updates.example/installer/";
    static final String TAG = "LynkInstaller";

    /**
     * Where updates + version checks come from. A launch intent extra {@code updateBase} may
     * name a localhost source; it is remembered, so later launches reuse it with no intent at
     * all. Without a saved source, the online copy is used.
     */
    static String base(Activity a, SharedPreferences p) {
        Intent in = a.getIntent();
        String pushed = in == null ? null : in.getStringExtra("updateBase");
        if (pushed != null) {
            // Only localhost sources are honored; any other given value clears the saved source.
            p.edit().putString("updateBase",
                    pushed.startsWith("http://127.0.0.1:") && "127.0.0.1".equals(Uri.parse(pushed).getHost())
                            ? pushed : "").apply();
        }
        String saved = p.getString("updateBase", "");
        return saved.isEmpty() ? BASE : saved;
    }

    /** Quietly look for a newer build; asks the user only if one exists. */
    static void check(final Activity a, final SharedPreferences prefs) {
        final String base = base(a, prefs);
        new Thread(() -> {
            try {
                HttpURLConnection c =
                        (HttpURLConnection) new URL(base + "version.json?t=" + System.currentTimeMillis())
                                .openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setUseCaches(false); // never serve a stale version.json out of the HTTP cache
                String json;
                try (InputStream in = c.getInputStream()) {
                    json = new String(CarBackup.readAll(in), StandardCharsets.UTF_8);
                } finally {
                    c.disconnect();
                }
                JSONObject v = new JSONObject(json).getJSONObject("android");
                long online = v.getLong("versionCode");
                long mine = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
                Log.i(TAG, "update check: online " + online + ", this " + mine);
                if (online <= mine) return;
                String name = v.optString("versionName", String.valueOf(online));
                String apk = base + v.optString("apk", "LynkInstaller.apk");
                a.runOnUiThread(() -> ask(a, name, apk));
            } catch (Exception e) {
                // No source reachable / no network / bad json: fail quietly, only log it.
                Log.i(TAG, "update check failed: " + e);
            }
        }, "update-check").start();
    }

    private static void ask(Activity a, String version, String apk) {
        if (a.isFinishing()) return;
        new android.app.AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("New Lynk Installer " + version)
                .setMessage("A newer version of Lynk Installer is ready. Update now?")
                .setPositiveButton("Update", (d, w) -> download(a, apk))
                .setNegativeButton("Later", null)
                .show();
    }

    private static void download(final Activity a, final String apk) {
        android.widget.Toast.makeText(a, "Downloading the update…", android.widget.Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File out = new File(a.getCacheDir(), "LynkInstaller-update.apk");
            try {
                MainActivity.download(apk, out);
                install(a, out);
            } catch (Exception e) {
                Log.w(TAG, "update failed", e);
                a.runOnUiThread(() -> android.widget.Toast.makeText(a,
                        "The update couldn't be downloaded. Try again later.",
                        android.widget.Toast.LENGTH_LONG).show());
            }
        }, "update-download").start();
    }

    /** Hand the downloaded APK to the package installer as an update of this package. */
    private static void install(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        int sessionId = pi.createSession(params);
        try (PackageInstaller.Session session = pi.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                session.fsync(out);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(ctx, sessionId,
                    new Intent(ctx, Result.class), flags);
            session.commit(pending.getIntentSender()); // the outcome is delivered to Result
        } catch (Exception e) {
            pi.abandonSession(sessionId); // a failed write or commit leaves no staged session behind
            throw e;
        }
        apk.delete();
    }

    /** Receives the install result of update sessions: on "needs user action", launches the
     *  system confirmation; everything else is only logged. */
    public static final class Result extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Log.i(TAG, "update result " + status + " " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    }
}
