/*
 * Tests MainActivity's speech handling. The activity holds two TextToSpeech connections in the
 * fields commonEngine and frenchEngine, and the tests read them by reflection. launch() registers
 * engine services in the package manager, makes SYSTEM_DEFAULT the default engine and declares
 * en-GB and fr-FR available. connected() then reports a successful init for each engine and idles
 * the looper so that the activity's posted reaction runs. Requests go through the EntreNative
 * bridge, and the activity answers the page by evaluating JavaScript, which the tests read back
 * from the WebView's shadow.
 */
package cn.quanerel.dictionary;

import static cn.quanerel.dictionary.MainActivityTest.bridge;
import static cn.quanerel.dictionary.MainActivityTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 5 and 12, with the device's speech engines from Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  /**
   * Package names for the engine services registered below. FRENCH is the package the French
   * connection is expected to use, and SYSTEM_DEFAULT is written into the system setting as the
   * default engine.
   */
  private static final String FRENCH="org.woheller69.ttsengine",SYSTEM_DEFAULT="com.example.tts";

  /** Installs the given engines, makes SYSTEM_DEFAULT the system default, and launches MainActivity. */
  private static ActivityController<MainActivity> launch(String... engines){
    ShadowPackageManager pm=shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    for(String engine:engines){
      // Each engine gets one service component named after its package.
      ComponentName service=new ComponentName(engine,engine+".Service");
      pm.addServiceIfNotPresent(service);
      // Engines are found by querying for services that answer INTENT_ACTION_TTS_SERVICE, so each
      // package needs this filter to count as installed.
      pm.addIntentFilterForService(service,new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
    }
    // tts_default_synth is the secure setting that names the default engine's package.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),"tts_default_synth",SYSTEM_DEFAULT);
    // Only these two locales are declared available. de-DE and zh-CN are left out, and the error
    // and help tests rely on that.
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-GB"));
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("fr-FR"));
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private static TextToSpeech tts(MainActivity a,String engine){
    // Reads the named engine-holder field of the activity, then its tts field. Renaming either
    // field breaks these tests only when they run.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(a,engine),"tts");
  }

  private static MainActivity connected(ActivityController<MainActivity> c){
    // Robolectric never calls the init listener on its own, so the test reports SUCCESS for both
    // engines. Idling then runs whatever the activity posts back.
    for(String engine:new String[]{"commonEngine","frenchEngine"})shadowOf(tts(c.get(),engine)).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    return c.get();
  }

  private static void idle(){shadowOf(Looper.getMainLooper()).idle();}
  private static ShadowWebView page(MainActivity a){return shadowOf(MainActivityTest.webOf(a));}
  /**
   * Builds the exact script expected for a speech event. The caller passes the id already escaped,
   * as it must appear inside the string literal.
   */
  private static String event(String id,String type){return "window.entreSpeechEvent&&window.entreSpeechEvent(\""+id+"\",\""+type+"\")";}
  /**
   * The rate is read from the private mParams bundle, where KEY_PARAM_RATE is stored as a
   * percentage, so 100 is normal speed.
   */
  private static int rate(TextToSpeech tts){return ReflectionHelpers.<Bundle>getField(tts,"mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE);}

  @Test public void voicesListTheConnectedEnginesLanguages(){
    MainActivity a=connected(launch(FRENCH,SYSTEM_DEFAULT));
    // Successful init of the engines makes the activity tell the page that its voices changed.
    assertEquals("window.entreVoicesChanged&&window.entreVoicesChanged()",page(a).getLastEvaluatedJavascript());
    // The expected JSON lists the English tags before the French ones, so the order of the engines
    // matters to the comparison.
    assertEquals("[{\"lang\":\"en-GB\"},{\"lang\":\"en-US\"},{\"lang\":\"fr-FR\"},{\"lang\":\"fr-CA\"}]",bridge(a).voices());
  }

  @Test public void speakRoutesByLanguageClampsTheRateAndTellsThePage(){
    MainActivity a=connected(launch(FRENCH,SYSTEM_DEFAULT,"com.huawei.hiai"));
    // When a third engine package is installed, the common connection is expected to request that
    // package rather than SYSTEM_DEFAULT.
    assertEquals("com.huawei.hiai",ReflectionHelpers.getField(tts(a,"commonEngine"),"mRequestedEngine"));
    // The id holds a double quote, to show that it gets escaped before it enters the event script.
    // The rate 2.0 is clamped to 150, that is 1.5 times normal speed.
    bridge(a).speak("a\"1","Bonjour","fr-FR",2.0);
    assertEquals("Bonjour",shadowOf(tts(a,"frenchEngine")).getLastSpokenText());
    // The French text went only to the French connection.
    assertNull(shadowOf(tts(a,"commonEngine")).getLastSpokenText());
    assertEquals(150,rate(tts(a,"frenchEngine")));
    // Each runOneTask releases a single posted callback, so the start event and the end event are
    // each checked in order.
    shadowOf(Looper.getMainLooper()).runOneTask();
    // The Java literal "a\\\"1" is the text a\"1, so the quote appears backslash-escaped in the
    // script.
    assertEquals(event("a\\\"1","start"),page(a).getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals(event("a\\\"1","end"),page(a).getLastEvaluatedJavascript());

    bridge(a).speak("b","Hello","en-GB",0.2);
    assertEquals("Hello",shadowOf(tts(a,"commonEngine")).getLastSpokenText());
    // The rate 0.2 is raised to 50, that is half speed, which is the lower clamp.
    assertEquals(50,rate(tts(a,"commonEngine")));
  }

  @Test public void speakSendsErrorWhenNoEngineCanSpeakIt(){
    MainActivity missing=launch(SYSTEM_DEFAULT).get();
    // With no French engine installed, a French request ends in an error event instead of speech.
    bridge(missing).speak("fr","Bonjour","fr-FR",1);
    assertEquals(event("fr","error"),page(missing).getLastEvaluatedJavascript());

    ActivityController<MainActivity> c=launch(FRENCH,SYSTEM_DEFAULT);
    // A request made before either engine has reported init also fails at once.
    bridge(c.get()).speak("waiting","Bonjour","fr-FR",1);
    assertEquals(event("waiting","error"),page(c.get()).getLastEvaluatedJavascript());
    MainActivity a=connected(c);
    // Text one character past getMaxSpeechInputLength is refused, even though the language is
    // supported.
    bridge(a).speak("long","x".repeat(TextToSpeech.getMaxSpeechInputLength()+1),"en-GB",1);
    assertEquals(event("long","error"),page(a).getLastEvaluatedJavascript());
    bridge(a).speak("german","Hallo","de-DE",1);
    assertEquals(event("german","error"),page(a).getLastEvaluatedJavascript());
    // A language that neither engine offers is refused, and so is a null language tag.
    bridge(a).speak("untagged","Hello",null,1);
    assertEquals(event("untagged","error"),page(a).getLastEvaluatedJavascript());
    // None of the refused requests reached the common connection.
    assertNull(shadowOf(tts(a,"commonEngine")).getLastSpokenText());
  }

  @Test public void stopSpeechAndPauseStopBothEngines(){
    MainActivity a=connected(launch(FRENCH,SYSTEM_DEFAULT));
    bridge(a).stopSpeech();
    assertTrue(shadowOf(tts(a,"commonEngine")).isStopped()&&shadowOf(tts(a,"frenchEngine")).isStopped());

    ActivityController<MainActivity> c=launch(FRENCH,SYSTEM_DEFAULT);
    connected(c);
    // Pausing stops the page's SpeechPlayer through JavaScript and stops both native connections.
    c.pause();
    assertEquals("typeof SpeechPlayer!=='undefined'&&SpeechPlayer.stop()",page(c.get()).getLastEvaluatedJavascript());
    assertTrue(shadowOf(tts(c.get(),"commonEngine")).isStopped()&&shadowOf(tts(c.get(),"frenchEngine")).isStopped());
  }

  /**
   * Asks the bridge for the help dialog. Idling lets the posted show run before the latest dialog
   * is read.
   */
  private static AlertDialog speechHelp(MainActivity a){
    bridge(a).speechHelp();
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void speechHelpShowsEachEngineAndReconnects(){
    ActivityController<MainActivity> c=launch(FRENCH,SYSTEM_DEFAULT);
    MainActivity a=connected(c);
    AlertDialog help=speechHelp(a);
    String message=shadowOf(help).getMessage().toString();
    // For each engine the message gives its label and package, its connection state, then one
    // support line per tag. zh-CN reads as unsupported because launch never declared it available.
    assertTrue(message,message.contains("中文 / 英语："+SYSTEM_DEFAULT+"\n已连接\nzh-CN：不支持\nen-US：支持\nen-GB：支持\n"));
    assertTrue(message,message.contains("法语："+FRENCH+"\n已连接\nfr-FR：支持\nfr-CA：支持\n"));

    TextToSpeech before=tts(a,"frenchEngine");
    // The neutral button reconnects. The old French connection must be shut down and replaced by a
    // new object.
    click(help,AlertDialog.BUTTON_NEUTRAL);
    assertTrue(shadowOf(before).isShutdown());
    assertNotSame(before,tts(a,"frenchEngine"));
    assertEquals("正在重新连接语音引擎，请稍后重试朗读",ShadowToast.getTextOfLatestToast());

    // The positive button opens the system speech settings through the TTS_SETTINGS action.
    click(speechHelp(a),AlertDialog.BUTTON_POSITIVE);
    assertEquals("com.android.settings.TTS_SETTINGS",shadowOf(a).getNextStartedActivity().getAction());
    before=tts(a,"frenchEngine");
    // After the settings were opened, a pause and resume replaces the French connection once more.
    c.pause().resume();
    assertNotSame(before,tts(a,"frenchEngine"));
  }

  @Test public void aConnectionFromBeforeAReconnectIsIgnored(){
    // The engines are left unconnected here, so nothing has been evaluated on the page yet.
    MainActivity a=launch(FRENCH,SYSTEM_DEFAULT).get();
    TextToSpeech stale=tts(a,"frenchEngine");
    click(speechHelp(a),AlertDialog.BUTTON_NEUTRAL);
    // The replaced object now reports a successful init late. The activity must ignore it, so no
    // script reaches the page.
    shadowOf(stale).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    assertNull(page(a).getLastEvaluatedJavascript());
  }

  @Test public void teardownShutsSpeechDownAnswersTheChooserAndRemovesTheBridge(){
    ActivityController<MainActivity> c=launch(FRENCH,SYSTEM_DEFAULT);
    MainActivity a=connected(c);
    TextToSpeech common=tts(a,"commonEngine"),french=tts(a,"frenchEngine");
    ShadowWebView web=page(a);
    // A file chooser is left waiting, so that teardown can be seen answering it.
    List<Uri[]> chooser=MainActivityTest.choose(a);
    // Full teardown must shut down both connections, answer the waiting chooser exactly once with
    // null, and remove the EntreNative interface.
    c.pause().stop().destroy();
    assertTrue(shadowOf(common).isShutdown()&&shadowOf(french).isShutdown());
    assertEquals(1,chooser.size());
    assertNull(chooser.get(0));
    assertNull(web.getJavascriptInterface("EntreNative"));
  }
}
