/*
 * Exercises the helper's platform-facing static calls against a MainActivity that @Before sets up
 * fresh for each test. Work the helper posts to the UI thread only takes effect once the test
 * idles the main looper. That is why started() and requestExit() idle before they read the next
 * started intent or the latest dialog. Intents are inspected, not resolved: Robolectric records
 * each startActivity, and the tests check action, data, component, flags and extras. Platform
 * values the helper reads, such as the secure device id and build fields, are planted through
 * shadows before the calls.
 */
package com.obravan.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.obravan.hangul.MainActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The helper's calls that reach the platform through the started app. */
@RunWith ( RobolectricTestRunner.class )
public class PlatformTest
{
    private MainActivity activity;

    @Before
    public void startApp ()
    {
        activity = Robolectric.buildActivity ( MainActivity.class ).setup ().get ();
    }

    /** Runs what the helper posted to the UI thread, and returns what it started, if anything. */
    private Intent started ()
    {
        // Without this idle a runnable the helper posted would still sit in the queue, and the
        // started-activity read below would find nothing.
        shadowOf ( Looper.getMainLooper () ).idle ();
        // getNextStartedActivity consumes what it returns, so each call yields the next intent
        // once; null means nothing was started.
        return shadowOf ( activity ).getNextStartedActivity ();
    }

    private AlertDialog requestExit ()
    {
        // exitApp is expected to post its dialog to the UI thread, so the idle that follows is
        // what shows it before getLatestAlertDialog reads it.
        UtilNativeHelper.exitApp ();
        shadowOf ( Looper.getMainLooper () ).idle ();
        return ShadowAlertDialog.getLatestAlertDialog ();
    }

    @Test
    public void exitAsksOnceAndFinishesOnlyOnConfirm ()
    {
        AlertDialog dialog = requestExit ();
        assertTrue ( dialog.isShowing () );
        assertEquals ( "프로그램을 끝내시겠습니까?" , shadowOf ( dialog ).getMessage ().toString () );
        // A second request while the first dialog is showing must not stack another dialog; the
        // shown-dialog count stays at exactly one.
        requestExit ();
        assertEquals ( 1 , ShadowDialog.getShownDialogs ().size () );

        // The negative button dismisses the dialog without finishing the activity; the idle lets
        // any work posted by the click run before the checks.
        dialog.getButton ( DialogInterface.BUTTON_NEGATIVE ).performClick ();
        shadowOf ( Looper.getMainLooper () ).idle ();
        assertFalse ( dialog.isShowing () );
        assertFalse ( activity.isFinishing () );

        // Once the old dialog is dismissed, a new request builds a fresh dialog rather than
        // reshowing the old one, and only its positive button finishes the activity.
        AlertDialog again = requestExit ();
        assertNotSame ( dialog , again );
        assertEquals ( "확인" , again.getButton ( DialogInterface.BUTTON_POSITIVE ).getText ().toString () );
        again.getButton ( DialogInterface.BUTTON_POSITIVE ).performClick ();
        shadowOf ( Looper.getMainLooper () ).idle ();
        assertTrue ( activity.isFinishing () );
    }

    @Test
    public void appAndDeviceInfoComeFromThePlatform ()
    {
        // The secure device id and the build release and model are planted first, so each
        // assertion below shows the helper returns exactly these platform values.
        Settings.Secure.putString ( activity.getContentResolver () , Settings.Secure.ANDROID_ID , "5e11a1b2c3d4e5f6" );
        ShadowBuild.setVersionRelease ( "15" );
        ShadowBuild.setModel ( "Galaxy Test" );

        assertEquals ( "com.obravan.hangul" , UtilNativeHelper.getApplicationID () );
        assertEquals ( "5e11a1b2c3d4e5f6" , UtilNativeHelper.getDeviceID () );
        // The country code is compared with the JVM's default locale instead of a fixed code, so
        // the check holds on any host.
        assertEquals ( Locale.getDefault ().getCountry () , UtilNativeHelper.getCountryCode () );
        // The OS name is expected as the word Android, one space, then the release string: release
        // 15 gives Android 15.
        assertEquals ( "Android 15" , UtilNativeHelper.getOSName () );
        assertEquals ( "Galaxy Test" , UtilNativeHelper.getDeviceName () );
    }

    @Test
    public void databasePathIsTheActivitysPath ()
    {
        // The helper should return the activity's own absolute database path for the same file
        // name.
        assertEquals ( activity.getDatabasePath ( "hangul.db" ).getAbsolutePath () ,
                UtilNativeHelper.getDatabasePath ( "hangul.db" ) );
    }

    @Test
    public void openURLViewsTheLink ()
    {
        UtilNativeHelper.openURL ( "https://www.obravan.com/hangul" );
        Intent intent = started ();
        assertEquals ( Intent.ACTION_VIEW , intent.getAction () );
        assertEquals ( Uri.parse ( "https://www.obravan.com/hangul" ) , intent.getData () );
    }

