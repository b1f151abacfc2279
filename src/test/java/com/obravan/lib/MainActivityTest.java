/*
 * Launches MainActivity under Robolectric and checks its startup wiring. The test walks the view
 * tree from the content frame to the activity's FrameLayout and then to the GL view. It checks
 * that the helper's static fields point at that view and that activity. Finally it proves the GL
 * thread runs by queuing a latch countdown and waiting for it.
 */
package com.obravan.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import com.obravan.hangul.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts as Android starts it; `mvn test -Dtest=MainActivityTest` launches it. */
@RunWith ( RobolectricTestRunner.class )
public class MainActivityTest
{
    @Test
    public void startsTheHelperWithARunningGLViewInAFrameLayout () throws Exception
    {
        MainActivity activity = Robolectric.buildActivity ( MainActivity.class ).setup ().get ();

        FrameLayout content = (FrameLayout)activity.findViewById ( android.R.id.content );
        // Index 0 holds at both levels because onCreate sets the layout as the only content view
        // and adds the GL view to it first; addView without an index appends, so any later child
        // sits at a higher index.
        FrameLayout layout = (FrameLayout)content.getChildAt ( 0 );
        GLSurfaceView glView = (GLSurfaceView)layout.getChildAt ( 0 );
        assertSame ( glView , UtilNativeHelper.mGLSurfaceView );
        assertSame ( activity , UtilNativeHelper.mActivity );
        assertEquals ( "com.obravan.hangul" , UtilNativeHelper.getApplicationID () );

        CountDownLatch ran = new CountDownLatch ( 1 );
        glView.queueEvent ( ran::countDown );
        // await returns false when the ten seconds run out, so a GL thread that never started
        // fails this check instead of hanging the run.
        assertTrue ( "the GL thread runs queued events" , ran.await ( 10 , TimeUnit.SECONDS ) );
    }
}
