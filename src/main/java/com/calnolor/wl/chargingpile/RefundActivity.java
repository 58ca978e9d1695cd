/*
 * Shows the refund screen by inflating activity_refund; it has no other logic.
 */
package com.calnolor.wl.chargingpile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class RefundActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
    }
}
