package com.evvozo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evvozo.fullscreen.AddictiveFullscreen;
import com.evvozo.util.ButtonGenerator;
import com.evvozo.util.DeviceInfo;

/**
 * <b class="addictive2CB">FullscreenActivity class</b><br>
 * This class is used to render Fullscreen card
 */
public class FullscreenActivity extends Activity {

	/* instance of the Activity */
	public static FullscreenActivity instance = null;
	/* instance of the AddictiveFullscreen object */
	public static AddictiveFullscreen fullscreen = null;
	/* RelativeLayout containing the fullscreen card */
	private RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published statically so other code can reach the live card. finish() clears it, so it is
		// null once the card is closing.
		instance = this;
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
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
		layout = new RelativeLayout(this);
		layout.setGravity(Gravity.TOP);
		setContentView(layout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The static fullscreen field must be set before this activity starts. The bitmap is
		// chosen by the orientation DeviceInfo last stored.
		if (DeviceInfo.getInstance().isLandscape())
			addImage(fullscreen.getLandscapeImage());
		else
			addImage(fullscreen.getPortraitImage());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refresh the stored screen size first so isLandscape reflects the new configuration. The
		// earlier image and close button give way to the new ones.
		DeviceInfo.getInstance().setScreenSize(this);
		layout.removeAllViews();
		if (DeviceInfo.getInstance().isLandscape())
			addImage(fullscreen.getLandscapeImage());
		else
			addImage(fullscreen.getPortraitImage());
	}

	@Override
	public void finish() {
		super.finish();
		// Cleared after super.finish(), so a finishing card no longer counts as the live instance.
		instance = null;
	}

	/**
	 * Create an ImageView containing the Fullscreen picture and add it to the
	 * current layout.
	 * 
	 * @param image
	 *            The fullscreen picture as Bitmap
	 */
	private void addImage(Bitmap image) {
		ImageView view = new ImageView(getApplicationContext());
		view.setBackgroundColor(Color.BLACK);
		view.setImageBitmap(image);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getIntent().getStringExtra("clickUrl")));
				startActivity(browserIntent);
				// Order: the browser opens first, then the click is reported, then the card
				// finishes, and only then is the SDK listener told.
				fullscreen.click();
				finish();
				EvvoZo.getInstance().OnFullscreenClicked();
			}
		});
		layout.addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Added after the image because RelativeLayout draws children in insertion order, which
		// keeps the button above the picture.
		addCloseButton();
	}

	/**
	 * Create an ImageView containing the AddAdictive close button and add it to
	 * the current layout. This button is place on top right of the fullscreen
	 * picture<br>
	 * When the user touches this button, the current FullscreenActivity is
	 * finished and the close event is reported to EvvoZo
	 */
	private void addCloseButton() {
		ImageView closeButton = new ImageView(this);
		closeButton.setImageDrawable(ButtonGenerator
				.getAddictiveButton("close_button"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				FullscreenActivity.this.finish();
				EvvoZo.getInstance().OnFullscreenClosed();
			}
		});
		int buttonSize = DeviceInfo.getInstance().dipToPixel(40);
		LayoutParams closeLayoutParams = new LayoutParams(buttonSize,
				buttonSize);
		int padding = DeviceInfo.getInstance().dipToPixel(20);
		closeLayoutParams.rightMargin = padding;
		closeLayoutParams.topMargin = padding;
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		layout.addView(closeButton, closeLayoutParams);
	}
}
