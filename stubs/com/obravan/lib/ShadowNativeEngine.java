package com.obravan.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine, which implements the page-load callbacks of
 * UtilNativeHelper over JNI and is not rebuilt here. Registered for every test with shadows= in
 * robolectric.properties, it records each call with the thread that made it.
 */
@Implements ( UtilNativeHelper.class )
public class ShadowNativeEngine
{
    /** Each call as "event ref [errorNo mesg] on thread", in the order they came. */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    private static void record ( String call )
    {
        calls.add ( call + " on " + Thread.currentThread ().getName () );
    }

    @Implementation
    protected static void nativeWebViewDidStartLoad ( long pEBWebView )
    {
        record ( "start " + pEBWebView );
    }

    @Implementation
    protected static void nativeWebViewDidFinishLoad ( long pEBWebView )
    {
        record ( "finish " + pEBWebView );
    }

    @Implementation
    protected static void nativeWebViewDidFailLoadWithError ( long pEBWebView , int errorNo , String mesg )
    {
        record ( "fail " + pEBWebView + " " + errorNo + " " + mesg );
    }
}
