/*
 * Tests the update checker that MainActivity creates, against the ReleaseServer program run from
 * stubs. Tests drive the checker through its settings dialog, opened via the bridge, or by
 * launching with preset preferences. State lives in the "updates" preferences under the keys
 * automatic, lastAttempt and remindAfter. A check runs on a thread named Entre-update-check and
 * posts its result to the main looper, so finishCheck idles, joins that thread, then idles again.
 * stopServer ends any started server after each test.
 */
package cn.quanerel.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7 through UpdateChecker as MainActivity creates it, against stubs/ReleaseServer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Milliseconds in one hour, used for the six-hour and one-day windows.
   */
  private static final long HOUR=60*60*1000L;
  /**
   * The server child process, or null when none is running. stopServer tears it down only when it
   * is set.
   */
  private Process server;
  private SharedPreferences prefs;

  /**
   * Opened before each test so the test can seed the checker's keys and read them back.
   */
  @Before public void openPrefs(){prefs=RuntimeEnvironment.getApplication().getSharedPreferences("updates",Context.MODE_PRIVATE);}

  private void serve(String folder) throws Exception{
    // Runs the server with this JVM's own java launcher in single-file source mode, from the
    // project root, with error output merged into standard output.
    server=new ProcessBuilder(Paths.get(System.getProperty("java.home"),"bin","java").toString(),"stubs/ReleaseServer.java",folder).redirectErrorStream(true).start();
    // Blocks until the first output line. The server prints a line starting with "serving" only
    // once it is listening, so a startup error ends up in the assertion message instead.
    String line=new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    assertTrue("release server did not start: "+line,line!=null&&line.startsWith("serving"));
  }

  /** Serves stubs/release/update.json with one field changed. */
  private void serveChanged(String field,Object value) throws Exception{
    Path folder=Files.createTempDirectory("release");
    // Copies the stock update.json with one field replaced into a new temporary folder, then
    // serves that folder.
    JSONObject info=new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/release/update.json")),"UTF-8")).put(field,value);
    Files.write(folder.resolve("update.json"),info.toString().getBytes("UTF-8"));
    serve(folder.toString());
  }

  @After public void stopServer() throws Exception{
    // Waiting for the process to exit keeps a later test from starting its server while this one
    // still holds the port.
    if(server!=null){server.destroy();server.waitFor();}
  }

  private MainActivity launchWithoutAutomaticCheck(){
    // Stamping lastAttempt as now keeps the launch from starting an automatic check, so only the
    // test's manual check runs.
    prefs.edit().putLong("lastAttempt",System.currentTimeMillis()).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Runs a started check to its end: the button click, the check's thread, and what it posts back. */
  private static void finishCheck() throws InterruptedException{
    shadowOf(Looper.getMainLooper()).idle();
    // Waits up to 20 seconds for each check thread, so the network call is done before the second
    // idle delivers its result.
    for(Thread t:Thread.getAllStackTraces().keySet())if(t.getName().equals("Entre-update-check"))t.join(20000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog settings(MainActivity a){
    MainActivityTest.bridge(a).checkUpdates();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog settings=ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("应用更新",shadowOf(settings).getTitle());
    return settings;
  }

  private static AlertDialog manualCheck(MainActivity a) throws InterruptedException{
    // The settings dialog's positive button starts a manual check.
    settings(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    finishCheck();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void settingsSaveTheBoxAndACheckOffersTheNewerReleaseForDownloadOrTomorrow() throws Exception{
    serve("stubs/release");
    MainActivity a=launchWithoutAutomaticCheck();
    // The dialog's view holds the current-version text first and the automatic-check box second.
    // Clicking the box turns automatic checks off and saves that at once.
    LinearLayout box=(LinearLayout)shadowOf(settings(a)).getView();
    assertTrue(((TextView)box.getChildAt(0)).getText().toString().startsWith("当前版本：1.0.0\n"));
    ((CheckBox)box.getChildAt(1)).performClick();
    assertFalse(prefs.getBoolean("automatic",true));
    AlertDialog offer=manualCheck(a);
    // The served release is 1.1.0, newer than the installed 1.0.0, so the check offers it.
    assertEquals("发现新版本 1.1.0",shadowOf(offer).getTitle());
    MainActivityTest.click(offer,AlertDialog.BUTTON_POSITIVE);
    Intent view=shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW,view.getAction());
    assertEquals("https://download.lexicon-app.example/releases/entre-1.1.0.apk",view.getDataString());

    // A second check, declined with the negative button, puts off reminders by one day. The
    // assertion allows one minute of slack.
    MainActivityTest.click(manualCheck(a),AlertDialog.BUTTON_NEGATIVE);
    long remindAfter=prefs.getLong("remindAfter",0);
    assertTrue(Math.abs(remindAfter-System.currentTimeMillis()-24*HOUR)<60000);
  }

  @Test public void sameVersionIsCurrent() throws Exception{
    // Serving version code 1, the installed build, makes the check report that the app is up to
    // date.
    serveChanged("versionCode",1);
    manualCheck(launchWithoutAutomaticCheck());
    assertEquals("当前已是最新版本",ShadowToast.getTextOfLatestToast());
  }

  @Test public void rejectedMetadataOrNoServerLeavesTheCheckUnfinished() throws Exception{
    // Metadata for another package fails validation and shows the unfinished dialog.
    serveChanged("packageName","org.example.other");
    MainActivity a=launchWithoutAutomaticCheck();
    assertEquals("检查未完成",shadowOf(manualCheck(a)).getTitle());
    stopServer();
    // Clearing server stops the After method from stopping it a second time. With no server
    // running, the failed connection ends in the same dialog.
    server=null;
    assertEquals("检查未完成",shadowOf(manualCheck(launchWithoutAutomaticCheck())).getTitle());
  }

  /** onLaunch stamps lastAttempt exactly when it starts a check. */
  private boolean launchChecks(boolean automatic,long lastAttemptAgo,long remindAfterFromNow) throws Exception{
    // All three preferences are seeded relative to this moment. A check happened exactly when
    // lastAttempt is stamped at or after it.
    long now=System.currentTimeMillis();
    prefs.edit().putBoolean("automatic",automatic).putLong("lastAttempt",now-lastAttemptAgo).putLong("remindAfter",now+remindAfterFromNow).commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    finishCheck();
    return prefs.getLong("lastAttempt",0)>=now;
  }

  @Test public void automaticCheckRunsOnlyWhenEnabledAfterSixHoursAndTheReminderDay() throws Exception{
    // Enabled, last attempt 7 hours ago and the reminder an hour past: a check starts. Turning
    // checks off, a last attempt 5 hours ago, or a reminder an hour ahead each prevents it.
    assertTrue(launchChecks(true,7*HOUR,-HOUR));
    // No server here: the failed automatic check shows nothing.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(launchChecks(false,7*HOUR,-HOUR));
    assertFalse(launchChecks(true,5*HOUR,-HOUR));
    assertFalse(launchChecks(true,7*HOUR,HOUR));
  }
}
