/*
 * Shows one remote chat page in a WebView under a native header and a status line, and bridges
 * that page to Android. onCreate builds the views, keeps navigation inside the home host's
 * /ai-chat/ path and loads HOME. The WebView starts invisible and is revealed only once the
 * injected script reports the chat thread; until then the status TextView acts as progress text,
 * error banner and retry button. The chrome client handles confirm dialogs, microphone access and
 * file uploads; the shared upload callback is completed in onActivityResult or onDestroy.
 */
package com.norritor.assistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
  final String HOME = "https://assistant.example/ai-chat/index.html";
  WebView web;
  ValueCallback<Uri[]> upload;
  TextView status;
  /**
   * If no installed app can handle the URL, a toast is shown instead of letting the exception
   * escape.
   */
  void external(String u){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));}catch(Exception e){Toast.makeText(this,"Tidak ada aplikasi untuk membuka tautan",Toast.LENGTH_SHORT).show();}}
  /**
   * Converts dp to pixels, rounding to nearest. For example, 16 dp at density 2.625 gives 42.0 +
   * 0.5, truncated to 42.
   */
  int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
  /**
   * Reads the whole asset in 4096-byte chunks and decodes it as UTF-8; a missing asset throws
   * IOException, which onPageFinished turns into its failure message.
   */
  String asset(String n)throws IOException{InputStream in=getAssets().open(n);ByteArrayOutputStream b=new ByteArrayOutputStream();byte[]d=new byte[4096];int l;while((l=in.read(d))!=-1)b.write(d,0,l);in.close();return b.toString("UTF-8");}
  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle s){
    super.onCreate(s);
    getWindow().setStatusBarColor(Color.rgb(17,31,50));
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.WHITE);setContentView(root);
    // Pads the root by the system bar insets so the header and WebView are not drawn under them.
    root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
    LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(16),dp(8),dp(8),dp(8));header.setBackgroundColor(Color.WHITE);root.addView(header,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(64)));
    ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.logo);logo.setContentDescription("Logo Jemaat Contoh");header.addView(logo,new LinearLayout.LayoutParams(dp(38),dp(38)));
    TextView title=new TextView(this);title.setText("AI Assistant\nJemaat Contoh");title.setTextSize(14);title.setTextColor(Color.rgb(24,40,59));title.setPadding(dp(12),0,0,0);header.addView(title,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
    Button newChat=new Button(this);newChat.setText("＋");newChat.setTextSize(24);newChat.setContentDescription("Chat baru");header.addView(newChat,new LinearLayout.LayoutParams(dp(52),dp(48)));
    // The optional chaining makes the tap a no-op when the page has no newChat element.
    newChat.setOnClickListener(v->web.evaluateJavascript("document.getElementById('newChat')?.click()",null));
    // Tapping the status line reloads HOME, which is the retry that every error message asks for.
    status=new TextView(this);status.setText("Menghubungkan ke AI Assistant…");status.setPadding(dp(16),dp(12),dp(16),dp(12));root.addView(status);status.setOnClickListener(v->{status.setText("Menghubungkan…");web.loadUrl(HOME);});
    // Alpha 0 hides the unstyled page until injection succeeds. Height 0 with weight 1 lets the
    // WebView fill all space below the header and status line.
    web=new WebView(this);web.setBackgroundColor(Color.rgb(247,248,250));web.setAlpha(0f);root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    WebSettings set=web.getSettings();set.setJavaScriptEnabled(true);set.setDomStorageEnabled(true);set.setAllowFileAccess(false);set.setAllowContentAccess(true);set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.setWebViewClient(new WebViewClient(){
      // Only https links on that host whose path starts with /ai-chat/ load in place. Everything
      // else, including other paths on the same host, goes to an external app, and returning true
      // cancels the WebView load.
      @Override public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest r){Uri u=r.getUrl();if("https".equals(u.getScheme())&&"assistant.example".equals(u.getHost())&&u.getPath()!=null&&u.getPath().startsWith("/ai-chat/"))return false;external(u.toString());return true;}
      // Injects the bundled stylesheet and script, then reports whether the chat thread rendered
      @Override public void onPageFinished(WebView w,String u){if(!u.startsWith(HOME))return;try{String css=asset("app.css"),js=asset("app.js");w.evaluateJavascript("(function(){var s=document.getElementById('android-style');if(!s){s=document.createElement('style');s.id='android-style';document.head.appendChild(s);}s.textContent="+JSONObject.quote(css)+";"+js+";return !!document.getElementById('appThread');})()",r->{if("true".equals(r)){status.setVisibility(View.GONE);w.setAlpha(1f);}else{status.setText("Chat belum dapat ditampilkan. Ketuk di sini untuk mencoba lagi.");status.setVisibility(View.VISIBLE);}});}catch(Exception e){status.setText("Gagal memuat tampilan. Ketuk untuk mencoba lagi.");status.setVisibility(View.VISIBLE);}}
      // Only main-frame failures show the banner; failed subresources are ignored.
      @Override public void onReceivedError(WebView w,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){status.setText("Tidak dapat terhubung. Periksa internet, lalu ketuk di sini untuk mencoba lagi.");status.setVisibility(View.VISIBLE);}}
    });
    web.setWebChromeClient(new WebChromeClient(){
      // Every way of closing the dialog resolves the JsResult, so the page's confirm() never stays
      // pending.
      @Override public boolean onJsConfirm(WebView a,String u,String m,JsResult r){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("Ya",(d,w)->r.confirm()).setNegativeButton("Batal",(d,w)->r.cancel()).setOnCancelListener(d->r.cancel()).show();return true;}
      // Any earlier pending callback is answered with null before being replaced. Request code 7
      // ties the chooser result back to onActivityResult. If no chooser can start, the callback is
      // answered with null, cleared and true is returned, so the WebView does not answer it again.
      @Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]>c,FileChooserParams p){if(upload!=null)upload.onReceiveValue(null);upload=c;try{startActivityForResult(p.createIntent(),7);return true;}catch(Exception e){upload.onReceiveValue(null);upload=null;return true;}}
      // Only the https origin on the home host can be granted anything, and only the audio-capture
      // resource. Without the OS permission, the request is denied at once while the permission is
      // asked for, so the user must switch the microphone on again afterwards.
      @Override public void onPermissionRequest(PermissionRequest r){runOnUiThread(()->{if("https".equals(r.getOrigin().getScheme())&&"assistant.example".equals(r.getOrigin().getHost())){if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){for(String x:r.getResources())if(x.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)){r.grant(new String[]{x});return;}r.deny();}else{r.deny();requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},9);Toast.makeText(MainActivity.this,"Setelah diizinkan, aktifkan ulang mikrofon.",Toast.LENGTH_LONG).show();}}else r.deny();});}
    });
    web.loadUrl(HOME);
  }
  /**
   * parseResult yields null when the chooser was cancelled, which tells the page that no file was
   * picked.
   */
  @Override protected void onActivityResult(int q,int r,Intent d){super.onActivityResult(q,r,d);if(q==7&&upload!=null){upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r,d));upload=null;}}
  /**
   * Back steps through WebView history first and asks to close only when there is no page to go
   * back to.
   */
  @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else new AlertDialog.Builder(this).setMessage("Tutup AI Assistant?").setPositiveButton("Tutup",(d,w)->finish()).setNegativeButton("Batal",null).show();}
  /**
   * A pending upload is answered before the WebView is destroyed, so the page's chooser is not
   * left waiting.
   */
  @Override protected void onDestroy(){if(upload!=null)upload.onReceiveValue(null);web.destroy();super.onDestroy();}
}
