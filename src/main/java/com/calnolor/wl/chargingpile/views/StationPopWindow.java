/*
 * Fills a focusable, full-width bottom popup with one station's name, address, free and total fast
 * and slow counts, prices and remark, and dims the given activity while it shows. A remark that is
 * the literal text "null" shows as blank. The guide icon and the detail row share the caller's
 * listener, which has to tell them apart by view id. Restoring the alpha afterwards is up to the
 * caller.
 */
package com.calnolor.wl.chargingpile.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.R;

/**
 * Bottom popup with a station's summary. Its guide icon and detail row go to the listener.
 */
public class StationPopWindow extends PopupWindow {
    /**
     * context only supplies the layout inflater, and activity is the one that gets dimmed; the two
     * may be the same object.
     */
    public StationPopWindow(Activity context, View.OnClickListener itemsOnClick, String name,
                            String numFreeFast, String numAllFast, String numFreeSlow, String numAllSlow,
                            String payType, String parkingPrice, String chargingPrice, String address,
                            String remark, Activity activity) {
        super(context.getLayoutInflater().inflate(R.layout.pop_station, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        ((TextView) view.findViewById(R.id.tv_name_stationpop)).setText(name);
        ((TextView) view.findViewById(R.id.tv_address_stationpop)).setText(address);
        ((TextView) view.findViewById(R.id.tv_num_stationpop)).setText("快充 空闲" + numFreeFast + "/共" + numAllFast
                + "    慢充 空闲" + numFreeSlow + "/共" + numAllSlow);
        ((TextView) view.findViewById(R.id.tv_price_stationpop)).setText("电费 " + chargingPrice + "元/度    停车费 "
                + parkingPrice + "元    " + payType);
        ((TextView) view.findViewById(R.id.tv_remark_stationpop)).setText(remark.equals("null") ? "" : remark);
        view.findViewById(R.id.img_guide_stationpop).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.ll_detail_stationpop).setOnClickListener(itemsOnClick);
        // A background drawable combined with outside-touchable lets a tap outside the popup
        // dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        backgroundAlpha(activity, 0.5f);
    }

    public void backgroundAlpha(Activity context, float bgAlpha) {
        GuidePopWindow.dim(context, bgAlpha);
    }
}
