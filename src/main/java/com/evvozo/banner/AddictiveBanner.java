package com.evvozo.banner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvozo.internal.AdData;
import com.evvozo.internal.BaseAd;
import com.evvozo.internal.PostDataFactory;
import com.evvozo.sdk.EvvoZo;
import com.evvozo.server.AddictiveServer;
import com.evvozo.server.TaskDownload;
import com.evvozo.util.AddictiveLog;
import com.evvozo.util.DeviceInfo;

import org.json.JSONException;

/**
 * Loads one banner in three chained steps keyed by request code: 0 is the ad JSON, 1 is the
 * landscape image, 2 is the portrait image. Clicks use code 4 and impressions use code 3;
 * onTaskComplete handles neither.
 */
public class AddictiveBanner implements BaseAd
{
    //Internal
    private boolean autoShow = false;
    private boolean isLoaded = false;
    private Bitmap rawImagePortrait = null;
    private Bitmap rawImageLandscape = null;
    private Bitmap imagePortrait = null;
    private Bitmap imageLandscape = null;
    private AdData data;
    private RelativeLayout bannerLayout = null;
    /**
     * Cleared when a new ad's JSON arrives, so at most one impression is posted per ad, however
     * many times show() or refresh() runs.
     */
    private boolean impressionRegistered = false;
    /**
     * Horizontal offset that centres a native-size image. For example, a 1080 px screen and a 728
     * px image give 540 - 364 = 176.
     */
    private int bannerViewLeftMargin = 0;
    //Scaling
    private int adjustedWidth, adjustedHeight;
    //Position
    private EvvoZo.BannerPosition position;


    /**
     * Constructor, creates the object and initializes required variables
     */
    public AddictiveBanner()
    {
        data = new AdData(AdData.AdType.BANNER);
    }

    /**
     * Used to set the position of the banner, TOP or BOTTOM
     * @param position
     */
    public void setBannerPosition(EvvoZo.BannerPosition position)
    {
        this.position = position;
    }

    /**
     * Shows the banner again if a banner is currently being shown
     */
    public void refresh()
    {
        // A non-null bannerLayout means a banner is on screen. refresh() rebuilds it for the
        // current orientation and does nothing if none is shown.
        if(bannerLayout != null)
        {
            DeviceInfo.getInstance().setScreenSize(EvvoZo.getMainActivity());
            show();
        }
    }

    /**
     * This method will request a new add from the server
     * @param show autoShow on finished loading
     */
    public void preLoad(boolean show)
    {
        autoShow = show;
        try
        {
            // Request code 0 sends the response to the JSON branch of onTaskComplete, which starts
            // the image downloads.
            AddictiveServer.getInstance().doPost(AddictiveServer.ENDPOINT_AD,this, PostDataFactory.PostDataType.BANNER.toString(),0);
        }
        catch (Exception e)
        {
            AddictiveLog.Error(e.getMessage());
            EvvoZo.getInstance().OnBannerError();
        }
    }

    /**
     * This methed will show the current loaded banner
     */
    public void show()
    {
        // Clears any previous layout so repeated show() calls do not stack banners in the content
        // view.
        hide();
        // Both bitmaps are rescaled because the orientation may have changed since loading.
        // adjustedWidth, adjustedHeight and bannerViewLeftMargin keep the values from whichever
        // scale call runs last, so the current orientation's image is scaled last.
        if(DeviceInfo.getInstance().isLandscape())
        {
            scalePortrait();
            scaleLandscape();
        }
        else
        {
            scaleLandscape();
            scalePortrait();
        }
        createRelativeLayout(createImageView());
        impression();
        EvvoZo.getInstance().OnBannerDisplayed();
        // Cleared so showLoaded() reports not loaded until the next preLoad finishes.
        isLoaded = false;

    }

    /**
     * This method shows the banner if one is loaded, otherwise reports that none is loaded
     */
    public void showLoaded()
    {
        if(isLoaded)
            show();
        else
            EvvoZo.getInstance().OnBannerNotLoaded();
    }

