/*
 * Checks a remote JSON release record for a newer build and offers it through dialogs, never
 * downloading anything itself. onLaunch runs a silent check only when the automatic preference is
 * on, six hours have passed since the last attempt, and no snooze is pending; showSettings shows
 * the installed version and that toggle and can start a manual check. check fetches the record on
 * a background thread, validates it with UpdatePolicy, then returns to the UI thread, where
 * showResult compares version codes and SDK level before offering a browser link. The manual flag
 * decides whether failures and "already current" results are shown.
 */
package cn.quanerel.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Settings-triggered manual check plus automatic check on launch. It never
 * downloads or installs automatically: it opens the APK in the user's
 * browser so Android's normal package installer and signature check remain in
 * control.
 */
public final class UpdateChecker {
    private static final String ENDPOINT = "https://download.lexicon-app.example/update.json";
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * True from the start of check until its UI-thread callback runs; a call in between returns at
     * once.
     */
    private boolean checking = false;

    /**
     * The "updates" preferences hold automatic, lastAttempt and remindAfter, the last two in epoch
     * milliseconds.
     */
    public UpdateChecker(Activity activity) { this.activity = activity; prefs = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE); }

    /**
     * Every toast and dialog goes through this test, because the fetch result can arrive after the
     * activity has closed.
     */
    private boolean alive() { return !activity.isFinishing() && !activity.isDestroyed(); }
    private void notice(String message) { if (alive()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

    public void onLaunch() {
        long now = System.currentTimeMillis();
        if (!prefs.getBoolean("automatic", true)) return;
        // 6 × 60 × 60 × 1000 = 21,600,000 ms; because of <=, an attempt exactly six hours later is
        // still skipped.
        if (now - prefs.getLong("lastAttempt", 0) <= 6L * 60 * 60 * 1000) return; // at most four automatic tries daily
        if (now < prefs.getLong("remindAfter", 0)) return; // honour Later for one full day
        check(false);
    }

    public void showSettings() {
        String current = "";
        // If the lookup fails, current stays empty and the text shows no version.
        try { current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px; the bottom edge gets no padding.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, 0);
        TextView text = new TextView(activity);
        text.setText("当前版本：" + current + "\n更新地址：download.lexicon-app.example\n\n发现新版后提醒，由浏览器下载 APK，"
                + "再确认覆盖安装。域名和发布服务未就绪时无法查询。");
        box.addView(text);
        CheckBox automatic = new CheckBox(activity);
        automatic.setText("启动时自动检查更新");
        automatic.setChecked(prefs.getBoolean("automatic", true));
        box.addView(automatic);
        // Saved as soon as it is toggled, whichever dialog button is pressed afterwards.
        automatic.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("automatic", checked).apply());

        new AlertDialog.Builder(activity).setTitle("应用更新").setView(box)
                .setPositiveButton("检查更新", (d, w) -> check(true))
                .setNegativeButton("关闭", null).show();
    }

    public void check(boolean manual) {
        if (checking) { if (manual) notice("正在检查，请稍候"); return; }
        checking = true;
        // Recorded before the request, so failed and manual checks also delay the next automatic
        // one.
        prefs.edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
        if (manual) notice("正在连接更新服务…");

        new Thread(() -> {
            JSONObject info = null;
            String error = null;
            try {
                HttpsURLConnection conn = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                // With redirects off, a 3xx reply fails the 200 test below instead of being
                // followed.
                conn.setInstanceFollowRedirects(false); conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                try {
                    if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = conn.getInputStream()) {
                        byte[] buffer = new byte[4096]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Tested before each write: with 63,000 bytes held and 4,096 read,
                            // 67,096 exceeds 65,536 and the read stops.
                            if (output.size() + read > 65_536) throw new IOException("Response too large");
                            output.write(buffer, 0, read);
                        }
                    }
                    // Missing or mistyped fields make getInt or getString throw, which, like a
                    // validate rejection, ends in the catch below.
                    info = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    UpdatePolicy.validate(info.getInt("schemaVersion"), info.getString("packageName"),
                            info.getLong("versionCode"), info.getString("versionName"), info.getString("apkUrl"),
                            info.getString("releaseNotes"), info.getInt("minSdk"));
                } finally { conn.disconnect(); }
            } catch (Exception failure) {
                // Every failure collapses into this one message, and automatic checks discard it.
                error = "暂时无法检查更新。请检查网络，或稍后重试；发布服务可能尚未上线。离线词典仍可正常使用。";
            }
            String finalError = error;
            JSONObject finalInfo = info;
            activity.runOnUiThread(() -> {
                // Cleared before the alive test so the flag resets even when the activity is gone.
                checking = false;
                if (!alive()) return;
                if (finalError != null) {
                    if (manual) new AlertDialog.Builder(activity).setTitle("检查未完成").setMessage(finalError).setPositiveButton("知道了", null).show();
                    return;
                }
                showResult(finalInfo, manual);
            });
        }, "Entre-update-check").start();
    }

    private void showResult(JSONObject update, boolean manual) {
        try {
            // The installed code is read as an int and widened to long for the comparison.
            int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (!UpdatePolicy.newer(current, update.getLong("versionCode"))) {
                if (manual) notice("当前已是最新版本");
                return;
            }
            // A release needing a newer Android than the device runs is not offered.
            if (update.getInt("minSdk") > Build.VERSION.SDK_INT) {
                if (manual) notice("有新版，但需要更高的 Android 系统版本");
                return;
            }
            String apkUrl = update.getString("apkUrl");
            new AlertDialog.Builder(activity).setTitle("发现新版本 " + update.getString("versionName"))
                    .setMessage(update.getString("releaseNotes") + "\n\n将打开浏览器下载。安装时直接覆盖，不要先卸载；建议先导出学习备份。")
                    .setPositiveButton("下载更新", (d, w) -> {
                        // apkUrl has already passed UpdatePolicy.validate, so only a release path
                        // on the update host is opened.
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))); }
                        catch (ActivityNotFoundException missing) { notice("没有可用浏览器，请在浏览器中访问 download.lexicon-app.example"); }
                    })
                    .setNegativeButton("明天提醒", (d, w) -> prefs.edit().putLong("remindAfter", System.currentTimeMillis() + 86_400_000L).apply())
                    .show();
        } catch (Exception invalid) { if (manual) notice("版本信息无效，未完成检查"); }
    }
}