    // Shared by the store and review checks, which differ only in the URI bytes that the third
    // intent carries.
    private void assertStorePage ( Intent google , Intent naver , Intent tstore , String tstoreUri )
    {
        assertEquals ( Intent.ACTION_VIEW , google.getAction () );
        assertEquals ( "market://details?id=com.obravan.hangul" , google.getDataString () );
        assertEquals ( Intent.ACTION_VIEW , naver.getAction () );
        assertEquals ( "appstore://store?packageName=com.obravan.hangul" , naver.getDataString () );
        assertEquals ( "COLLAB_ACTION" , tstore.getAction () );
        assertEquals ( "com.skt.skaf.A000Z00040" , tstore.getComponent ().getPackageName () );
        assertEquals ( "com.skt.skaf.A000Z00040.A000Z00040" , tstore.getComponent ().getClassName () );
        // The flag is tested by masking, so any other flags set on the intent do not affect the
        // check.
        assertTrue ( ( tstore.getFlags () & Intent.FLAG_ACTIVITY_SINGLE_TOP ) != 0 );
        // The URI extra is compared as bytes from String.getBytes, the platform default charset,
        // not as a string extra.
        assertArrayEquals ( tstoreUri.getBytes () , tstore.getByteArrayExtra ( "com.skt.skaf.COL.URI" ) );
        assertEquals ( "A000Z00040" , tstore.getStringExtra ( "com.skt.skaf.COL.REQUESTER" ) );
    }

    @Test
    public void storeAndReviewPagesOpenInTheChosenStore ()
    {
        String appid = "com.obravan.hangul";
        UtilNativeHelper.openStore ( appid , UtilNativeHelper.kAndroidTargetStoreGoogle );
        Intent google = started ();
        UtilNativeHelper.openStore ( appid , UtilNativeHelper.kAndroidTargetStoreNaver );
        Intent naver = started ();
        // The third store is given a product id rather than a package name, and that id appears
        // verbatim inside the PRODUCT_VIEW URI.
        UtilNativeHelper.openStore ( "0000123456" , UtilNativeHelper.kAndroidTargetStoreTStore );
        Intent tstore = started ();
        assertStorePage ( google , naver , tstore , "PRODUCT_VIEW/0000123456/0" );

        // For the first two stores the review calls must produce the same intents as openStore;
        // only the third store's URI gains a REVIEW suffix.
        UtilNativeHelper.gotoReview ( appid , UtilNativeHelper.kAndroidTargetStoreGoogle );
        google = started ();
        UtilNativeHelper.gotoReview ( appid , UtilNativeHelper.kAndroidTargetStoreNaver );
        naver = started ();
        UtilNativeHelper.gotoReview ( "0000123456" , UtilNativeHelper.kAndroidTargetStoreTStore );
        tstore = started ();
        assertStorePage ( google , naver , tstore , "PRODUCT_VIEW/0000123456/0/REVIEW" );

        // Intents come back in the order they were started, so a single null read shows that
        // neither call with the None target started anything.
        UtilNativeHelper.openStore ( appid , UtilNativeHelper.kAndroidTargetStoreNone );
        UtilNativeHelper.gotoReview ( appid , UtilNativeHelper.kAndroidTargetStoreNone );
        assertNull ( started () );
    }

    @Test
    public void facebookPageOpensInTheAppElseOnTheWeb ()
    {
        // Robolectric does not check that a started intent resolves until checkActivities is
        // turned on, so here the page link itself is started.
        UtilNativeHelper.gotoFacebookPage ( "123456789" , "obravan" );
        assertEquals ( "fb://page/123456789" , started ().getDataString () );

        // Without the Facebook app only a browser takes the page.
        shadowOf ( activity.getApplication () ).checkActivities ( true );
        // With checking on, the only resolvable target is a browser for this exact web URL, so the
        // page is expected to open through that URL.
        Intent web = new Intent ( Intent.ACTION_VIEW , Uri.parse ( "https://www.facebook.com/obravan" ) );
        ResolveInfo browser = new ResolveInfo ();
        browser.activityInfo = new ActivityInfo ();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf ( activity.getPackageManager () ).addResolveInfoForIntent ( web , browser );

        UtilNativeHelper.gotoFacebookPage ( "123456789" , "obravan" );
        Intent started = started ();
        assertEquals ( Intent.ACTION_VIEW , started.getAction () );
        assertEquals ( "https://www.facebook.com/obravan" , started.getDataString () );
    }

    @Test
    public void mailOpensAChooserAroundTheMessage ()
    {
        UtilNativeHelper.openMail ( "help@obravan.com" , "한글 문의" , "<b>안녕하세요</b>" );
        // The helper is expected to wrap the send intent in a chooser titled E-Mail, with the
        // message itself carried in EXTRA_INTENT.
        Intent chooser = started ();
        assertEquals ( Intent.ACTION_CHOOSER , chooser.getAction () );
        assertEquals ( "E-Mail" , chooser.getCharSequenceExtra ( Intent.EXTRA_TITLE ).toString () );

        Intent mail = chooser.getParcelableExtra ( Intent.EXTRA_INTENT );
        assertEquals ( Intent.ACTION_SEND , mail.getAction () );
        assertEquals ( "text/html" , mail.getType () );
        // The recipient arrives as a one-element array, the form EXTRA_EMAIL takes.
        assertArrayEquals ( new String[] { "help@obravan.com" } , mail.getStringArrayExtra ( Intent.EXTRA_EMAIL ) );
        assertEquals ( "한글 문의" , mail.getStringExtra ( Intent.EXTRA_SUBJECT ) );
        // The body is passed on unchanged as HTML text, matching the text/html type set on the
        // intent.
        assertEquals ( "<b>안녕하세요</b>" , mail.getStringExtra ( Intent.EXTRA_TEXT ) );
    }
}
