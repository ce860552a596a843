package com.evvozo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.evvozo.util.ButtonGenerator;
import com.evvozo.util.DeviceInfo;
import com.evvozo.video.AddictiveVideo;

/**
 * Plays addictiveVideo's landscape video and then swaps it for an end card with close, replay and
 * click-through. The static addictiveVideo must be set before launch.
 */
public class VideoActivity extends Activity {
	/* Playback time in milliseconds before the close button is displayed */
	private static final int SKIP_BUTTON_DELAY = 5000;
	/* instance of the Activity */
	public static VideoActivity instance = null;
	/* instance of the AddictiveVideo */
	public static AddictiveVideo addictiveVideo = null;
	/* Whether the end card is currently displayed */
	private static boolean isEndCardDisplayed = false;

	private int progressBarLength;
	private float progressStatus = 0;
	private Handler mHandler = new Handler();
	
	private ProgressBar mProgress;
	private RelativeLayout layout;
	private ScrollView scrollView;
	private VideoView videoView;
	private ImageView cardView;
	private ImageView closeButton;
	private ImageView replayButton;
	private ImageView soundButton;
	private ImageView muteButton;
	private MediaPlayer mediaPlayer;
	private boolean closeButtonDisplayed = false;
	/* Whether playback goes on, read by the progress thread and set on the UI thread */
	private volatile boolean progressRunning;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		// Both calls request landscape. onDestroy hands orientation back to the user setting.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		lockOrientationLandscape(this);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		
		// Create buttons to be add later
		replayButton = new ImageView(this);
		// Created once and reused. addSoundButton and addMuteButton swap them in the same top-left
		// slot, removing the other one first.
		muteButton = new ImageView(this);
		soundButton = new ImageView(this);
		
		// Create VideoView and add instance
		videoView = new VideoView(this);
		videoView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoView.setVideoPath(addictiveVideo.getLandscapeVideo().toString());
		

		// Create layout and add Video view
		layout = new RelativeLayout(this);
		layout.setGravity(Gravity.TOP);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(videoView);

		scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		// fillViewport stretches the layout to the full viewport height.
		setContentView(scrollView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scrollView.addView(layout);
		
		videoViewCallbackMethods();
		
		
	}
	

