/*
 * Hosts a single-page web app from the app's assets in a WebView under a fixed https origin, and
 * gives the page a JavaScript bridge for speech, update settings and backup export. Every resource
 * request is answered locally: the index page comes from assets and anything else gets an empty
 * 403, while user-tapped top-level http(s) links go to an external browser. Speech uses two
 * text-to-speech engines picked by language tag, and a generation counter makes callbacks from
 * torn-down engines do nothing. File picking and backup saving go through system document
 * activities, matched in onActivityResult by request codes 10 and 11 and by the chooser and
 * pendingExport fields.
 */
package cn.quanerel.dictionary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

  /**
   * Not fetched from the network: shouldInterceptRequest below answers every request the WebView
   * makes to this host.
   */
  private static final String ORIGIN="https://app.entre.local";
  /**
   * Per-engine state; status is the user-facing text shown by speechHelp, and ready turns true
   * only when the init callback for the current generation reports SUCCESS.
   */
  private static class SpeechEngine{
    final String packageName;
    TextToSpeech tts;
    boolean ready;
    String status="正在连接";
    SpeechEngine(String packageName){this.packageName=packageName;}
  }
  private WebView web;
  /**
   * Pending file-chooser callback from the page; it is answered with null when replaced, when no
   * picker exists, or on destroy, so the page is not left waiting.
   */
  private ValueCallback<Uri[]> chooser;
  private UpdateChecker updates;
  private SpeechEngine commonEngine,frenchEngine;
  /**
   * Bumped by closeSpeech; init and progress callbacks capture the value they were created under
   * and ignore events once it has moved on.
   */
  private int speechGeneration=0;
  /**
   * Volatile because Bridge.voices reads it on the JavaScript bridge thread while refreshVoices
   * writes it on the main thread.
   */
  private volatile String voiceList="[]";
  /**
   * Backup text held while the save dialog is open; non-null means an export is in progress and
   * blocks another.
   */
  private String pendingExport;
  private boolean returningFromSpeechSettings=false;

  /**
   * Any tag starting with "fr", such as "fr-CA", routes to the French engine; everything else,
   * including null, routes to the common engine.
   */
  private SpeechEngine engineFor(String lang){
    return lang!=null&&lang.startsWith("fr")?frenchEngine:commonEngine;
  }

  /**
   * Stops playback only; the engines stay initialised and usable.
   */
  private void stopAllSpeech(){
    for(SpeechEngine e:new SpeechEngine[]{commonEngine,frenchEngine})if(e!=null&&e.tts!=null)e.tts.stop();
  }

  /**
   * Bumping the generation first turns any still-pending init or progress callback of the old
   * engines into a no-op. The fields keep the shut-down engines, but ready is false so speak
   * reports errors until initSpeech replaces them.
   */
  private void closeSpeech(){
    speechGeneration++;
    voiceList="[]";
    for(SpeechEngine e:new SpeechEngine[]{commonEngine,frenchEngine})if(e!=null){
      e.ready=false;
      if(e.tts!=null){
        e.tts.stop();
        e.tts.shutdown();
      }
    }
  }

  private void notice(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}

  /**
   * Callers include engine callbacks off the main thread, so evaluation is posted to the UI
   * thread; the null check covers calls after onDestroy cleared web.
   */
  private void js(String script){
    runOnUiThread(()->{if(web!=null)web.evaluateJavascript(script,null);});
  }

  /**
   * JSONObject.quote escapes both values into JavaScript string literals, so an id containing
   * quotes cannot break the script.
   */
  private void speechEvent(String id,String type){
    js("window.entreSpeechEvent&&window.entreSpeechEvent("+JSONObject.quote(id)+","+JSONObject.quote(type)+")");
  }

  @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface","SetWebSettings"})
  @Override
  public void onCreate(Bundle s){
    super.onCreate(s);
    getWindow().setStatusBarColor(0xFF244B3F);
    getWindow().setNavigationBarColor(0xFFF5F0E5);
    LinearLayout root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    web=new WebView(this);
    root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
      // Padding the root by system-bar, cutout and IME insets shrinks the WebView when the
      // keyboard opens; returning CONSUMED stops children applying the same insets again.
      root.setOnApplyWindowInsetsListener((v,i)->{
        Insets bars=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
        v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }else root.setFitsSystemWindows(true);

    WebSettings w=web.getSettings();
    w.setJavaScriptEnabled(true);
    w.setDomStorageEnabled(true);
    w.setAllowFileAccess(false);
    w.setAllowContentAccess(true);
    w.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    w.setJavaScriptCanOpenWindowsAutomatically(false);
    // Visible to page scripts as window.EntreNative.
    web.addJavascriptInterface(new Bridge(),"EntreNative");

    web.setWebViewClient(new WebViewClient(){
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
        Uri u=r.getUrl();
        // Only scheme, host and path are compared, so a query or fragment such as #explore still
        // matches; if the asset cannot be opened the request falls through to the 403 below.
        if("https".equals(u.getScheme())&&"app.entre.local".equals(u.getHost())&&"/index.html".equals(u.getPath()))try{
          return new WebResourceResponse("text/html","UTF-8",getAssets().open("index.html"));
        }catch(IOException ignored){}
        // Every other request, including subresources and other hosts, gets an empty 403 response.
        return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
        Uri u=r.getUrl();
        if("https".equals(u.getScheme())&&"app.entre.local".equals(u.getHost())&&"/index.html".equals(u.getPath()))return false;
        // External pages open in the system browser, preserving the local app boundary.
        if(r.isForMainFrame()&&r.hasGesture()&&("https".equals(u.getScheme())||"http".equals(u.getScheme())))try{
          startActivity(new Intent(Intent.ACTION_VIEW,u));
        }catch(ActivityNotFoundException e){notice("没有可用的浏览器");}
        // Returning true for everything else keeps the WebView on the local page; non-gesture or
        // subframe navigations are simply dropped.
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient(){
      @Override
      public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){
        // An older callback is answered with null before being replaced.
        if(chooser!=null)chooser.onReceiveValue(null);
        chooser=cb;
        Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Request code 10 is what onActivityResult matches for the chooser result.
        try{startActivityForResult(i,10);}catch(ActivityNotFoundException e){
          chooser.onReceiveValue(null);chooser=null;notice("设备没有文件选择器");
        }
        return true;
      }
    });
    updates=new UpdateChecker(this);
    // Engines start before the page loads; until their callbacks run, voices returns "[]" and the
    // page learns of changes through entreVoicesChanged.
    initSpeech();
    web.loadUrl(ORIGIN+"/index.html#explore");
    updates.onLaunch();
  }

  private void initSpeech(){
    closeSpeech();
    // Captured after closeSpeech has bumped the counter, so only callbacks from this round pass
    // the checks below.
    final int generation=speechGeneration;
    Set<String> installed=new HashSet<>();
    Intent query=new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
    PackageManager pm=getPackageManager();
    for(ResolveInfo info:pm.queryIntentServices(query,0))installed.add(info.serviceInfo.packageName);
    // Package of the system default engine from secure settings; if it is null, the common engine
    // is marked as not installed.
    String systemDefault=Settings.Secure.getString(getContentResolver(),"tts_default_synth");
    // Prefer Huawei for Chinese/English without changing the system-wide default engine. SherpaTTS handles French.
    commonEngine=new SpeechEngine(installed.contains("com.huawei.hiai")?"com.huawei.hiai":systemDefault);
    frenchEngine=new SpeechEngine("org.woheller69.ttsengine");
    // An engine whose package is null or not among the installed TTS services gets no TextToSpeech
    // instance and stays not ready.
    for(SpeechEngine engine:new SpeechEngine[]{commonEngine,frenchEngine})if(engine.packageName==null||!installed.contains(engine.packageName)){
      engine.status="未安装";
    }else{
      // The init result is handled on the main looper and dropped if a later closeSpeech has
      // changed the generation, so a slow old engine cannot mark the new one ready.
      engine.tts=new TextToSpeech(this,status->runOnUiThread(()->new Handler(Looper.getMainLooper()).post(()->{
        if(generation!=speechGeneration)return;
        engine.ready=status==TextToSpeech.SUCCESS;
        engine.status=engine.ready?"已连接":"连接失败";
        if(engine.ready){
          // Media usage makes speech follow the media volume.
          engine.tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
          engine.tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
            @Override public void onStart(String id){if(generation==speechGeneration)speechEvent(id,"start");}
            @Override public void onDone(String id){if(generation==speechGeneration)speechEvent(id,"end");}
            @Override public void onError(String id){if(generation==speechGeneration)speechEvent(id,"error");}
          });
        }
        // Runs after each engine's init, whether it succeeded or failed, so the list reflects both
        // engines once both have reported.
        refreshVoices();
      })),engine.packageName);
    }
  }

  /**
   * Each of six fixed tags is routed through engineFor and kept only if that engine is ready and
   * reports LANG_AVAILABLE or better; for example, fr-CA is left out while the French engine is
   * not ready. The result looks like [{"lang":"en-GB"},{"lang":"zh-CN"}].
   */
  private void refreshVoices(){
    JSONArray list=new JSONArray();
    String[] langs={"en-GB","en-US","fr-FR","fr-CA","zh-CN","zh-TW"};
    for(String lang:langs){
      SpeechEngine engine=engineFor(lang);
      if(engine==null||!engine.ready||engine.tts.isLanguageAvailable(Locale.forLanguageTag(lang))<TextToSpeech.LANG_AVAILABLE)continue;
      try{JSONObject o=new JSONObject();o.put("lang",lang);list.put(o);}catch(JSONException ex){} 
    }
    voiceList=list.toString();
    js("window.entreVoicesChanged&&window.entreVoicesChanged()");
  }

  /**
   * Builds a per-engine report of package, connection status and, when ready, support for each
   * language that engine serves.
   */
  private void speechHelp(){
    StringBuilder sb=new StringBuilder();
    sb.append("按语言自动选择引擎，无需切换系统默认设置。\n");
    for(SpeechEngine engine:new SpeechEngine[]{commonEngine,frenchEngine}){
      sb.append("\n").append(engine==frenchEngine?"法语：":"中文 / 英语：").append(engine.packageName)
        .append("\n").append(engine.status).append("\n");
      if(engine.ready)for(String t:engine==frenchEngine?new String[]{"fr-FR","fr-CA"}:new String[]{"zh-CN","en-US","en-GB"}){
        int c=engine.tts.isLanguageAvailable(Locale.forLanguageTag(t));
        // Non-negative codes mean the language is available; LANG_MISSING_DATA gets its own
        // message, and other negative codes count as unsupported.
        sb.append(t).append("：").append(c>=TextToSpeech.LANG_AVAILABLE?"支持":c==TextToSpeech.LANG_MISSING_DATA?"缺少语音数据":"不支持").append("\n");
      }
    }
    sb.append("\n法语需在 SherpaTTS 中安装法语模型。中文和英语优先使用华为引擎。请调高媒体音量并检查蓝牙输出；安装模型后可点重新连接。");
    new AlertDialog.Builder(this).setTitle("朗读检查与设置").setMessage(sb.toString())
      .setPositiveButton("打开语音设置",(d,w)->{
        // Set before launching so onResume rebuilds the engines on return; cleared again if
        // neither settings screen can be opened.
        returningFromSpeechSettings=true;
        try{startActivity(new Intent("com.android.settings.TTS_SETTINGS"));}
        catch(ActivityNotFoundException ignored){
          try{startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));}
          catch(ActivityNotFoundException e){returningFromSpeechSettings=false;notice("请在手机设置中搜索：文字转语音");}
        }
      })
      .setNeutralButton("重新连接",(d,w)->{initSpeech();notice("正在重新连接语音引擎，请稍后重试朗读");})
      .setNegativeButton("关闭",null)
      .show();
  }

  @Override
  protected void onActivityResult(int request,int result,Intent data){
    super.onActivityResult(request,result,data);
    if(request==10&&chooser!=null){
      Uri[] uris=result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null;
      chooser.onReceiveValue(uris);chooser=null;
    }
    if(request==11){
      // Cleared before the checks so a new export can start whatever the outcome.
      String content=pendingExport;pendingExport=null;
      if(result!=RESULT_OK||data==null||data.getData()==null||content==null){notice("已取消保存");return;}
      // Mode "wt" truncates, so an existing document is overwritten rather than appended to.
      try(OutputStream out=getContentResolver().openOutputStream(data.getData(),"wt")){
        // A null stream is turned into an exception so it shows the same failure message as a
        // write error.
        if(out==null)throw new IOException();
        out.write(content.getBytes(StandardCharsets.UTF_8));
        notice("备份已保存，可以发送到另一台设备");
      }catch(Exception e){notice("保存失败，请重新导出备份");}
    }
  }

  @Override
  public void onBackPressed(){
    // The script closes an open dialog or returns to #explore and yields true when it handled
    // back; the callback receives it as the JSON text "true". Otherwise a confirmation dialog
    // appears, and the activity finishes only through it.
    web.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d){d.close();return true}if(location.hash!=='#explore'){location.hash='#explore';return true}return false})()",
      value->{
        if(!"true".equals(value))new AlertDialog.Builder(this)
          .setMessage("退出 Entre？学习记录已保存在本机。")
          .setPositiveButton("退出",(d,w)->finish())
          .setNegativeButton("继续学习",null)
          .show();
      });
  }

  @Override protected void onPause(){
    // Both the page's player and the native engines are stopped before the WebView pauses.
    js("typeof SpeechPlayer!=='undefined'&&SpeechPlayer.stop()");
    stopAllSpeech();
    web.onPause();
    super.onPause();
  }
  @Override protected void onResume(){
    super.onResume();
    if(web!=null)web.onResume();
    if(returningFromSpeechSettings){returningFromSpeechSettings=false;initSpeech();}
  }
  @Override protected void onDestroy(){
    closeSpeech();
    if(chooser!=null){chooser.onReceiveValue(null);chooser=null;}
    // The interface is removed and web nulled so later js calls do nothing.
    if(web!=null){web.removeJavascriptInterface("EntreNative");web.destroy();web=null;}
    super.onDestroy();
  }

  /**
   * Bridge methods are called on a WebView background thread, so all except voices post their work
   * to the UI thread.
   */
  public class Bridge{
    @JavascriptInterface public void checkUpdates(){runOnUiThread(()->updates.showSettings());}
    @JavascriptInterface public void speechHelp(){runOnUiThread(()->MainActivity.this.speechHelp());}
    @JavascriptInterface public String voices(){return voiceList;}
    @JavascriptInterface public void stopSpeech(){runOnUiThread(()->stopAllSpeech());}
    @JavascriptInterface public void speak(String id,String text,String lang,double rate){
      runOnUiThread(()->{
        SpeechEngine engine=engineFor(lang);
        // Every rejection is reported as an error event so the page does not wait for a start or
        // end that never comes.
        if(engine==null||!engine.ready||text==null||lang==null||text.length()>TextToSpeech.getMaxSpeechInputLength()){speechEvent(id,"error");return;}
        // Both engines are stopped so switching languages never overlaps two voices.
        stopAllSpeech();
        Locale target=Locale.forLanguageTag(lang);
        int support=engine.tts.setLanguage(target);
        if(support<TextToSpeech.LANG_AVAILABLE){speechEvent(id,"error");return;}
        // Rate is clamped to 0.5..1.5: 2.0 becomes 1.5, 0.2 becomes 0.5 and 1.0 stays 1.0.
        engine.tts.setSpeechRate((float)Math.max(0.5,Math.min(1.5,rate)));
        Log.i("EntreSpeech","route="+lang+" engine="+engine.packageName);
        // QUEUE_FLUSH drops anything queued, and id comes back through the progress listener
        // events.
        if(engine.tts.speak(text,TextToSpeech.QUEUE_FLUSH,null,id)==TextToSpeech.ERROR)speechEvent(id,"error");
      });
    }
    @JavascriptInterface public void exportBackup(String content,String name){
      runOnUiThread(()->{
        if(pendingExport!=null){notice("请先完成当前备份保存");return;}
        // The limit is 5,242,880 characters, counted as chars, not encoded bytes.
        if(content==null||content.length()>5*1024*1024){notice("备份内容过大");return;}
        pendingExport=content;
        Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my backup.json" is suggested as "my_backup.json".
        i.putExtra(Intent.EXTRA_TITLE,name.replaceAll("[^a-zA-Z0-9._-]","_"));
        try{startActivityForResult(i,11);}catch(ActivityNotFoundException e){pendingExport=null;notice("设备没有文件保存器");}
      });
    }
  }
}
