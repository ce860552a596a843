/*
 * Loads a PNG resource named after the button from this class's package and wraps it in a drawable
 * built with the main activity's resources, so EvvoZo.init must have run first.
 */
package com.evvozo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evvozo.sdk.EvvoZo;

import java.io.InputStream;

/**
 * Makes the SDK's buttons (close_button, mute_button, sound_button, replay_button) from the PNG
 * images shipped beside this class.
 */
public class ButtonGenerator {

    public static Drawable getAddictiveButton(String name) {
        Bitmap image = null;

        try {
            InputStream input = ButtonGenerator.class.getResourceAsStream(name + ".png");
            image = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            // A missing resource or a failed read is logged, and the drawable is built from
            // whatever bitmap was decoded, which may be null.
            AddictiveLog.Error("No button named " + name);
        }

        return new BitmapDrawable(EvvoZo.getMainActivity().getResources(), image);
    }
}
