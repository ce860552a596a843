package com.evvozo.fullscreen;

import android.content.Intent;
import android.graphics.Bitmap;

import com.evvozo.internal.AdData;
import com.evvozo.internal.BaseAd;
import com.evvozo.internal.PostDataFactory;
import com.evvozo.sdk.EvvoZo;
import com.evvozo.sdk.FullscreenActivity;
import com.evvozo.server.AddictiveServer;
import com.evvozo.server.TaskDownload;
import com.evvozo.util.AddictiveLog;
import com.evvozo.util.DeviceInfo;

import org.json.JSONException;

/**
 * Uses the same three-step load chain as the banner: code 0 is the JSON, 1 is the landscape image,
 * 2 is the portrait image. FullscreenActivity reads the images through the public getters.
 */
public class AddictiveFullscreen implements BaseAd
{
    //Internal
    private boolean autoShow = false;
    private boolean isLoaded = false;
    private Bitmap rawImagePortrait = null;
    private Bitmap rawImageLandscape = null;
    private Bitmap imagePortrait = null;
    private Bitmap imageLandscape = null;
    private AdData data;

    /**
     * Constructor, creates the object and initializes required variables
     */
    public AddictiveFullscreen()
    {
        // Static reference that FullscreenActivity reads. The most recently constructed instance
        // replaces any earlier one.
        FullscreenActivity.fullscreen = this;
        data = new AdData(AdData.AdType.FULLSCREEN);
    }

    /**
     * This method will request a new add from the server
     * @param show autoShow on finished loading
     */
    public void preLoad(boolean show)
    {
        this.autoShow = show;
        // Cleared at the start, so showLoaded() reports not loaded until the portrait download
        // completes.
        isLoaded = false;
        try
        {
            AddictiveServer.getInstance().doPost(AddictiveServer.ENDPOINT_AD,this, PostDataFactory.PostDataType.FULLSCREEN.toString(), 0);
        }
        catch (Exception e)
        {
            AddictiveLog.Error(e.getMessage());
            EvvoZo.getInstance().OnFullscreenError();
        }
    }

    /**
     * This methed will show the current loaded fullscreen
     */
    public void show()
    {
        // Finishes any open FullscreenActivity before starting a new one.
        hide();
        Intent i = new Intent(EvvoZo.getMainActivity(), FullscreenActivity.class);
        // FullscreenActivity receives the click URL through the "clickUrl" extra.
        i.putExtra("clickUrl", data.getClickUrl());
        EvvoZo.getMainActivity().startActivity(i);
        // Unlike the banner, this has no once-only flag, so every show() posts an impression.
        impression();
        EvvoZo.getInstance().OnFullscreenDisplayed();
        isLoaded = false;
    }

    /**
     * This methed shows the fullscreen if one is loaded, otherwise reports that none is loaded
     */
    public void showLoaded()
    {
        if(isLoaded)
            show();
        else
            EvvoZo.getInstance().OnFullscreenNotLoaded();
    }

    /**
     * This method will hide the fullscreen currently being showed
     */
    public void hide()
    {
        if(FullscreenActivity.instance != null)
            FullscreenActivity.instance.finish();
    }

    /**
     * This method will send a register click to the server
     */
    public void click()
    {
        if(!EvvoZo.isTestMode())
        {
            try
            {
                AddictiveServer.getInstance().doPost(AddictiveServer.ENDPOINT_CLICK,this, PostDataFactory.PostDataType.CLICK.toString(), data.getId(), 4);
            }
            catch (Exception e)
            {
                AddictiveLog.Error(e.getMessage());
            }
        }
        else
            AddictiveLog.Debug("No click registered, test mode is enabled");
    }

    /**
     * This method will send a Impression to the server
     */
    public void impression()
    {
        if(!EvvoZo.isTestMode())
        {
            try
            {
                AddictiveServer.getInstance().doPost(AddictiveServer.ENDPOINT_IMPRESSION,this, PostDataFactory.PostDataType.IMPRESSION.toString(), data.getId(), 3);
            }
            catch (Exception e)
            {
                AddictiveLog.Error(e.getMessage());
            }
        }
        else
            AddictiveLog.Debug("No impression registered, test mode is enabled");
    }

    /**
     * This ASYNCHRONOUS method will get called when the addictiveservers posts or downloads
     * an apiresult, this will get called with the result request code depending of the
     * result requested.
     * @param dataResult received from addictive server.
     * @param requestCode request code used when requesting a download or web load
     */
    @Override
    public void onTaskComplete(Object dataResult, int requestCode)
    {
        // Only JSONException is caught and reported as a fullscreen error. Other exceptions
        // propagate.
        try
        {
            //Process the data that should be a json object received from server
            if (requestCode == 0)
            {
                //setup for download of landscape image
                data.setData(dataResult.toString());
                TaskDownload task = new TaskDownload(this, 1);
                task.execute(data.getLandscapeUrl());
            }
            else if (requestCode == 1)
            {
                //download completed of landscape image, will initialize downloadd of portrait image
                rawImageLandscape = (Bitmap) dataResult;
                scaleLandscape();
                TaskDownload task = new TaskDownload(this, 2);
                task.execute(data.getPortraitUrl());
            }
            else if (requestCode == 2)
            {
                //download complete of portrait image
                rawImagePortrait = (Bitmap) dataResult;
                scalePortrait();

                if(autoShow)
                    show();
                else
                {
                    isLoaded = true;
                    EvvoZo.getInstance().OnFullscreenLoaded();
                }
            }
        }
        catch (JSONException e)
        {
            AddictiveLog.Error(e.getMessage());
            EvvoZo.getInstance().OnFullscreenError();
        }
    }

    /**
     * Resize landscape image according to device information
     */
    private void scaleLandscape()
    {

        if(DeviceInfo.getInstance().isLandscape())
            imageLandscape = Bitmap.createScaledBitmap(rawImageLandscape, DeviceInfo.getInstance().getScreenWidth(), DeviceInfo.getInstance().getScreenHeight(), true);
        else
            imageLandscape = Bitmap.createScaledBitmap(rawImageLandscape, DeviceInfo.getInstance().getScreenHeight(), DeviceInfo.getInstance().getScreenWidth(), true);
    }

    /**
     * Resize portrait image according to device information
     */
    private void scalePortrait()
    {

        // This mirrors scaleLandscape: the portrait image is always scaled to the portrait screen
        // size.
        if(DeviceInfo.getInstance().isLandscape())
            imagePortrait = Bitmap.createScaledBitmap(rawImagePortrait, DeviceInfo.getInstance().getScreenHeight(), DeviceInfo.getInstance().getScreenWidth(), true);
        else
            imagePortrait = Bitmap.createScaledBitmap(rawImagePortrait, DeviceInfo.getInstance().getScreenWidth(), DeviceInfo.getInstance().getScreenHeight(), true);
    }
    /**
     * Gets the Landscape bitmap
     * @return the Landscape orientated bitmap
     */
    public Bitmap getLandscapeImage()
    {
        // Rescaled on every call, so the returned bitmap matches the screen size at the time of
        // the call.
        scaleLandscape();
        return imageLandscape;
    }

    /**
     * Gets the Portrait bitmap
     * @return the Portrait orientated bitmap
     */
    public Bitmap getPortraitImage()
    {
        scalePortrait();
        return imagePortrait;
    }

}
