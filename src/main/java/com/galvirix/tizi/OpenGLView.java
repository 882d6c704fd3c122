/*
 * Ties the lifecycle of a SurfaceView's surface to the native video pipeline in TiziJNI. On
 * creation it prepares processing and then starts it on a new thread; on each size change it
 * passes the surface and its size; on destruction it stops processing. The shouldStart_ flag,
 * fixed at construction, gates all three calls, so a view built with false only logs. The surface
 * buffer is kept at a fixed size that starts at 720x288 and is replaced through updateVideoSize.
 */
package com.galvirix.tizi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view which hands its surface to the native video pipeline.
 */
public class OpenGLView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "OpenGLView";

	private boolean shouldStart_;
	private int videoWidth_;
	private int videoHeight_;
	private float videoAspectRatio_;

	public OpenGLView(Context cnt)
	{
		this(cnt, null, true);
	}

	public OpenGLView(Context cnt, boolean shouldStart)
	{
		this(cnt, null, shouldStart);
	}

	public OpenGLView(Context cnt, AttributeSet attrs)
	{
		this(cnt, attrs, true);
	}

	/**
	 * The callback is registered here, before any surface exists, so surfaceCreated is delivered
	 * for the first surface. The fixed size makes the buffer independent of the view's laid-out
	 * size.
	 */
	public OpenGLView(Context cnt, AttributeSet attrs, boolean shouldStart)
	{
		super(cnt, attrs);

		shouldStart_ = shouldStart;
		videoWidth_ = 720;
		videoHeight_ = 288;
		videoAspectRatio_ = 16.0f / 9;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFixedSize(videoWidth_, videoHeight_);
		setFocusable(true);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.d(TAG, "Life-cycle: surfaceChanged");
		Log.d(TAG, "OpenGLView.surfaceChanged(): width = " + w + ", height = " + h + " (" + getWidth() + "x" + getHeight() + ")");
		if (shouldStart_)
		{
			TiziJNI.updateWindow(holder.getSurface(), w, h);
		}
		else
		{
			Log.d(TAG, "Life-cycle: Not starting, probably no channels found ");
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "Life-cycle: surfaceCreated");
		Log.d(TAG, "Life-cycle: surfaceCreated");
		Log.d(TAG, "OpenGLView.surfaceCreated(width = " + holder.getSurfaceFrame().width() + ", height = " + holder.getSurfaceFrame().height() + ")");
		if (shouldStart_)
		{
			TiziJNI.prepareProcessing();

			// startProcessing runs on its own thread, so surfaceCreated returns without waiting
			// for it, while prepareProcessing has already finished on the calling thread.
			Runnable r = new Runnable()
			{
				public void run()
				{
					Log.i(TAG, "Starting pipeline");
					TiziJNI.startProcessing();
				}
			};

			(new Thread(r)).start();
		}
		else
		{
			Log.d(TAG, "Life-cycle: Not starting, probably no channels found ");
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "Life-cycle: surfaceDestroyed");
		Log.d(TAG, "OpenGLView.surfaceDestroyed()");
		if (shouldStart_)
		{
			Log.i(TAG, "Stopping pipeline");
			TiziJNI.stopProcessing();
		}
		else
		{
			Log.d(TAG, "Life-cycle: Not starting, probably no channels found ");
		}
	}

	/**
	 * A new buffer size is applied when any of width, height or aspect ratio differs from the
	 * stored values; the aspect ratio is used only in that check.
	 */
	public void updateVideoSize(int width, int height, float aspectRatio)
	{
		if (width != videoWidth_ || height != videoHeight_ || aspectRatio != videoAspectRatio_)
		{
			videoWidth_ = width;
			// Only half the reported height goes to the buffer, e.g. 720x576 gives a 720x288
			// buffer, the same as the constructor's default.
			videoHeight_ = height/2;
			videoAspectRatio_ = aspectRatio;

			Log.d(TAG, "Updating OpenGL view: " + videoWidth_ + "x"+videoHeight_);

			SurfaceHolder holder = getHolder();
			holder.setFixedSize(videoWidth_, videoHeight_);
		}
	}
}
