package com.obravan.lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the WebView provider (the browser engine, a host that Robolectric leaves out). The
 * provider sets a WebView's frame when it is laid out; here View's own setFrame does that, so
 * layout ( … ) moves and sizes the view. Registered with shadows= in robolectric.properties.
 */
@Implements ( WebView.class )
public class ShadowWebViewProvider extends ShadowWebView
{
    @Implementation
    protected boolean setFrame ( int left , int top , int right , int bottom )
    {
        return reflector ( ViewReflector.class , realView ).setFrame ( left , top , right , bottom );
    }

    @ForType ( View.class )
    interface ViewReflector
    {
        @Direct
        boolean setFrame ( int left , int top , int right , int bottom );
    }
}