    /**
     * This method will hide the banner currently being showed
     */
    public void hide()
    {
        // View changes must run on the UI thread, so removal is posted there and happens
        // asynchronously.
        EvvoZo.getMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(bannerLayout != null)
                {
                    bannerLayout.removeAllViews();
                    bannerLayout.setVisibility(View.GONE);
                    ((ViewGroup) bannerLayout.getParent()).removeView(bannerLayout);
                    // Nulled so refresh() treats the banner as no longer shown.
                    bannerLayout = null;
                }
            }
        });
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
        if(!impressionRegistered)
        {
            // Set before posting, so a failed post is not retried on a later show().
            impressionRegistered = true;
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
        // Only JSONException is caught here and reported as a banner error. Any other exception
        // propagates to the caller.
        try
        {
            //Process the data that should be a json object received from server
            if (requestCode == 0)
            {
                //setup for download of landscape image
                data.setData(dataResult.toString());
                impressionRegistered = false;
                // The landscape download starts only after the JSON is parsed. The portrait
                // download starts only after the landscape one, so code 2 means both raw bitmaps
                // are set.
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
                // Either displays at once, or flags the ad as loaded and notifies so showLoaded()
                // can display it later.
                if(autoShow)
                    show();
                else
                {
                    isLoaded = true;
                    EvvoZo.getInstance().OnBannerLoaded();
                }
            }
        }
        catch (JSONException e)
        {
            AddictiveLog.Error(e.getMessage());
            EvvoZo.getInstance().OnBannerError();
        }


    }

    /**
     * Creates the ImageView based on current position and bitmap received, it also set the onClick object
     * @return the new ImageView configured and ready to use
     */
    @SuppressWarnings("deprecation")
    private ImageView createImageView()
    {
        //Image
        ImageView bannerView = new ImageView(EvvoZo.getMainActivity().getApplicationContext());
        bannerView.setBackgroundColor(Color.BLACK);
        // The bitmap is chosen once, at creation. After a rotation, refresh() is needed to swap
        // it.
        if(DeviceInfo.getInstance().isLandscape())
            bannerView.setImageBitmap(imageLandscape);
        else
            bannerView.setImageBitmap(imagePortrait);

        //OnCLickListener
        final String url = data.getClickUrl();
        bannerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the click URL in an external viewer, then records the click and removes
                // the banner.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                EvvoZo.getMainActivity().startActivity(browserIntent);
                click();
                hide();
                EvvoZo.getInstance().OnBannerClicked();
            }
        });

        //LayoutParams
        bannerView.bringToFront();
        // With FIT_XY the bitmap is stretched to exactly adjustedWidth x adjustedHeight.
        bannerView.setLayoutParams(new RelativeLayout.LayoutParams(adjustedWidth, adjustedHeight));
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        return bannerView;
    }

    /**
     * Create the RelativeLayout and ads the new ImageView to it
     * @param bannerView ImageView
     */
    private void createRelativeLayout(ImageView bannerView)
    {
        //Create relative layout
        bannerLayout = new RelativeLayout(EvvoZo.getMainActivity());
        if(position == EvvoZo.BannerPosition.TOP)
            bannerLayout.setGravity(Gravity.TOP);
        else
            bannerLayout.setGravity(Gravity.BOTTOM);

        //setup layoutparams
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adjustedWidth, adjustedHeight);
        params.leftMargin = bannerViewLeftMargin;
        // The status bar height is applied as a top margin whatever the position, so the banner
        // starts below the status bar.
        params.topMargin = DeviceInfo.getInstance().getStatusBarHeight();

        //show it
        EvvoZo.getMainActivity().addContentView(bannerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout is attached to the activity first, then receives the image view with the
        // sized params.
        bannerLayout.addView(bannerView, params);
    }

    /**
     * Resize the landscape image according to device information
     */
    private void scaleLandscape()
    {
        if(DeviceInfo.getInstance().isLandscape())
        {
            //Landsace x Landscape
            adjustedWidth = DeviceInfo.getInstance().getScreenWidth();
            // The margin is computed from the screen width before adjustedWidth is overwritten
            // with the image width. In landscape the image always keeps its native size. An image
            // wider than the screen gives a negative margin and overflows both edges equally.
            bannerViewLeftMargin = adjustedWidth / 2 - rawImageLandscape.getWidth() / 2;
            adjustedWidth = rawImageLandscape.getWidth();
            adjustedHeight = rawImageLandscape.getHeight();
            imageLandscape = Bitmap.createScaledBitmap(rawImageLandscape, adjustedWidth, adjustedHeight, true);
        }
        else
        {
            //Landscape x Portrait
            float aspectRatio = (float) rawImageLandscape.getWidth() / (float) rawImageLandscape.getHeight();
            adjustedWidth = DeviceInfo.getInstance().getScreenWidth();
            // The test uses the width declared in the ad data for the current orientation, not the
            // downloaded bitmap's width.
            boolean centerIt = isBannerSmallerThan90PercentOfTheScreen(adjustedWidth, getWidth());
            if(centerIt)
            {
                bannerViewLeftMargin = adjustedWidth/2 - rawImageLandscape.getWidth()/2;
                adjustedWidth = rawImageLandscape.getWidth();
                adjustedHeight = rawImageLandscape.getHeight();
            }
            else
            {
                // Fills the screen width and keeps the aspect ratio. For example, a 320x50 image
                // (ratio 6.4) on a 1080 px screen gets a height of round(168.75) = 169.
                adjustedHeight = Math.round(adjustedWidth / aspectRatio);
                bannerViewLeftMargin = 0;
            }
            imageLandscape = Bitmap.createScaledBitmap(rawImageLandscape, adjustedWidth, adjustedHeight, true);
        }
    }

    /**
     * Resize the portrait image according to device information
     */
    private void scalePortrait()
    {
        if(DeviceInfo.getInstance().isLandscape())
        {
            //Portrait x Landscape
            adjustedWidth = DeviceInfo.getInstance().getScreenWidth();
            bannerViewLeftMargin = adjustedWidth / 2 - rawImagePortrait.getWidth() / 2;
            adjustedWidth = rawImagePortrait.getWidth();
            adjustedHeight = rawImagePortrait.getHeight();
            imagePortrait = Bitmap.createScaledBitmap(rawImagePortrait, adjustedWidth, adjustedHeight, true);
        }
        else
        {
            //Portrait x Portrait
            float aspectRatio = (float) rawImagePortrait.getWidth() / (float) rawImagePortrait.getHeight();
            adjustedWidth = DeviceInfo.getInstance().getScreenWidth();
            boolean centerIt = isBannerSmallerThan90PercentOfTheScreen(adjustedWidth, getWidth());
            if(centerIt)
            {
                bannerViewLeftMargin = adjustedWidth/2 - rawImagePortrait.getWidth()/2;
                adjustedWidth = rawImagePortrait.getWidth();
                adjustedHeight = rawImagePortrait.getHeight();
            }
            else
            {
                adjustedHeight = Math.round(adjustedWidth / aspectRatio);
                bannerViewLeftMargin = 0;
            }
            imagePortrait = Bitmap.createScaledBitmap(rawImagePortrait, adjustedWidth, adjustedHeight, true);

        }

    }

    /**
     * Simple helper method that it gets the width based on the current device orientation
     * @return the width of the ad banner of current orientation
     */
    private int getWidth()
    {
        return DeviceInfo.getInstance().isLandscape() ? data.getLandscapeWidth(): data.getPortraitWidth();
    }

    /**
     * Simple helper method that it gets the height based on the current device orientation
     * @return the height of the ad banner of current orientation
     */
    private int getHeight()
    {
        return DeviceInfo.getInstance().isLandscape() ? data.getLandscapeHeight() : data.getPortraitHeight();
    }

    /**
     * Finds out if the banner is narrower than 90% of the screen.
     * @param screenWidth width of the screen being used
     * @param bannerWidth current width of the banner being used
     * @return true if the banner should be centered, false if it requires to be resized
     */
    private boolean isBannerSmallerThan90PercentOfTheScreen(int screenWidth, int bannerWidth)
    {
        // Integer arithmetic runs before widening to double, so the threshold is truncated. For
        // example, 1079 * 90 / 100 = 971. A banner exactly at the threshold is resized, not
        // centred.
        double percent90OfScreenWidth = screenWidth*90/100;
        return bannerWidth < percent90OfScreenWidth;
    }
}
