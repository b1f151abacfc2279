package com.obravan.hangul;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.obravan.lib.UtilNativeHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The host activity of the native game engine: it sets the helper going on the UI thread and
 * lays the engine's GL view in a FrameLayout, where the helper adds its web views.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        UtilNativeHelper.init ( this , BuildConfig.DEBUG , "[EBLog]" );

        GLSurfaceView glView = new GLSurfaceView ( this );
        // The engine draws through the renderer; with it set, the GL thread runs and takes the
        // events queued with queueEvent.
        glView.setRenderer ( new GLSurfaceView.Renderer() {
            public void onSurfaceCreated ( GL10 gl , EGLConfig config ) {}
            public void onSurfaceChanged ( GL10 gl , int width , int height ) {}
            public void onDrawFrame ( GL10 gl ) {}
        });

        FrameLayout layout = new FrameLayout ( this );
        layout.addView ( glView );
        setContentView ( layout );
        UtilNativeHelper.setGLSurfaceView ( glView );
    }
}
