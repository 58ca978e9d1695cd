/*
 * Shows a consent dialog that can only be closed with its accept or decline button, and hands the
 * choice back to the caller through the activity result. onCreate builds the notice text and
 * colours two ranges of it. It also makes those ranges clickable, so each opens MessageActivity
 * with its own "type" value. onClick writes the choice as the boolean extra "re" into the intent
 * that launched the activity, sets it as the result and finishes.
 */
package com.calnolor.wl.chargingpile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AllowActivity extends Activity implements View.OnClickListener {
    Button btn_true_allow;
    Button btn_false_allow;

    TextView tv_allow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allow);
        // Together with the empty onBackPressed, this stops the dialog from being dismissed by a
        // touch outside it or by the back key.
        setFinishOnTouchOutside(false);
        tv_allow = findViewById(R.id.tv_allow);
        SpannableStringBuilder builder = new SpannableStringBuilder("为了向你提供即时通讯、内容分享等服务，我们需要收集你的设备信息、操作日志等个人信息。您可以再设置中查看、变更、删除个人信息并管理你的授权。你可阅读《服务协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务）");
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#00a7f8")), 73, 79, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#00a7f8")), 80, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_allow.setMovementMethod(LinkMovementMethod.getInstance());// 必须设置，否则点击无效
        // The clickable spans use the same ranges as the colour spans. Their empty updateDrawState
        // drops the default link styling, so the colour comes only from the ForegroundColorSpan.
        builder.setSpan(new TextClick(), 73, 79, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new TextClick2(), 80, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_allow.setText(builder);

        btn_true_allow = findViewById(R.id.btn_true_allow);
        btn_false_allow = findViewById(R.id.btn_false_allow);

        btn_true_allow.setOnClickListener(this);
        btn_false_allow.setOnClickListener(this);

    }

    //屏蔽返回键
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // The launching intent is reused as the result intent, so its existing extras go back to
        // the caller along with "re".
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.btn_true_allow:
                intent.putExtra("re", true);
                break;
            case R.id.btn_false_allow:
                intent.putExtra("re", false);
                break;
            // An unknown view id leaves "re" unset, but the result is still RESULT_OK and the
            // activity still finishes.
            default:
                break;
        }
        // RESULT_OK for both buttons. Accept and decline differ only in the "re" extra on the
        // reused launching intent.
        setResult(RESULT_OK, intent);
        finish();
    }

    private class TextClick2 extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {

        }

        @Override
        public void onClick(View widget) {
            // Opened from the second range, 《隐私政策》, with type "0".
            Intent intent = new Intent(AllowActivity.this, MessageActivity.class);
            intent.putExtra("type", "0");
            startActivity(intent);
        }

    }

    private class TextClick extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        @Override
        public void onClick(View widget) {
            // Opened from the first range, 《服务协议》, with type "2".
            Intent intent = new Intent(AllowActivity.this, MessageActivity.class);
            intent.putExtra("type", "2");
            startActivity(intent);
        }
    }
}
