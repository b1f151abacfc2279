/*
 * Drives the helper's web-view calls as the engine does, from the GL thread, and checks the
 * WebViews that appear in the activity's FrameLayout. onGLThread queues a call on the GL view's
 * thread, and await keeps idling the main looper until that call completes. Robolectric runs that
 * looper only when asked, and the calls are expected to hand work to the UI thread. Ids index the
 * helper's mSystemWebViewList, so the tests compare ids with each other or with the list size
 * rather than with fixed values. Page-load events return through the native callbacks that
 * ShadowNativeEngine records with their thread names.
 */
package com.obravan.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obravan.hangul.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Web views over the GL view, called from the GL thread as the engine calls them. */
@RunWith ( RobolectricTestRunner.class )
public class SystemWebViewTest
{
    // Static so the static helpers onGLThread and await can reach it; each @Before replaces it
    // with the GL view of the newly set-up activity.
    private static GLSurfaceView glView;
    private FrameLayout layout;

    @Before
    public void startApp ()
    {
        Robolectric.buildActivity ( MainActivity.class ).setup ();
        glView = UtilNativeHelper.mGLSurfaceView;
        // The layout is taken as the GL view's parent, which is the FrameLayout the web views are
        // expected to join.
        layout = (FrameLayout)glView.getParent ();
    }

    /** Runs the call on the GL thread while this thread runs the UI thread's looper. */
    private static <T> T onGLThread ( Callable<T> call ) throws Exception
    {
        FutureTask<T> task = new FutureTask<T> ( call );
        glView.queueEvent ( task );
        return await ( task );
    }

    private static <T> T await ( FutureTask<T> task ) throws Exception
    {
        // The main looper runs only when this thread idles it, so a plain get could wait forever
        // on UI work the GL call is waiting for; polling with a ten-second deadline and idling on
        // each round avoids that.
        long deadline = System.currentTimeMillis () + 10000;
        while ( !task.isDone () )
        {
            assertTrue ( "the call timed out" , System.currentTimeMillis () < deadline );
            shadowOf ( Looper.getMainLooper () ).idle ();
            Thread.sleep ( 10 );
        }
        // One more idle after completion runs anything the call posted without waiting for it, so
        // the checks that follow see its effect.
        shadowOf ( Looper.getMainLooper () ).idle ();
        return task.get ();
    }

    private static void onGLThread ( Runnable call ) throws Exception
    {
        // Executors.callable wraps the Runnable with a null result, so both overloads share the
        // same wait loop.
        onGLThread ( Executors.callable ( call ) );
    }

    private static int create ( long ref ) throws Exception
    {
        return onGLThread ( () -> UtilNativeHelper.createSystemWebView ( ref ) );
    }

    @Test
    public void createAddsAConfiguredWebViewAndRemoveFreesItsId () throws Exception
    {
        int first = create ( 1 );
        int second = create ( 2 );
        // Two live views must receive distinct ids.
        assertNotEquals ( first , second );

        WebView view = UtilNativeHelper.mSystemWebViewList.get ( first );
        assertSame ( layout , view.getParent () );
        assertEquals ( FrameLayout.LayoutParams.MATCH_PARENT , view.getLayoutParams ().width );
        assertEquals ( FrameLayout.LayoutParams.MATCH_PARENT , view.getLayoutParams ().height );
        assertTrue ( view.getSettings ().getJavaScriptEnabled () );
        assertFalse ( view.isFocusable () );
        // The new view is expected to have an opaque white background.
        assertEquals ( 0xFFFFFFFF , shadowOf ( view ).getBackgroundColor () );

        onGLThread ( () -> UtilNativeHelper.removeSystemWebView ( first ) );
        assertNull ( view.getParent () );
        // Removing the view frees its slot, and the next create reuses that id instead of taking a
        // new one.
        assertEquals ( first , create ( 3 ) );
    }

    @Test
    public void createReturnsNoIdWhenTheViewCannotBeAdded () throws Exception
    {
        // A GL view that is not laid out yet has no FrameLayout to take the web view.
        UtilNativeHelper.setGLSurfaceView ( new GLSurfaceView ( layout.getContext () ) );
        // The size is read before the call so that afterwards the slot a failed create would have
        // taken can be checked as empty.
        int size = UtilNativeHelper.mSystemWebViewList.size ();
        // Called from a daemon thread, so a caller that waits for ever would not hold up the run.
        FutureTask<Integer> task = new FutureTask<Integer> ( () -> UtilNativeHelper.createSystemWebView ( 6 ) );
        Thread engine = new Thread ( task );
        engine.setDaemon ( true );
        engine.start ();
        // -1 is the failure id; await keeps idling the main looper so the helper's UI-thread
        // attempt can run and report back.
        assertEquals ( -1 , (int)await ( task ) );
        assertNull ( UtilNativeHelper.mSystemWebViewList.get ( size ) );
    }

