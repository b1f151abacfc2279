/*
 * Bridges native code to Android services and to web views drawn over a GL surface. init stores
 * the activity and a Handler, and most calls then post their work through that Handler, dropping
 * any exception. The class caches device facts, opens links, store pages and mail through intents,
 * and shows an exit confirmation dialog. Web views sit in the FrameLayout parent of the
 * GLSurfaceView set by setGLSurfaceView, and each is addressed by its index in a shared Vector.
 * Their page load events are queued onto the GL thread and passed to native methods along with the
 * handle given at creation.
 */
package com.obravan.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class UtilNativeHelper { 
    
    /**
     * Store selectors read by openStore and gotoReview; kAndroidTargetStoreNone matches none of
     * their branches, so with it nothing is opened.
     */
    public static final int kAndroidTargetStoreNone = 0;
    public static final int kAndroidTargetStoreGoogle = 1;
    public static final int kAndroidTargetStoreNaver = 2;
    public static final int kAndroidTargetStoreTStore = 3;

    /**
     * Caches filled on first use by the getters below; once set, a value is returned as is for the
     * rest of the process.
     */
    private static String mDeviceID = null;
    private static String mCountryCode = null;
    private static String mDatabasePath = null;

    /**
     * Package-visible so the rest of the package can reach the activity; every method here except
     * getOSName and getDeviceName needs it, so init must run first.
     */
    static Activity mActivity = null;
    private static Handler mHandler = null;
    private static boolean mDebug = false;
    private static String mDebugLogTag = "[EBLog]";
    /**
     * Stops a second exit dialog from stacking on one already shown; both dialog buttons clear it.
     */
    private static boolean mExitConfirmDialogShowed = false;
    
    static GLSurfaceView mGLSurfaceView = null;
    /**
     * The index of each entry is the web view ID handed to native code, and a null entry is a free
     * slot that createSystemWebView reuses.
     */
    static Vector<WebView> mSystemWebViewList = new Vector<WebView>();


    /*============================================================================================
     * Method : Initialize
     ============================================================================================*/
    public static void init ( Activity pActivity , boolean debug , String debugLogTag )
    {
        mDebug = debug;
        mDebugLogTag = debugLogTag;
        mActivity = pActivity;
        // A Handler made with no arguments binds to the looper of the calling thread, so init must
        // be called on a thread that has one, and every post below runs on that thread.
        mHandler = new Handler();
    }
    
    public static void setGLSurfaceView ( GLSurfaceView view )
    {
        mGLSurfaceView = view;
    }
    
    static public void exitApp()
    {
        // Posting lets native code call this from any thread, while the dialog is built on the
        // Handler's thread.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    _exitApp();
                } catch ( Exception e ) {
                }
            }
        });         
    }
    
    /*============================================================================================
     * Method : Application
     ============================================================================================*/
    static public void _exitApp() 
    {
        // Guard against a repeated call, for example a back key pressed twice while the dialog is
        // still open.
        if ( !mExitConfirmDialogShowed )
        {
            mExitConfirmDialogShowed = true;
            AlertDialog.Builder confirmExitDialog;
            
            confirmExitDialog = new AlertDialog.Builder(mActivity);
            confirmExitDialog.setMessage("프로그램을 끝내시겠습니까?");
            // Without this the dialog could be dismissed with neither button, and the flag would
            // then stay true and block every later exit dialog.
            confirmExitDialog.setCancelable(false);
            confirmExitDialog.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.finish();
                    mExitConfirmDialogShowed = false;                   
                }
            });
            confirmExitDialog.setNegativeButton("취소",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    mExitConfirmDialogShowed = false;
                }
            });
            AlertDialog alert = confirmExitDialog.create();
            alert.show();
        }
    }
    
    
    static public String getApplicationID()
    {
        String applicationID = "UnknownID";
        
        // An exception from getPackageName, for instance while mActivity is still null before
        // init, leaves the fixed fallback in place.
        try {
            applicationID  = mActivity.getPackageName();
        } catch (Exception e) {
        } 
        
        return applicationID;
    }
    
    public static String getDeviceID()
    {
        if ( mDeviceID == null )
        {
            try {
                // The value is read once and cached; if the lookup throws, the fixed fallback is
                // cached instead and the lookup is never tried again.
                mDeviceID = Settings.Secure.getString(mActivity.getContentResolver(),  Settings.Secure.ANDROID_ID);
            } catch ( Exception e ) {
                mDeviceID = "UNKNOWN1234";
            }
        }
        return mDeviceID;
    }
    
    public static String getCountryCode()
    {
        if ( mCountryCode == null )
        {
            try {
                // The result is the default locale's region code, taken when this method first
                // runs, so later locale changes are not seen.
                mCountryCode = Locale.getDefault().getCountry();
            } catch ( Exception e ) {
                mCountryCode = "UNWN";
            }
        }
        
        return mCountryCode;
    }
    
    public static String getDatabasePath ( String dbname )
    {
        if ( mDatabasePath == null )
        {
            try
            {
                // The first name passed decides the cached path, and later calls return that path
                // whatever name they give; a failure caches an empty string.
                mDatabasePath = mActivity.getDatabasePath ( dbname ).getAbsolutePath ();
            }
            catch ( Exception e )
            {
                mDatabasePath = "";
            } // try - catch
        }
        
        return mDatabasePath;
    }
    
    public static String getOSName()
    {
        // Built from the release string, for example "Android " followed by the value in
        // Build.VERSION.RELEASE.
        return "Android "+Build.VERSION.RELEASE;
    }
    
    public static String getDeviceName()
    {
        return Build.MODEL;
    }
    
    public static void openURL( final String url )
    {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    // Uri.parse does no checking, so a bad URL only fails at startActivity, and
                    // that failure is dropped by the catch.
                    Uri uri         = Uri.parse( url );
                    Intent intent   = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity( intent );
                } catch (Exception e ) {
                }
            }
        });         
    }

    
    public static void openStore( final String appid , final int targetStore )
    {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    // The Google and Naver branches build a view URI from the package ID; the
                    // TStore branch instead starts a fixed component with its own action and a URI
                    // sent as bytes, shaped "PRODUCT_VIEW/<appid>/0".
                    if ( targetStore == UtilNativeHelper.kAndroidTargetStoreGoogle )
                    {
                        Uri marketUri = Uri.parse("market://details?id=" + appid );
                        Intent i = new Intent( Intent.ACTION_VIEW , marketUri);
                        mActivity.startActivity(i);
                        
                    }
                    else if ( targetStore == UtilNativeHelper.kAndroidTargetStoreNaver )
                    {
                        Uri marketUri = Uri.parse("appstore://store?packageName=" + appid );
                        Intent i = new Intent( Intent.ACTION_VIEW , marketUri);
                        mActivity.startActivity(i);
                    }
                    else if ( targetStore == UtilNativeHelper.kAndroidTargetStoreTStore )
                    {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        intent.setAction("COLLAB_ACTION");
                        // getBytes uses the platform's default charset.
                        intent.putExtra(  "com.skt.skaf.COL.URI" , ("PRODUCT_VIEW/" + appid + "/0").getBytes() );
                        intent.putExtra( "com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        mActivity.startActivity(intent);
                    }
                    
                } catch ( Exception e ) {
                }
            }
        });
    }
    
    public static void gotoReview( final String appid , final int targetStore )
    {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    // Same as openStore except for the TStore branch, whose URI ends in "/REVIEW"
                    // so that the store shows its review page.
                    if ( targetStore == UtilNativeHelper.kAndroidTargetStoreGoogle )
                    {
                        Uri marketUri = Uri.parse("market://details?id=" + appid );
                        Intent i = new Intent( Intent.ACTION_VIEW , marketUri);
                        mActivity.startActivity(i);
                        
                    }
                    else if ( targetStore == UtilNativeHelper.kAndroidTargetStoreNaver )
                    {
                        Uri marketUri = Uri.parse("appstore://store?packageName=" + appid );
                        Intent i = new Intent( Intent.ACTION_VIEW , marketUri);
                        mActivity.startActivity(i);
                    }
                    else if ( targetStore == UtilNativeHelper.kAndroidTargetStoreTStore )
                    {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        intent.setAction("COLLAB_ACTION");
                        intent.putExtra(  "com.skt.skaf.COL.URI" , ("PRODUCT_VIEW/" + appid + "/0/REVIEW").getBytes() );
                        intent.putExtra( "com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        mActivity.startActivity(intent);
                    }
                    
                } catch ( Exception e ) {
                }
            }
        });
    }

    
    static public void gotoFacebookPage( final String pageid , final String pagename )
    {
        mHandler.post(new Runnable() {
            public void run() {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+pageid));
                    mActivity.startActivity( intent );
                }
                catch ( Exception e )
                {
                    try
                    {
                        // A failure of this fallback is dropped as well, so the call can end with
                        // nothing opened.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+pagename)));
                    }
                    catch ( Exception e2 )
                    {
                    }
                } // try - catch
            }
        });
    }
    
    public static void openMail( final String to , final String title , final String message )
    {
        mHandler.post(new Runnable() {
            public void run() {
                try
                {
                    // ACTION_SEND with a "text/html" type lets any app that takes that content
                    // handle it, and createChooser makes the user pick one each time.
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array, so the one recipient is wrapped in one.
                    String[] recipients = {to};
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    mailIntent.setType("text/html");
                    mActivity.startActivity(Intent.createChooser(mailIntent,"E-Mail"));
                }
                catch  ( Exception e )
                {
                }
            }
        });
    }
    

 /*============================================================================================
 * Method : WebView
 ============================================================================================*/
    public static int createSystemWebView ( final long webViewImplRef )
    {
        // Finds the first free slot, or appends one; for example [view, null, view] gives ID 1,
        // and [view, view] grows the list and gives ID 2.
        int currentRefID = -1;
        for ( int i = 0 ; i < mSystemWebViewList.size() ; i++ )
        {
            if ( mSystemWebViewList.get(i) == null )
            {
                currentRefID = i;
                break;
            }
        }
        if ( currentRefID == -1 )
        {
            currentRefID = mSystemWebViewList.size ();
            // The slot is reserved as null at once, so the index exists before the UI thread fills
            // it and the wait loop below can read it.
            mSystemWebViewList.add ( null );
        }
        final int useRefID = currentRefID;
        // Set when the UI thread fails to create the view, which also ends the wait below.
        final AtomicBoolean failed = new AtomicBoolean ( false );
        // Runs at once when called on the UI thread, which could not take a post while it waits.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The view starts with fully transparent white; after creation the caller's
                    // thread posts opaque white through setSystemWebViewBackgroundColor.
                    WebView webView = new WebView(mActivity);
                    webView.setBackgroundColor ( 0x00FFFFFF );
                    // The view is added over the GL surface, so setGLSurfaceView must have been
                    // called and the surface's parent must be a FrameLayout, or the catch marks
                    // the creation as failed.
                    FrameLayout layout  = (FrameLayout)mGLSurfaceView.getParent();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , 
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    webView.setLayoutParams ( params );
                    layout.addView( webView );

                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setFocusable(false);
                    // Storing the view in its slot is what ends the wait loop; it is done before
                    // the client is set, so the caller can go on while this block is still
                    // running.
                    mSystemWebViewList.set(useRefID, webView);
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {

                            // Callbacks arrive on the UI thread and are forwarded with the native
                            // handle, which this class only passes along.
                            webViewDidFinishLoad ( webViewImplRef );
                        }
                        
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            webViewDidStartLoad ( webViewImplRef );
                        }
                        
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            webViewDidFailLoadWithError ( webViewImplRef , errorCode , description );
                        }
                    });
                } catch (Exception e) {
                    failed.set ( true );
                }
            }
        });
        // Block until the UI thread has created the web view or failed to
        while ( mSystemWebViewList.get(useRefID) == null && !failed.get () )
        {
            try
            {
                // Polls every 100 ms; an interrupt is swallowed and the loop keeps waiting.
                Thread.sleep ( 100 );
            }
            catch ( InterruptedException e )
            {
            }
        }
        // A view that could not be created gets no ID, and its slot stays free.
        if ( mSystemWebViewList.get(useRefID) == null )
            return -1;
        setSystemWebViewBackgroundColor ( useRefID , Color.WHITE );
        return useRefID;
    }

    public static void setSystemWebViewBackgroundColor ( int webviewID , final int color )
    {
        // The same bounds check guards each ID-based method; an out-of-range ID is ignored, but an
        // ID whose slot is null passes the check.
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {
            // The view is read now, on the caller's thread, and the posted task uses that
            // reference even if the slot is cleared or reused before it runs.
            final WebView webView   = mSystemWebViewList.get(webviewID);
            mHandler.post(new Runnable() {
                public void run() {
                    webView.setBackgroundColor( color );
                }
            });
        }
    }

    public static void removeSystemWebView ( int webviewID ) 
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {        
            final WebView webView     = mSystemWebViewList.get(webviewID);
            // The slot is freed right away so the next createSystemWebView can reuse the ID, while
            // detaching and destroy run later on the Handler's thread.
            mSystemWebViewList.set( webviewID , null );
            
            mHandler.post(new Runnable() {
                public void run() {
                    FrameLayout layout = (FrameLayout)webView.getParent();
                    layout.removeView ( webView );
                    webView.destroy ();
                }
            });
        }
    }

    /**
     * Implemented in native code and called only from the GL thread through queueEvent below.
     */
    public static native void nativeWebViewDidStartLoad ( long pEBWebView );
    public static native void nativeWebViewDidFinishLoad ( long pEBWebView );
    public static native void nativeWebViewDidFailLoadWithError ( long pEBWebView , int errorNo , String mesg );
    
    public static void setSystemWebViewLoadUrl ( int webviewID , final String url )
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {
            final WebView webView   = mSystemWebViewList.get(webviewID);
            mHandler.post(new Runnable() {
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }
    
    public static String setSystemWebViewJavaScript ( int webviewID , final String script )
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {
            final WebView webView   = mSystemWebViewList.get(webviewID);
            mHandler.post(new Runnable() {
                public void run() {
                    // The script is handed to loadUrl, so it must be in a form loadUrl accepts,
                    // such as a javascript: URL; the method returns an empty string at once and
                    // gives back no script result.
                    webView.loadUrl(script);
                }
            });
        }
        return "";
    }
    
    public static void setSystemWebViewLoadHTMLString ( int webviewID , final String html , final String baseUrl )
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {
            final WebView webView   = mSystemWebViewList.get(webviewID);
            mHandler.post(new Runnable() {
                public void run() {
                    // A null history URL is passed, and the content is declared as UTF-8 HTML.
                    webView.loadDataWithBaseURL(baseUrl,html, "text/html", "UTF-8", null);
                }
            });
        }
    }
    
    public static void setSystemWebViewVisible (int webviewID , final boolean visible ) 
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {
            final WebView webView   = mSystemWebViewList.get(webviewID);
            mHandler.post(new Runnable() {
                public void run() {
                    if ( visible )
                        webView.setVisibility ( View.VISIBLE );
                    else
                        webView.setVisibility ( View.GONE );
                }
            });
        }
    }
    
    public static void setSystemWebViewSize ( int webviewID , final float width , final float height )
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {        
            final WebView webView   = mSystemWebViewList.get(webviewID);
            mHandler.post(new Runnable() {
                public void run() {
                    // Keeps the top-left corner and truncates the new right and bottom edges; for
                    // example left 10 and width 200.7 give right (int)210.7 = 210.
                    webView.layout ( webView.getLeft () ,
                            webView.getTop () ,
                            (int)(webView.getLeft ()+width) ,
                            (int)(webView.getTop ()+height) );
                    keepFrame ( webView );
                }
            });
        }
    }

    public static void setSystemWebViewPosition ( int webviewID , final float x , final float y )
    {
        if (    webviewID >= 0 &&
                webviewID < mSystemWebViewList.size() )
        {        
            final WebView webView   = mSystemWebViewList.get(webviewID);
            
            mHandler.post(new Runnable() {
                public void run() {
                    // Keeps the current size while moving the view; for example x 50.9, y 20 and a
                    // 300 by 300 view give layout(50, 20, 350, 320).
                    int width    = webView.getRight () - webView.getLeft ();
                    int height   = webView.getBottom () - webView.getTop ();
                    
                    webView.layout ( 
                            (int)x ,
                            (int)y ,
                            (int)(x+width) ,
                            (int)(y+height) );
                    // Needed after each manual layout, because the params set at creation are
                    // MATCH_PARENT and the next layout pass would otherwise stretch the view back
                    // over the parent.
                    keepFrame ( webView );
                }
            });
        }
    }
    
    // Writes the frame that layout ( … ) gave into the layout params, so the parent's next layout
    // keeps it rather than filling the parent again.
    private static void keepFrame ( WebView webView )
    {
        // Assumes the view is still in a FrameLayout, since the cast would fail for other params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)webView.getLayoutParams();
        params.width        = webView.getWidth ();
        params.height       = webView.getHeight ();
        params.leftMargin   = webView.getLeft ();
        params.topMargin    = webView.getTop ();
        webView.setLayoutParams ( params );
    }

    public static void webViewDidStartLoad ( final long pEBWebView )
    {
        try
        {
            // queueEvent runs the task on the GL rendering thread, so native code gets load events
            // on the thread where it renders rather than the UI thread.
            mGLSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    nativeWebViewDidStartLoad ( pEBWebView );
                }
            });

        }
        catch ( Exception e )
        {
        } // try - catch
    }

    public static void webViewDidFinishLoad ( final long pEBWebView )
    {
        try
        {
            // Same hand-off as webViewDidStartLoad; an exception while queueing, for example with
            // no GL surface set, drops the event.
            mGLSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    nativeWebViewDidFinishLoad ( pEBWebView );
                }
            });

        }
        catch ( Exception e )
        {
        } // try - catch
    }
    public static void webViewDidFailLoadWithError ( final long pEBWebView , final int errorNo , final String mesg )
    {
        try
        {
            // The error code and description come unchanged from onReceivedError.
            mGLSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    nativeWebViewDidFailLoadWithError ( pEBWebView , errorNo , mesg );
                }
            });

        }
        catch ( Exception e )
        {
        } // try - catch
    }
    
}