	/** 
	 *  	Implement interface OnCompletionListener 
	 *   	and OnPreparedListener from videoView
	 * */
	private void videoViewCallbackMethods() {
		videoView.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				replaceVideoViewByEndCard();
			}
		});
		
		videoView.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(final MediaPlayer mp) {
				// reset close button display to false
				closeButtonDisplayed = false;
				videoView.start();
				// Reads the VideoView's current width and height to size and place the bar.
				addProgressBar(videoView);
				addSoundButton();
				// Must be stored before setMuteSound, which reads mediaPlayer.
				mediaPlayer = mp;
				setMuteSound(false); // Enable default sound
				final int videoDuration = videoView.getDuration();
				// Example: for a 1000 px wide view and a 20 s video, each 100 ms tick adds 1000 /
				// 200 = 5. progressStatus * 100 / width is a percentage of the bar's default max
				// of 100. After 200 ticks that is 1000 * 100 / 1000 = 100. The step keeps its
				// fraction, so a long video still moves the bar.
				final int durationBySeconds = videoDuration / 1000;
				progressStatus = 0;
				progressRunning = true;
				
				// Start lengthy operation in a background thread
				new Thread(new Runnable() {
					public void run() {
						do {
							try {
								// Ticks every 100 ms. Because of the do-while, at least one update
								// is posted. The loop stops once an update finds playback stopped
								// or the position past the duration.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Update the progress bar
							mHandler.post(new Runnable() {
								public synchronized void run() {
									progressStatus += (float) progressBarLength / (durationBySeconds * 10);
									mProgress.incrementProgressBy((int) (progressStatus * 100 / videoView.getWidth()) - mProgress.getProgress());
									// isButtonDisplayed returns false only once per preparation,
									// at 5000 ms or later, so the close button is added a single
									// time.
									if (!isButtonDisplayed(videoView.getCurrentPosition())) {
										addCloseButton();
									}
									progressRunning = videoView.isPlaying() && videoView.getCurrentPosition() <= videoDuration;
								}
							});
						} while (progressRunning);
					}
				}).start();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unlockOrientation(this);
	}

	@Override
	public void finish() {
		super.finish();
		instance = null;
	}
	
	/**
	 * Video has ended. Add the endcard in place of the Video
	 */
	private void replaceVideoViewByEndCard() {
		EvvoZo.getInstance().OnVideoFinished();
		isEndCardDisplayed = true;
		// Remove all items and display the end card
		layout.removeView(closeButton);
		layout.removeView(soundButton);
		layout.removeView(muteButton);
		layout.removeView(videoView);
		
		// Refresh the stored screen size before the end card is built.
		DeviceInfo.getInstance().setScreenSize(this);
		addImage(addictiveVideo.getLandscapeImage()); // end-card is horizontal
	}

	/**
	 * Check whether the close button still has to be added: returns false only
	 * once, when the playback position first reaches 5 seconds
	 * 
	 * @param currentPosition
	 *            Current playback position in milliseconds
	 */
	public boolean isButtonDisplayed(int currentPosition) {
		boolean toReturn = true;
		if (!closeButtonDisplayed && currentPosition >= SKIP_BUTTON_DELAY) {
			closeButtonDisplayed = true;
			toReturn = false;
		}
		return toReturn;
	}

	/**
	 * Create an ImageView containing the Video success card and add it to the
	 * current layout.
	 * 
	 * @param image
	 *            The success card as Bitmap
	 */
	private void addImage(Bitmap image) {
		cardView = new ImageView(getApplicationContext());
		cardView.setBackgroundColor(Color.BLACK);
		cardView.setImageBitmap(image);

		layout.addView(cardView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addCloseButton();
		addReplayButton();
		cardView.setOnClickListener(new ClickListener());
	}

	/**
	 * Add progress bar at the bottom of the video
	 */
	private final void addProgressBar(VideoView videoView) {
		int progressBarHeight = 10;
		mProgress = new ProgressBar(videoView.getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		
		progressBarLength = videoView.getWidth();
		ViewGroup.LayoutParams viewGroupParams = new ViewGroup.LayoutParams(progressBarLength, progressBarHeight);
		// Puts the bar at the bottom of the video. For example, a 720 px tall view with the layout
		// at y 0 gives y = 710.
		mProgress.setY(videoView.getHeight() - (progressBarHeight + layout.getY()));
		mProgress.setLayoutParams(viewGroupParams);
		layout.addView(mProgress);
	}

	/**
	 * Generate and add close button. This button is place on top right of the
	 * Main screen
	 */
	private void addCloseButton() {
		closeButton = new ImageView(this);
		closeButton.setImageDrawable(ButtonGenerator
				.getAddictiveButton("close_button"));

		int buttonSize = DeviceInfo.getInstance().dipToPixel(40);
		LayoutParams closeLayoutParams = new LayoutParams(buttonSize,
				buttonSize);
		int padding = DeviceInfo.getInstance().dipToPixel(10);
		closeLayoutParams.rightMargin = padding;
		closeLayoutParams.topMargin = padding;
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		layout.addView(closeButton, closeLayoutParams);

		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				finish();
				// Clears the shared flag so the next instance does not start with end-card state.
				if (isEndCardDisplayed) {
					isEndCardDisplayed = false;
				}
				EvvoZo.getInstance().OnVideoClosed();
			}
		});
	}

	/**
	 * Generate and add MUTE button. This button is place on top left of the
	 * Current screen
	 */
	private final void addMuteButton() {
		muteButton.setImageDrawable(ButtonGenerator.getAddictiveButton("mute_button"));

		// Remove SoundButton, if it is present
		layout.removeView(soundButton);
		
		// Add MuteButton
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				setMuteSound(false);
				addSoundButton();
			}
		});
		int buttonSize = DeviceInfo.getInstance().dipToPixel(40);
		LayoutParams muteLayoutParams = new LayoutParams(buttonSize, buttonSize);
		int padding = DeviceInfo.getInstance().dipToPixel(10);
		muteLayoutParams.leftMargin = padding;
		muteLayoutParams.topMargin = padding;
		muteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		muteLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		layout.addView(muteButton, muteLayoutParams);
	}

	/**
	 * Generate and add SOUND ON button. This button is place on top left of the
	 * Current screen
	 */
	private final void addSoundButton() {
		soundButton.setImageDrawable(ButtonGenerator.getAddictiveButton("sound_button"));
		// Remove Mutebutton, and Soundbutton from an earlier preparation, if present
		layout.removeView(muteButton);
		layout.removeView(soundButton);
		// Add Sound Button
		soundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				setMuteSound(true);
				addMuteButton();
			}
		});
		int buttonSize = DeviceInfo.getInstance().dipToPixel(40);
		LayoutParams soundLayoutParams = new LayoutParams(buttonSize,
				buttonSize);
		int padding = DeviceInfo.getInstance().dipToPixel(10);
		soundLayoutParams.leftMargin = padding;
		soundLayoutParams.topMargin = padding;
		soundLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		soundLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		layout.addView(soundButton , soundLayoutParams);
	}

	/**
	 * Generate and add REPLAY button. This button is place on top left of the
	 * Main screen again. It will replay the Video again
	 */
	private void addReplayButton() {
		// Keeps the sound controls hidden while the end card shows.
		muteButton.setVisibility(View.INVISIBLE);
		soundButton.setVisibility(View.INVISIBLE);
		replayButton.setImageDrawable(ButtonGenerator.getAddictiveButton("replay_button"));

		replayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Replay finishes this instance and launches a fresh one with the same clickUrl.
				// The new instance reuses the static addictiveVideo.
				finish();
				isEndCardDisplayed = false;
				Intent videoActivityIntent = new Intent(VideoActivity.this,
						VideoActivity.class);
				videoActivityIntent.putExtra("clickUrl",
						getIntent().getStringExtra("clickUrl"));
				startActivity(videoActivityIntent);
			}
		});

		int buttonSize = DeviceInfo.getInstance().dipToPixel(40);
		LayoutParams replayLayoutParams = new LayoutParams(buttonSize, buttonSize);
		int padding = DeviceInfo.getInstance().dipToPixel(10);
		replayLayoutParams.leftMargin = padding;
		replayLayoutParams.topMargin = padding;
		replayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		replayLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		layout.addView(replayButton, replayLayoutParams);
	}

	/**
	 * The listener to open the intent's click URL in a browser view
	 */
	class ClickListener implements View.OnClickListener {
		public void onClick(final View view) {
			// The click is reported once per hasEndCardClickedOneTime flag, which nothing here
			// resets. The browser still opens on every tap.
			if (isEndCardDisplayed && !AddictiveVideo.hasEndCardClickedOneTime) {
				addictiveVideo.click();
				EvvoZo.getInstance().OnVideoClicked();
				AddictiveVideo.hasEndCardClickedOneTime = true;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getIntent().getStringExtra("clickUrl")));
			startActivity(browserIntent);
			finish();
		}
	}
	
	/* Orientation helpers */
	/**
	 * Lock the screen in landscape mode
	 * @param activity
	 */
	public static void lockOrientationLandscape(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	/**
	 * Lock the current orientation
	 * @param activity
	 */
	public static void lockOrientation(Activity activity) {
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		int currentRotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	    // Rotations 0 and 90 map to the normal orientations. Rotations 180 and 270 map to the
	    // reverse ones.
	    if (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_90) {
	    	// Rotation of 0 or 90 for portrait or landscape, ensure the correct orientation
	        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	    } else if (currentRotation == Surface.ROTATION_180 || currentRotation == Surface.ROTATION_270) {
	        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        }
	    }
	}
	/**
	 * Unlock screen orientation
	 * @param activity
	 */
	public static void unlockOrientation(Activity activity) {
		// USER lets orientation follow the user's preference again.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	private void setMuteSound(boolean mute) {
		// A volume of 0 silences both channels, and 1 plays them at full level.
		if (mute)
			mediaPlayer.setVolume(0f, 0f);
		else
			mediaPlayer.setVolume(1f, 1f);
	}
}
