package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;

import org.junit.Test;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void startsWithThreeTabsAndTheMap() {
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        MainActivity main = start(MainActivity.class);
        assertEquals("地图", ((RadioButton) main.findViewById(R.id.rb_map_main)).getText().toString());
        assertEquals("扫码充电", ((RadioButton) main.findViewById(R.id.rb_scan_main)).getText().toString());
        assertEquals("我的", ((RadioButton) main.findViewById(R.id.rb_me_main)).getText().toString());
        assertTrue(main.findViewById(R.id.bmapView_map).isShown());
        assertTrue(main.findViewById(R.id.btn_fast_map).isShown());
        assertTrue(main.findViewById(R.id.ll_search_map).isShown());

        click(main, R.id.rb_me_main);
        assertTrue(main.findViewById(R.id.ll_user_me).isShown());
        assertFalse(main.findViewById(R.id.bmapView_map).isShown());
    }
}
