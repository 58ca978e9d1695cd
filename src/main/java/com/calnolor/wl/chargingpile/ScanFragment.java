/*
 * Shows a scan screen with a ripple animation around an image that starts a QR scan. A tap first
 * checks getJuid on the application object: null sends the user to LoginActivity. Otherwise the
 * camera permission is checked, and when it is missing it is requested with code 1, so that
 * onRequestPermissionsResult can start the scan once the user grants it. The scan itself is handed
 * to ZXing through IntentIntegrator.
 */
package com.calnolor.wl.chargingpile;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.skyfishjy.library.RippleBackground;
import com.calnolor.wl.chargingpile.utils.dataUtils;

public class ScanFragment extends Fragment{

    dataUtils m_data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan,container,false);
        RippleBackground ripple = (RippleBackground) view.findViewById(R.id.ripple_scan);
        ripple.startRippleAnimation();
        ImageView scanImage = (ImageView) view.findViewById(R.id.img_scan_scan);
        // The application object is cast to dataUtils, so the app's Application class must be that
        // type or this cast throws.
        m_data = (dataUtils) getActivity().getApplication();
        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_data.getJuid() != null){
                    int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        // Runtime permission requests exist only from API 23. Below that, the tap
                        // returns without scanning.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA},1);
                        }
                        return;
                    }else{
                        scanQR();
                    }
                }else{
                    Intent i_login = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i_login);
                }

            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 1:
                // An empty result array is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    scanQR();
                } else {
                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void scanQR() {
        // The integrator is built from the hosting activity, so the scan result is delivered to
        // that activity's onActivityResult and not to this fragment. ToolbarCaptureActivity
        // replaces ZXing's default capture screen.
        IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity()).setCaptureActivity(ToolbarCaptureActivity.class);
        intentIntegrator.initiateScan();
    }
}
