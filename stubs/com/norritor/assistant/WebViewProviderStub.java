/*
 * Stand-in for the host's WebView provider, which Robolectric lacks: its statics answer
 * parseFileChooserResult from the chooser's result (the picked Uri on RESULT_OK, else null).
 * install() puts it where WebViewFactory looks, so FileChooserParams.parseResult reaches it.
 */
package com.norritor.assistant;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public class WebViewProviderStub {
  static <T> T proxy(Class<T> c,InvocationHandler h){return c.cast(Proxy.newProxyInstance(c.getClassLoader(),new Class<?>[]{c},h));}
  public static void install(){
    WebViewFactoryProvider.Statics statics=proxy(WebViewFactoryProvider.Statics.class,(p,m,a)->{Intent d=(Intent)a[1];return (int)a[0]==Activity.RESULT_OK&&d!=null&&d.getData()!=null?new Uri[]{d.getData()}:null;});
    ReflectionHelpers.setStaticField(WebViewFactory.class,"sProviderInstance",proxy(WebViewFactoryProvider.class,(p,m,a)->statics));
  }
}
