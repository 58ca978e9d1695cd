/*
 * Replaces the scanner's stock layout with one that adds a back button and a manual-entry button.
 * CaptureActivity calls initializeContent to build its screen and scans with the
 * DecoratedBarcodeView returned, so the layout must contain zxing_barcode_scanner.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scan screen: a title row with back, the scanner, and a button to type the pile id instead.
 */
public class ToolbarCaptureActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_toolbar_capture);
        findViewById(R.id.img_back_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_editnum_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner finishes after starting EditnumActivity, so going back from manual
                // entry skips the scanner.
                startActivity(new Intent(ToolbarCaptureActivity.this, EditnumActivity.class));
                finish();
            }
        });
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }
}
