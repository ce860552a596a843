/*
 * Loads one video ad through a chain of four asynchronous requests, then shows it in a separate
 * activity. preLoad posts an ad request. Each result in onTaskComplete is stored and starts the
 * next download, chosen by request id: ad data, then the video file, then the landscape image,
 * then the portrait image. After the last step the ad is either shown at once or marked loaded for
 * a later showLoaded call. Impressions and clicks are posted to the server unless test mode is on.
 */
package com.evvozo.video;

import android.content.Intent;
import android.graphics.Bitmap;

import com.evvozo.internal.AdData;
import com.evvozo.internal.BaseAd;
import com.evvozo.internal.PostDataFactory;
import com.evvozo.sdk.EvvoZo;
import com.evvozo.sdk.VideoActivity;
import com.evvozo.server.AddictiveServer;
import com.evvozo.server.TaskDownload;
import com.evvozo.server.TaskDownloadVideo;
import com.evvozo.util.AddictiveLog;
import com.evvozo.util.DeviceInfo;

import java.io.File;

import org.json.JSONException;

public class AddictiveVideo implements BaseAd {

	

	/**
	 * Static, so every instance shares it; each preLoad resets it to false.
	 */
	public static boolean hasEndCardClickedOneTime;
	private boolean autoShow = false;
	private boolean isLoaded = false;
	
	private Bitmap rawImagePortrait = null;
	private Bitmap rawImageLandscape = null;
	private Bitmap imagePortrait = null;
	private Bitmap imageLandscape = null;
	private File videoLandscape = null;
	
	private AdData data = new AdData(AdData.AdType.VIDEO);
	
	
	public AddictiveVideo() {
		VideoActivity.addictiveVideo = this;
	}

	
    @Override
	public void preLoad(boolean autoShow) {
    	this.autoShow = autoShow;
		// Cleared so that showLoaded reports not-loaded until the whole download chain has
		// finished again.
		isLoaded = false;
    	hasEndCardClickedOneTime = false;
		try {
			AddictiveServer.getInstance().doPost(
					AddictiveServer.ENDPOINT_AD, this,
					PostDataFactory.PostDataType.VIDEO.toString(), 0);
		} catch (Exception e) {
			AddictiveLog.Error(e.getMessage());
			//fire some event
			EvvoZo.getInstance().OnVideoError();
		}
	}

	@Override
	public void show() {
		// Finishes any video activity still open before a new one is started.
		hide();
		Intent intent = new Intent(EvvoZo.getMainActivity(),
				VideoActivity.class);
		intent.putExtra("clickUrl", data.getClickUrl());
		EvvoZo.getMainActivity().startActivity(intent);		
		impression();
		EvvoZo.getInstance().OnVideoDisplayed();
		// Cleared after showing, so showLoaded shows nothing more until another preLoad completes.
		isLoaded = false;
	}

	@Override
	public void showLoaded() {
		if (isLoaded){
			show();
		}else{
			EvvoZo.getInstance().OnVideoNotLoaded();
		}
	}
	
	@Override
	public void hide(){
		if (VideoActivity.instance != null)
			VideoActivity.instance.finish();
	}

	@Override
	public void click() {
		if (!EvvoZo.isTestMode()) {
			try {
				AddictiveServer.getInstance().doPost(
						AddictiveServer.ENDPOINT_CLICK, this,
						PostDataFactory.PostDataType.CLICK.toString(),
						data.getId(), 5);
			} catch (Exception e) {
				AddictiveLog.Error(e.getMessage());
			}
		} else {
			AddictiveLog.Debug("No click registered, test mode is enabled");
		}
	}

	@Override
	public void impression() {
		if (!EvvoZo.isTestMode()) {
			try {
				AddictiveServer.getInstance().doPost(
						AddictiveServer.ENDPOINT_IMPRESSION, this,
						PostDataFactory.PostDataType.IMPRESSION.toString(),
						data.getId(), 4);
			} catch (Exception e) {
				AddictiveLog.Error(e.getMessage());
			}
		} else {
			AddictiveLog.Debug("No impression registered, test mode is enabled");
		}
	}

	@Override
	public void onTaskComplete(Object data, int requestId) {
		// A JSONException from parsing or reading the ad data is logged and reported as a video
		// error.
		try {

			/*
			 * 0 = data
			 * 1 = video
			 * 2 = image landscape
			 * 3 = image portrait
			 * 4 = impression
			 * 5 = click
			 */

			if (requestId == 0) {
				this.data.setData(data.toString());
				TaskDownloadVideo download = new TaskDownloadVideo(this, 1);
				download.execute(this.data.getVideoUrl());

			} else if (requestId == 1) {

				this.videoLandscape = (File)data;
				TaskDownload download = new TaskDownload(this, 2);
				download.execute(this.data.getLandscapeUrl());

			} else if (requestId == 2) {

				this.rawImageLandscape = (Bitmap)data;
				scaleLandscape();
				TaskDownload download = new TaskDownload(this, 3);
				download.execute(this.data.getPortraitUrl());

			} else if (requestId == 3) {

				rawImagePortrait = (Bitmap)data;
				scalePortrait();
				// With autoShow the ad is shown straight away, and OnVideoLoaded is not fired.
				if (autoShow){
					show();
				}else{
					isLoaded = true;
					EvvoZo.getInstance().OnVideoLoaded();
				}
			}
		} catch (JSONException e) {
			AddictiveLog.Error(e.getMessage());
			//fire some event
			EvvoZo.getInstance().OnVideoError();
		}
	}
	
	private void scaleLandscape() {

		// The device's orientation picks the side order: width by height in landscape, height by
		// width otherwise. A screen reporting 1080 wide and 1920 high in portrait therefore gives
		// a 1920 by 1080 bitmap.
		if (DeviceInfo.getInstance().isLandscape()) {
			imageLandscape = Bitmap.createScaledBitmap(rawImageLandscape,
					DeviceInfo.getInstance().getScreenWidth(),
					DeviceInfo.getInstance().getScreenHeight(), true);
		} else {
			imageLandscape = Bitmap.createScaledBitmap(rawImageLandscape,
					DeviceInfo.getInstance().getScreenHeight(),
					DeviceInfo.getInstance().getScreenWidth(), true);
		}

	}

	private void scalePortrait() {

		// Uses the opposite side order from scaleLandscape, so the same 1080 by 1920 portrait
		// screen gives a 1080 by 1920 bitmap.
		if (DeviceInfo.getInstance().isLandscape()) {
			imagePortrait = Bitmap.createScaledBitmap(rawImagePortrait,
					DeviceInfo.getInstance().getScreenHeight(),
					DeviceInfo.getInstance().getScreenWidth(), true);
		} else {
			imagePortrait = Bitmap.createScaledBitmap(rawImagePortrait,
					DeviceInfo.getInstance().getScreenWidth(),
					DeviceInfo.getInstance().getScreenHeight(), true);
		}

	}
	
	public Bitmap getLandscapeImage() {

		// Rescales from the raw bitmap on every call, so the result follows the current
		// orientation; the landscape download must have completed first.
		scaleLandscape();
		return imageLandscape;

	}

	public Bitmap getPortraitImage() {

		// Rescales from the raw portrait bitmap on every call; it needs the final download step to
		// have completed.
		scalePortrait();
		return imagePortrait;

	}

	public File getLandscapeVideo() {
		return this.videoLandscape;
	}

}
