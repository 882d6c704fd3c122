/*
 * Shows video in an OpenGLView inside a frame as wide as the display, whose height comes from an
 * aspect ratio chosen in onCreateView. While its view exists, the fragment is registered with
 * TiziJNI, and updateVideoSize refits the OpenGLView inside the frame. onResume passes playback
 * settings to native code and starts playback once a current channel exists.
 */
package com.galvirix.tizi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class VideoPlaybackFragment extends Fragment {
	private static final String TAG = "VideoPlaybackFragment";
	private OpenGLView view_;
	private float containerAspectRatio_;
	private boolean shouldStartPlayback_ = false;

	public VideoPlaybackFragment() {
		// The instance is retained across configuration changes, so shouldStartPlayback_ and
		// containerAspectRatio_ survive and onCreateView rebuilds the view with the saved flag.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;


		view = getActivity().getLayoutInflater().inflate(R.layout.video_playback, null);

		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frame);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		
		// Portrait uses a fixed 16:9 box and landscape uses the screen's own ratio: a 1920x1080
		// screen gives 1.78 and a frame 1080 high that fills it, while a 1080x1920 portrait screen
		// gets a 1080x607 frame.
		if (h > w)
			containerAspectRatio_ = 16.0f / 9;
		else
			containerAspectRatio_ = (float) w / h;
		
		Log.d(TAG, "W = " + w + ", H = " + h + ", ratio = " + containerAspectRatio_);

		int width = display.getWidth();
		int desiredHeight = (int) ((float) width / containerAspectRatio_);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, desiredHeight);

		frameLayout.setLayoutParams(layoutParams);

		view_ = new OpenGLView(getActivity(), shouldStartPlayback_);

		frameLayout.addView(view_);

		// Registered only after view_ exists, because updateVideoSize uses view_.
		TiziJNI.setVideoObject(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		TiziJNI.setVideoObject(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		SettingsController.passPlaybackPropertiesToNative(getActivity(), 
				TiziDeviceManager.getInstance().getActiveDevice(),
				TVController.getInstance().getCurrentChannel());

		// The flag set by startPlayback stops later resumes from recreating the view.
		if (!shouldStartPlayback_ && TVController.getInstance().getCurrentChannel() != null)
			startPlayback();

		super.onResume();
	}

	public void updateVideoSize(final int width, final int height, final float aspectRatio) {
		Log.d(TAG, "Got new video size: " + width + "x" + height + " ratio " + aspectRatio);
		// Posted to the UI thread because it changes views. Height is taken from the frame; if the
		// resulting width overflows, width is clamped and height is recomputed. In a 1080x607
		// frame, a 4:3 ratio gives 809x607 and a 2.35 ratio gives 1080x459.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				view_.updateVideoSize(width, height, aspectRatio);
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int maxWidth = display.getWidth();
				int maxHeight = (int) ((float) maxWidth / containerAspectRatio_);
				int newWidth = (int) (maxHeight * aspectRatio);
				int newHeight;
				
				if (newWidth <= maxWidth) {
					newHeight = maxHeight;
				} else {
					newWidth = maxWidth;
					newHeight = (int)((float) newWidth / aspectRatio);
				}
				
				
				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(newWidth, newHeight);
				frameParams.gravity = Gravity.CENTER;
				view_.setLayoutParams(frameParams);
			}
		});

	}

	/**
	 * Needs the view to have been created, since it calls getView; it swaps the OpenGLView for one
	 * built by the single-argument constructor.
	 */
	public void startPlayback() {
		shouldStartPlayback_ = true;
		FrameLayout frameLayout = (FrameLayout)getView().findViewById(R.id.frame);
		frameLayout.removeView(view_);
		view_ = new OpenGLView(getActivity());
		frameLayout.addView(view_);
	}
}
