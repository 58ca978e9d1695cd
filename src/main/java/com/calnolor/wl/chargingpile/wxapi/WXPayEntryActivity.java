/*
 * Receives WeChat's payment callback: the SDK handle parses the launching intent and calls onResp,
 * which passes the error code on to PayActivity.weiRe and closes this screen. onReq is left empty.
 */
package com.calnolor.wl.chargingpile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnolor.wl.chargingpile.PayActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this screen with the result of a payment that PayActivity sent; the result code goes
 * on to PayActivity.weiRe.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when WeChat reuses this
        // instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // weiRe is static, so the result reaches PayActivity without any reference to an instance
        // of it.
        PayActivity.weiRe(resp.errCode);
        finish();
    }
}
