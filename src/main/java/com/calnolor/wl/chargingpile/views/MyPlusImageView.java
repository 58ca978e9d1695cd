/*
 * An ImageView that adds nothing; its one constructor is the one layout inflation calls.
 */
package com.calnolor.wl.chargingpile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of the head image.
 */
public class MyPlusImageView extends ImageView {

    public MyPlusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