    @Test
    public void contentReachesTheViewAndUnknownIdsAreIgnored () throws Exception
    {
        int id = create ( 4 );
        WebView view = UtilNativeHelper.mSystemWebViewList.get ( id );
        ShadowWebView shadow = shadowOf ( view );

        onGLThread ( () -> UtilNativeHelper.setSystemWebViewLoadUrl ( id , "https://example.com/news" ) );
        assertEquals ( "https://example.com/news" , shadow.getLastLoadedUrl () );

        onGLThread ( () -> UtilNativeHelper.setSystemWebViewLoadHTMLString ( id , "<p>안녕</p>" , "https://example.com/" ) );
        assertEquals ( "<p>안녕</p>" , shadow.getLastLoadDataWithBaseURL ().data );
        assertEquals ( "https://example.com/" , shadow.getLastLoadDataWithBaseURL ().baseUrl );
        assertEquals ( "text/html" , shadow.getLastLoadDataWithBaseURL ().mimeType );

        // The JavaScript call is expected to return an empty string and to run the script by
        // loading it as a javascript: URL.
        assertEquals ( "" , onGLThread ( () -> UtilNativeHelper.setSystemWebViewJavaScript ( id , "javascript:go()" ) ) );
        assertEquals ( "javascript:go()" , shadow.getLastLoadedUrl () );

        // The current list size is one past any id in use, so it serves as an unknown id, as -1
        // does below.
        int unknown = UtilNativeHelper.mSystemWebViewList.size ();
        onGLThread ( () -> {
            UtilNativeHelper.setSystemWebViewLoadUrl ( unknown , "https://example.com/other" );
            UtilNativeHelper.setSystemWebViewLoadUrl ( -1 , "https://example.com/other" );
            UtilNativeHelper.setSystemWebViewVisible ( unknown , false );
            UtilNativeHelper.removeSystemWebView ( unknown );
        } );
        // The last loaded URL still being the script shows that none of the unknown-id calls
        // reached this view; the unchanged size shows that remove left the list alone.
        assertEquals ( "javascript:go()" , shadow.getLastLoadedUrl () );
        assertEquals ( unknown , UtilNativeHelper.mSystemWebViewList.size () );
    }

    @Test
    public void appearanceFollowsTheCalls () throws Exception
    {
        int id = create ( 5 );
        WebView view = UtilNativeHelper.mSystemWebViewList.get ( id );

        onGLThread ( () -> UtilNativeHelper.setSystemWebViewVisible ( id , false ) );
        // Hiding is expected to use GONE rather than INVISIBLE.
        assertEquals ( View.GONE , view.getVisibility () );
        onGLThread ( () -> UtilNativeHelper.setSystemWebViewVisible ( id , true ) );
        assertEquals ( View.VISIBLE , view.getVisibility () );

        onGLThread ( () -> UtilNativeHelper.setSystemWebViewPosition ( id , 10.9f , 20f ) );
        onGLThread ( () -> UtilNativeHelper.setSystemWebViewSize ( id , 100.7f , 50f ) );
        // Floats are truncated toward zero: position 10.9 gives left 10 and width 100.7 gives 100,
        // so right is 10 + 100 = 110 and bottom is 20 + 50 = 70.
        assertArrayEquals ( new int[] { 10 , 20 , 110 , 70 } ,
                new int[] { view.getLeft () , view.getTop () , view.getRight () , view.getBottom () } );
        onGLThread ( () -> UtilNativeHelper.setSystemWebViewPosition ( id , 30f , 40f ) );
        // Moving the view keeps its size: position 30,40 with width 100 and height 50 gives right
        // 130 and bottom 90.
        assertArrayEquals ( new int[] { 30 , 40 , 130 , 90 } ,
                new int[] { view.getLeft () , view.getTop () , view.getRight () , view.getBottom () } );
        // Showing the view again lays it out anew, and it keeps the frame that it was given.
        onGLThread ( () -> UtilNativeHelper.setSystemWebViewVisible ( id , false ) );
        onGLThread ( () -> UtilNativeHelper.setSystemWebViewVisible ( id , true ) );
        assertArrayEquals ( new int[] { 30 , 40 , 130 , 90 } ,
                new int[] { view.getLeft () , view.getTop () , view.getRight () , view.getBottom () } );

        onGLThread ( () -> UtilNativeHelper.setSystemWebViewBackgroundColor ( id , 0xFF336699 ) );
        // The color is passed through as an ARGB int and read back unchanged.
        assertEquals ( 0xFF336699 , shadowOf ( view ).getBackgroundColor () );
    }

    @Test
    public void pageLoadEventsReachTheEngineOnTheGLThread () throws Exception
    {
        // The ref is the engine's handle for this view; every callback must carry it back
        // unchanged, which is what lets the recorded calls be filtered by it.
        long ref = 0x7E57L;
        int id = create ( ref );
        WebView view = UtilNativeHelper.mSystemWebViewList.get ( id );
        ShadowWebView shadow = shadowOf ( view );
        // The GL thread's name is captured so that each recorded callback can be checked to have
        // run on that thread.
        String glThread = onGLThread ( () -> Thread.currentThread ().getName () );

        // The next load starts and finishes a page, as the browser engine reports it.
        shadow.performSuccessfulPageLoadClientCallbacks ();
        // Loading a URL fires the start and finish callbacks queued above; the error is then
        // delivered straight to the view's client with code -2.
        onGLThread ( () -> UtilNativeHelper.setSystemWebViewLoadUrl ( id , "https://example.com/" ) );
        shadow.getWebViewClient ().onReceivedError ( view , -2 , "host lookup failed" , "https://example.com/" );

        List<String> seen = new ArrayList<String> ();
        // Callbacks reach the engine asynchronously, so the record is re-scanned every 10 ms for
        // up to ten seconds until three calls for this ref appear; the spaces around the ref keep
        // one ref from matching inside another.
        for ( long deadline = System.currentTimeMillis () + 10000 ;
                seen.size () < 3 && System.currentTimeMillis () < deadline ; Thread.sleep ( 10 ) )
        {
            seen.clear ();
            for ( String call : ShadowNativeEngine.calls )
                if ( call.contains ( " " + ref + " " ) )
                    seen.add ( call );
        }
        // Order matters here: start, then finish, then fail, each on the GL thread.
        assertEquals ( Arrays.asList ( "start " + ref + " on " + glThread , "finish " + ref + " on " + glThread ,
                "fail " + ref + " -2 host lookup failed on " + glThread ) , seen );
    }
}
