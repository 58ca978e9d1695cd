package com.calnolor.wl.chargingpile.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calnolor.wl.chargingpile.R;

/**
 * Bottom popup that offers navigation in the Baidu or the Gaode map app. The window behind it is
 * dimmed while it shows; the caller restores it on dismiss.
 */
public class GuidePopWindow extends PopupWindow {

    public GuidePopWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context.getLayoutInflater().inflate(R.layout.pop_guide, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        getContentView().findViewById(R.id.tv_baidu_guide).setOnClickListener(itemsOnClick);
        getContentView().findViewById(R.id.tv_gaode_guide).setOnClickListener(itemsOnClick);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        backgroundAlpha(context, 0.5f);
    }

    public void backgroundAlpha(Activity context, float bgAlpha) {
        dim(context, bgAlpha);
    }

    /** Sets the alpha of the activity's window, which shows through behind a popup. */
    static void dim(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().setAttributes(lp);
    }
}
