/*
 * Checks the main screen's first view once consent is stored and location is denied. It asks for
 * fine location alone, shows the map with its fast-charge filter and its search bar, and the me
 * tab replaces the map with the user panel.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;

import org.junit.Test;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void startsWithTheMapAndAsksForTheLocation() throws Exception {
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = start(MainActivity.class);
        Intent ask = waitForStarted(main);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // The request names fine location and no other permission.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(main.findViewById(R.id.bmapView_map).isShown());
        assertTrue(main.findViewById(R.id.btn_fast_map).isShown());
        assertTrue(main.findViewById(R.id.ll_search_map).isShown());

        click(main, R.id.rb_me_main);
        assertTrue(main.findViewById(R.id.ll_user_me).isShown());
        // isShown also checks ancestors, so the map view reports not shown once its tab is hidden.
        assertFalse(main.findViewById(R.id.bmapView_map).isShown());
    }
}
