/*
 * Robolectric tests that set up a fresh MainActivity for each test instance and drive its WebView
 * by calling the registered WebViewClient and WebChromeClient callbacks directly. Each test then
 * checks the status text, loaded URLs, evaluated JavaScript, started intents, toasts and dialogs.
 * The request helper and the upload test depend on WebViewProviderStub. Its proxy answers
 * WebResourceRequest calls, and its install step lets FileChooserParams.parseResult return the
 * picked Uri on RESULT_OK.
 */
package com.norritor.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() moves the activity to resumed, and the controller is kept so the upload test can
   * destroy the activity later.
   */
  ActivityController<MainActivity> run=Robolectric.buildActivity(MainActivity.class).setup();
  MainActivity a=run.get();
  WebView web=a.web;
  /**
   * The clients are read from the shadow, so tests trigger callbacks without real page loads.
   */
  WebViewClient client=shadowOf(web).getWebViewClient();
  WebChromeClient chrome=shadowOf(web).getWebChromeClient();
  String status(){return a.status.getText().toString();}
  /**
   * The proxy returns the parsed Uri for getUrl and returns main for every other call, so
   * isForMainFrame reports main.
   */
  WebResourceRequest request(String u,boolean main){return WebViewProviderStub.proxy(WebResourceRequest.class,(p,m,x)->m.getName().equals("getUrl")?Uri.parse(u):main);}
  /**
   * The header is the first child of the WebView's parent, laid out as image, title, then the
   * new-chat button.
   */
  ViewGroup header(){return (ViewGroup)((ViewGroup)web.getParent()).getChildAt(0);}
  /**
   * The main looper is idled so the dialog's click handling finishes before the caller asserts.
   */
  AlertDialog click(int button){AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();d.getButton(button).performClick();shadowOf(Looper.getMainLooper()).idle();return d;}

  @Test public void start(){
    ViewGroup header=header();
    assertNotNull(((ImageView)header.getChildAt(0)).getDrawable());
    assertEquals("AI Assistant\nJemaat Contoh",((TextView)header.getChildAt(1)).getText().toString());
    assertEquals("＋",((Button)header.getChildAt(2)).getText().toString());
    assertEquals("Menghubungkan ke AI Assistant…",status());
    // The page stays invisible at alpha 0 until the reveal callback reports success.
    assertEquals(0f,web.getAlpha(),0);
    WebSettings s=web.getSettings();
    assertTrue(s.getJavaScriptEnabled()&&s.getDomStorageEnabled()&&!s.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,s.getMixedContentMode());
    assertEquals(a.HOME,shadowOf(web).getLastLoadedUrl());
  }

  @Test public void navigation(){
    // Returning false lets the WebView load the page itself. The three URLs below each change one
    // part of this URL: the path, the scheme and the host.
    assertFalse(client.shouldOverrideUrlLoading(web,request("https://assistant.example/ai-chat/x",true)));
    assertNull(shadowOf(a).getNextStartedActivity());
    for(String u:new String[]{"https://assistant.example/lain","http://assistant.example/ai-chat/x","https://lain.example/ai-chat/x"}){
      assertTrue(client.shouldOverrideUrlLoading(web,request(u,true)));
      Intent i=shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW,i.getAction());assertEquals(u,i.getDataString());
    }
    // With activity checking on, startActivity fails when nothing resolves the intent, which
    // reaches the toast branch.
    shadowOf(a.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web,request("https://lain.example/",true)));
    assertEquals("Tidak ada aplikasi untuk membuka tautan",ShadowToast.getTextOfLatestToast());
  }

  @Test public void reveal()throws Exception{
    // Finishing any page other than HOME evaluates no script.
    client.onPageFinished(web,"https://assistant.example/ai-chat/lain.html");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    client.onPageFinished(web,a.HOME);
    String js=shadowOf(web).getLastEvaluatedJavascript();
    // The stylesheet is embedded as a quoted JSON string literal, while the script text appears as
    // is.
    assertTrue(js.contains(JSONObject.quote(a.asset("app.css")))&&js.contains(a.asset("app.js"))&&js.contains("return !!document.getElementById('appThread')"));
    ValueCallback<String> done=shadowOf(web).getLastEvaluatedJavascriptCallback();
    // The callback receives the script's boolean as the text "false" or "true". Here "false" keeps
    // the page hidden and offers a retry, and "true" hides the status and shows the page.
    done.onReceiveValue("false");
    assertEquals("Chat belum dapat ditampilkan. Ketuk di sini untuk mencoba lagi.",status());
    done.onReceiveValue("true");
    assertEquals(View.GONE,a.status.getVisibility());assertEquals(1f,web.getAlpha(),0);
  }

  @Test public void connectionError(){
    // A failed subresource is ignored, and only a main-frame error changes the status.
    client.onReceivedError(web,request("https://assistant.example/gambar.png",false),null);
    assertEquals("Menghubungkan ke AI Assistant…",status());
    client.onReceivedError(web,request(a.HOME,true),null);
    assertEquals("Tidak dapat terhubung. Periksa internet, lalu ketuk di sini untuk mencoba lagi.",status());
  }

  @Test public void retry(){
    // A status tap reloads HOME even after navigating to another page.
    web.loadUrl("https://assistant.example/ai-chat/lain.html");
    a.status.performClick();
    assertEquals("Menghubungkan…",status());assertEquals(a.HOME,shadowOf(web).getLastLoadedUrl());
  }

  @Test public void newChat(){
    header().getChildAt(2).performClick();
    // Optional chaining makes the click a no-op when the page has no newChat element.
    assertEquals("document.getElementById('newChat')?.click()",shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void confirm(){
    // Each JsResult has a no-op receiver, and its shadow records whether it was confirmed or
    // cancelled.
    JsResult yes=new JsResult(r->{}),no=new JsResult(r->{}),away=new JsResult(r->{});
    assertTrue(chrome.onJsConfirm(web,a.HOME,"Hapus chat?",yes));
    assertEquals("Hapus chat?",shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage());
    assertTrue(yes.getResult());
    chrome.onJsConfirm(web,a.HOME,"Hapus chat?",no);click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(shadowOf(no).wasCancelled());
    // Dismissing the dialog without a button also cancels the pending result.
    chrome.onJsConfirm(web,a.HOME,"Hapus chat?",away);ShadowAlertDialog.getLatestAlertDialog().cancel();shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(away).wasCancelled());
  }

  /**
   * createIntent returns the given intent so receiveResult can match the started request.
   */
  WebChromeClient.FileChooserParams chooser(Intent i){return new WebChromeClient.FileChooserParams(){
    public int getMode(){return MODE_OPEN;} public String[] getAcceptTypes(){return new String[0];} public boolean isCaptureEnabled(){return false;}
    public CharSequence getTitle(){return null;} public String getFilenameHint(){return null;} public Intent createIntent(){return i;}};}

  @Test public void upload(){
    // The stub must be installed before a result arrives, or parseResult has no provider to ask.
    WebViewProviderStub.install();
    List<Uri[]> got=new ArrayList<>();Intent pick=new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");Uri file=Uri.parse("content://berkas/1");
    assertTrue(chrome.onShowFileChooser(web,got::add,chooser(pick)));
    // The chooser is started for a result with request code 7.
    assertEquals(7,shadowOf(a).getNextStartedActivityForResult().requestCode);
    shadowOf(a).receiveResult(pick,Activity.RESULT_OK,new Intent().setData(file));
    assertArrayEquals(new Uri[]{file},got.get(0));
    chrome.onShowFileChooser(web,got::add,chooser(pick));shadowOf(a).receiveResult(pick,Activity.RESULT_CANCELED,null);
    assertNull(got.get(1));
    // When no activity can pick a file, onShowFileChooser still returns true and the callback gets
    // null at once, which brings got to 3 entries.
    shadowOf(a.getApplication()).checkActivities(true);
    assertTrue(chrome.onShowFileChooser(web,got::add,chooser(pick)));
    assertEquals(3,got.size());assertNull(got.get(2));
    shadowOf(a.getApplication()).checkActivities(false);
    // Opening two choosers back to back adds one null entry, giving 4 entries.
    chrome.onShowFileChooser(web,got::add,chooser(pick));chrome.onShowFileChooser(web,got::add,chooser(pick));
    assertEquals(4,got.size());assertNull(got.get(3));
    // Destroying the activity answers the remaining pending chooser with null, giving 5 entries.
    run.destroy();
    assertEquals(5,got.size());assertNull(got.get(4));
  }

  PermissionRequest permission(String origin,String resource,List<String> log){return new PermissionRequest(){
    public Uri getOrigin(){return Uri.parse(origin);} public String[] getResources(){return new String[]{resource};}
    public void grant(String[] r){log.add("grant "+r[0]);} public void deny(){log.add("deny");}};}

  @Test public void microphone(){
    List<String> log=new ArrayList<>();
    // The first request is denied because RECORD_AUDIO is not yet held. The activity asks for that
    // permission and shows a toast telling the user to turn the microphone on again.
    chrome.onPermissionRequest(permission("https://assistant.example/",PermissionRequest.RESOURCE_AUDIO_CAPTURE,log));
    assertEquals("deny",log.get(0));
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertEquals("Setelah diizinkan, aktifkan ulang mikrofon.",ShadowToast.getTextOfLatestToast());
    shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // After the permission is granted, only audio from the https origin on the app host is
    // granted. Video capture, http and another host are all denied.
    chrome.onPermissionRequest(permission("https://assistant.example/",PermissionRequest.RESOURCE_AUDIO_CAPTURE,log));
    chrome.onPermissionRequest(permission("https://assistant.example/",PermissionRequest.RESOURCE_VIDEO_CAPTURE,log));
    chrome.onPermissionRequest(permission("http://assistant.example/",PermissionRequest.RESOURCE_AUDIO_CAPTURE,log));
    chrome.onPermissionRequest(permission("https://lain.example/",PermissionRequest.RESOURCE_AUDIO_CAPTURE,log));
    assertEquals(List.of("deny","grant "+PermissionRequest.RESOURCE_AUDIO_CAPTURE,"deny","deny","deny"),log);
  }

  @Test public void back(){
    // Two history entries make canGoBack true, so the first back press goes back without showing a
    // dialog.
    shadowOf(web).pushEntryToHistory(a.HOME);shadowOf(web).pushEntryToHistory("https://assistant.example/ai-chat/lain.html");
    a.onBackPressed();
    assertEquals(1,shadowOf(web).getGoBackInvocations());assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // With no history left, back asks for confirmation, and confirming finishes the activity.
    a.onBackPressed();
    assertEquals("Tutup AI Assistant?",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
  }
}
