/*
 * Drives MainActivity through Robolectric and checks page loading, file import and export, back
 * handling and link routing. Each test launches a new activity with launch(). It then reaches the
 * WebView through the view tree, and the WebView's shadow exposes the WebViewClient, the
 * WebChromeClient and the JavaScript interface named EntreNative. SpeechTest and UpdateTest reuse
 * the static helpers webOf, bridge, click and choose. Results that the activity delivers later
 * become visible only after idling the main looper, or after a result is fed back with
 * receiveResult.
 */
package cn.quanerel.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 and 8 to 11 through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Takes the first child of android.R.id.content, then that child's first child. The cast holds
   * only while the activity's layout keeps the WebView at exactly that position, so changing the
   * nesting breaks every test that uses this helper.
   */
  static WebView webOf(MainActivity a){
    return (WebView)((ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  /**
   * Returns the object registered on the WebView under the name EntreNative. The teardown test
   * expects this to become null once the activity is destroyed.
   */
  static MainActivity.Bridge bridge(MainActivity a){
    return (MainActivity.Bridge)shadowOf(webOf(a)).getJavascriptInterface("EntreNative");
  }

  /**
   * Builds a minimal request so the WebViewClient callbacks can be called directly. Only the URL,
   * the main-frame flag and the gesture flag vary; the method is always GET, with no headers and
   * no redirect.
   */
  static WebResourceRequest request(String url,boolean mainFrame,boolean gesture){
    return new WebResourceRequest(){
      public Uri getUrl(){return Uri.parse(url);}
      public boolean isForMainFrame(){return mainFrame;}
      public boolean isRedirect(){return false;}
      public boolean hasGesture(){return gesture;}
      public String getMethod(){return "GET";}
      public Map<String,String> getRequestHeaders(){return Collections.emptyMap();}
    };
  }

  /** Clicks a dialog's button and runs the click, which the dialog posts to the UI thread. */
  static void click(AlertDialog dialog,int button){
    dialog.getButton(button).performClick();
    // performClick only posts the dialog's handler, so the looper must be idled to run it before
    // the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Asks for a file as the page's <input type="file"> does; returns what the page receives. */
  static List<Uri[]> choose(MainActivity a){
    // The list collects each value passed back to the page. An empty list means the page is still
    // waiting, and a null element means it was answered with nothing.
    List<Uri[]> answers=new ArrayList<>();
    // The chooser must return true, which means it kept the callback. The chooser params are
    // passed as null.
    assertTrue(shadowOf(webOf(a)).getWebChromeClient().onShowFileChooser(webOf(a),answers::add,null));
    return answers;
  }

  /**
   * setup() runs the activity through create, start, resume and visible, so the first URL is
   * already loaded when a test looks.
   */
  private static MainActivity launch(){return Robolectric.buildActivity(MainActivity.class).setup().get();}

  @Test public void launchLoadsTheExploreViewServedFromAssetsOnly() throws Exception{
    MainActivity a=launch();
    ShadowWebView web=shadowOf(webOf(a));
    assertEquals("https://app.entre.local/index.html#explore",web.getLastLoadedUrl());
    WebViewClient client=web.getWebViewClient();
    // The load of the main page must be answered from the app itself, as an HTML response built
    // from the bundled asset.
    WebResourceResponse page=client.shouldInterceptRequest(webOf(a),request(web.getLastLoadedUrl(),true,false));
    assertEquals("text/html",page.getMimeType());
    // The path is relative to the module directory the tests run from, and the comparison is byte
    // for byte.
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")),page.getData().readAllBytes());
    // Each case breaks one part of the origin: another path on the same host, the same path on
    // another host, and the same path over http. Each must get an empty 403 rather than null,
    // because a null response would let the WebView load the URL itself.
    for(String other:new String[]{"https://app.entre.local/other.html","https://evil.example/index.html","http://app.entre.local/index.html"}){
      WebResourceResponse blocked=client.shouldInterceptRequest(webOf(a),request(other,false,false));
      assertEquals(other,403,blocked.getStatusCode());
      assertEquals(0,blocked.getData().available());
    }
  }

  @Test public void importOpensTheDocumentPickerAndHandsTheFileToThePage(){
    MainActivity a=launch();
    List<Uri[]> first=choose(a);
    // The chooser must have started a document picker for a result. Replaying that same intent in
    // receiveResult lets the activity match the answer to its request.
    IntentForResult open=shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT,open.intent.getAction());
    assertTrue(open.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    Uri file=Uri.parse("content://docs/backup.json");
    // The user picks one file. Its data URI alone, without clip data, must reach the page as a
    // one-element array.
    shadowOf(a).receiveResult(open.intent,Activity.RESULT_OK,new Intent().setData(file));
    assertArrayEquals(new Uri[]{file},first.get(0));

    // A new request answers a still waiting one with null; cancel answers null too.
    List<Uri[]> waiting=choose(a),second=choose(a);
    assertNull(waiting.get(0));
    // The next started activity is the picker for second. A canceled result with no data must
    // answer second exactly once.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,Activity.RESULT_CANCELED,null);
    assertEquals(1,second.size());
    assertNull(second.get(0));
  }

  @Test public void exportWritesTheChosenDocumentInUtf8() throws Exception{
    MainActivity a=launch();
    File file=File.createTempFile("backup",".json");
    // The same export runs twice to show that a finished save frees the activity for the next one.
    // The first content holds non-ASCII text, so a wrong encoding would change the bytes read
    // back.
    for(String content:new String[]{"{\"records\":[{\"text\":\"学习\",\"lang\":\"zh-CN\"}]}","{\"records\":[]}"}){
      bridge(a).exportBackup(content,"entre backup/2026.json");
      IntentForResult save=shadowOf(a).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_CREATE_DOCUMENT,save.intent.getAction());
      // The suggested title has its space and its slash each replaced by an underscore.
      assertEquals("entre_backup_2026.json",save.intent.getStringExtra(Intent.EXTRA_TITLE));
      // The result points at the temporary file, so the written bytes can be read back from disk
      // below.
      shadowOf(a).receiveResult(save.intent,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(file)));
      assertEquals("备份已保存，可以发送到另一台设备",ShadowToast.getTextOfLatestToast());
      assertEquals(content,new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8));
    }
  }

  @Test public void exportRefusesTooLargeOrASecondPendingAndFreesItselfOnCancel(){
    MainActivity a=launch();
    // 5*1024*1024+1 is 5,242,881 characters. It must be refused with a toast, and no picker
    // starts.
    bridge(a).exportBackup("x".repeat(5*1024*1024+1),"big.json");
    assertEquals("备份内容过大",ShadowToast.getTextOfLatestToast());
    bridge(a).exportBackup("{}","a.json");
    IntentForResult save=shadowOf(a).getNextStartedActivityForResult();
    // While the save of a.json is pending, b.json is refused with a toast. The null next-started
    // activity confirms that no second picker opened.
    bridge(a).exportBackup("{}","b.json");
    assertEquals("请先完成当前备份保存",ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivityForResult());
    // Canceling clears the pending export, which is why c.json can open a new picker afterwards.
    shadowOf(a).receiveResult(save.intent,Activity.RESULT_CANCELED,null);
    assertEquals("已取消保存",ShadowToast.getTextOfLatestToast());
    bridge(a).exportBackup("{}","c.json");
    assertNotNull(shadowOf(a).getNextStartedActivityForResult());
  }

  @Test public void backClosesInThePageOrAsksBeforeLeaving(){
    MainActivity a=launch();
    ShadowWebView web=shadowOf(webOf(a));
    // A full key press is dispatched, so the activity's back handling runs as it would for a real
    // key.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
    // The activity first asks the page, by evaluating a script that looks for an open dialog,
    // whether the page itself can take the back press.
    assertTrue(web.getLastEvaluatedJavascript().contains("document.querySelector('dialog[open]')"));
    // The answer "true" means the page closed its open dialog, so no exit confirmation may appear.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // onBackPressed takes the same path. This time the answer "false" means nothing was open, so
    // the confirmation dialog shows.
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog leave=ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("退出 Entre？学习记录已保存在本机。",shadowOf(leave).getMessage());
    // Confirming the dialog finishes the activity.
    click(leave,AlertDialog.BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
  }

  @Test public void tappedWebLinksOpenInTheBrowserAndThePageStays(){
    MainActivity a=launch();
    WebViewClient client=shadowOf(webOf(a)).getWebViewClient();
    // Returning false for the app's own origin lets the WebView navigate in place, here to a
    // fragment of the same page.
    assertFalse(client.shouldOverrideUrlLoading(webOf(a),request("https://app.entre.local/index.html#records",true,true)));
    // An outside link tapped in the main frame is taken over by the activity, which returns true
    // and sends it out as an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(webOf(a),request("https://download.lexicon-app.example/",true,true)));
    Intent browser=shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW,browser.getAction());
    assertEquals("https://download.lexicon-app.example/",browser.getDataString());
    // Without a tap, or in a frame, nothing opens.
    assertTrue(client.shouldOverrideUrlLoading(webOf(a),request("http://example.org/",true,false)));
    assertTrue(client.shouldOverrideUrlLoading(webOf(a),request("http://example.org/",false,true)));
    // Both of the loads above returned true, so they are blocked, and neither one started a
    // browser.
    assertNull(shadowOf(a).getNextStartedActivity());
  }
}
