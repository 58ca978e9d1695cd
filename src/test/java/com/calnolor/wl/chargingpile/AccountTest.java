/*
 * Robolectric tests of the account flows, each driving real screens through ServerTestBase's
 * helpers. They cover the first-run consent, registration and password reset with an SMS code, the
 * login checks and the cached user, the toast for an unreadable reply, automatic login and the
 * about-us article. Activities that another screen starts do not launch by themselves: a test
 * reads the started intent, starts that activity from it, and feeds any result back with
 * receiveResult.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTestBase {

    /**
     * On a first run MainActivity starts AllowActivity; this checks that it did and opens the
     * consent screen from that same intent, so its result can later be matched to the request.
     */
    private AllowActivity openConsent(MainActivity main) throws Exception {
        Intent intent = waitForStarted(main);
        assertEquals(AllowActivity.class.getName(), intent.getComponent().getClassName());
        return start(AllowActivity.class, intent);
    }

    private static void answer(MainActivity main, AllowActivity allow, int button) {
        click(allow, button);
        assertTrue(allow.isFinishing());
        // Hands the consent screen's result code and data back to MainActivity, which then acts on
        // the answer.
        shadowOf(main).receiveResult(allow.getIntent(), shadowOf(allow).getResultCode(), shadowOf(allow).getResultIntent());
    }

    @Test
    public void firstRunAgreementIsStoredAndItsTitlesOpenTheArticles() throws Exception {
        // Location is denied here so that the permission request becomes visible once consent is
        // given.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = start(MainActivity.class);
        AllowActivity allow = openConsent(main);
        TextView text = allow.findViewById(R.id.tv_allow);
        Spanned spanned = (Spanned) text.getText();
        String[] types = new String[2];
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String title = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
            span.onClick(text);
            // Each title link opens an article screen. Its type extra is stored at index 0 for the
            // service agreement and index 1 for the privacy policy, whatever order the spans come
            // in.
            types[title.equals("《服务协议》") ? 0 : 1] = waitForStarted(allow).getStringExtra("type");
            assertTrue(title.equals("《服务协议》") || title.equals("《隐私政策》"));
        }
        assertEquals("2", types[0]);
        assertEquals("0", types[1]);
        // The privacy policy's type has to load an article titled 隐私政策.
        MessageActivity article = start(MessageActivity.class,
                new Intent(app(), MessageActivity.class).putExtra("type", types[1]));
        waitFor(() -> ((TextView) article.findViewById(R.id.tv_title_message)).getText().toString().equals("隐私政策"));

        // Accepting stores the consent, keeps the main screen open and moves on to asking for
        // location.
        answer(main, allow, R.id.btn_true_allow);
        assertTrue(SharedPreferencesUtils.getWelcomeGuideBoolean(app()));
        assertFalse(main.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", waitForStarted(main).getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With consent stored and location granted, a fresh start opens nothing more.
        assertNull(shadowOf(start(MainActivity.class)).getNextStartedActivity());
    }

    @Test
    public void firstRunDeclineClosesTheApp() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Declining finishes the main screen and leaves the consent flag unset.
        answer(main, openConsent(main), R.id.btn_false_allow);
        assertTrue(main.isFinishing());
        assertFalse(SharedPreferencesUtils.getWelcomeGuideBoolean(app()));
    }

    @Test
    public void registersANewNumberWithItsSmsCode() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.edt_id_register, "13512345678");
        type(register, R.id.edt_passwd_register, "abc123");
        click(register, R.id.btn_sms_register);
        waitForToast("验证码已发送");
        // The code issued for this number, as ServerTestBase reports it.
        String code = smsCode("13512345678");

        type(register, R.id.edt_sms_register, code);
        click(register, R.id.btn_register);
        // The agreement is checked before the code: with its box clear, registration stops at this
        // toast.
        waitForToast("需要同意用户使用协议");
        ((CheckBox) register.findViewById(R.id.ck_allowua_register)).setChecked(true);
        // Picks a six-digit code that is certain to differ from the real one.
        type(register, R.id.edt_sms_register, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.btn_register);
        waitForToast("验证码错误");
        assertFalse(register.isFinishing());
        type(register, R.id.edt_sms_register, code);
        click(register, R.id.btn_register);
        waitForToast("注册成功");
        assertTrue(register.isFinishing());
        // Logging in with the new credentials proves the account was created.
        login("13512345678", "abc123");
    }

    @Test
    public void loginChecksTheInputShowsTheRefusalAndCachesTheUser() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edt_id_login, "12345");
        click(login, R.id.btn_login);
        // The checks fire in order: phone format, empty password, forbidden characters, then the
        // server's refusal, and each one stops at its own toast.
        waitForToast("请输入正确的手机号");
        type(login, R.id.edt_id_login, PHONE);
        type(login, R.id.edt_passwd_login, "");
        click(login, R.id.btn_login);
        waitForToast("密码不能为空");
        type(login, R.id.edt_passwd_login, "a.b");
        click(login, R.id.btn_login);
        waitForToast("密码不能包含?=.*\\/|特殊字符");
        type(login, R.id.edt_passwd_login, "654321");
        click(login, R.id.btn_login);
        waitForToast("账号或密码错误");
        // A refused login leaves no session behind.
        assertNull(app().getJuid());

        type(login, R.id.edt_passwd_login, PASSWORD);
        ((CheckBox) login.findViewById(R.id.ck_autoLogin_login)).setChecked(false);
        click(login, R.id.btn_login);
        waitFor(() -> login.isFinishing() && app().getUserInfo() != null);
        assertEquals("张三", app().getUserInfo().getString("name_"));
        assertEquals("100.00", app().getUserInfo().getString("gold_coins"));
        assertEquals(PHONE, SharedPreferencesUtils.getUserId(app()));
        assertEquals("", SharedPreferencesUtils.getPass(app()));
    }

    @Test
    public void anErrorPageInsteadOfAReplyIsToldToTheUser() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // From this point on, replies are error pages instead of the expected data.
        serveErrorPages();
        type(login, R.id.edt_id_login, PHONE);
        type(login, R.id.edt_passwd_login, PASSWORD);
        click(login, R.id.btn_login);
        waitForToast("服务器数据有误，请稍后再试");
        // After the failure the login button is clickable again, so the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isClickable());
        ShadowToast.reset();
        login.getUserInfo("1");
        waitForToast("服务器数据有误，请稍后再试");

        ShadowToast.reset();
        MessageActivity article = start(MessageActivity.class, new Intent(app(), MessageActivity.class).putExtra("type", "1"));
        waitForToast("服务器数据有误，请稍后再试");
        assertTrue(article.isFinishing());
    }

    @Test
    public void rememberedAccountLogsInByItselfAtTheNextStart() throws Exception {
        login(PHONE, PASSWORD);
        // Clears the session but keeps the remembered account; the main screen then opens the
        // login screen, which logs in without any input.
        app().setJuid(null);
        app().setUserInfo(null);
        Intent intent = waitForStarted(start(MainActivity.class));
        LoginActivity login = start(LoginActivity.class, intent);
        waitFor(() -> login.isFinishing() && app().getJuid() != null);

        SharedPreferencesUtils.setAutoLogin(app(), false);
        // With automatic login switched off, the main screen opens nothing.
        assertNull(shadowOf(start(MainActivity.class)).getNextStartedActivity());
    }

    @Test
    public void resetsThePasswordWithAnSmsCode() throws Exception {
        RecoverActivity recover = start(RecoverActivity.class);
        type(recover, R.id.edt_id_recover, PHONE);
        click(recover, R.id.btn_sms_recover);
        waitForToast("验证码已发送");
        type(recover, R.id.edt_sms_recover, smsCode(PHONE));
        // The new password contains spaces, &, # and +, and the final login has to succeed with
        // it.
        type(recover, R.id.edt_passwd_recover, "new pass&1#+");
        type(recover, R.id.edt_repasswd_recover, "new pass&2#+");
        click(recover, R.id.btn_recover);
        waitForToast("两次输入的密码不一致");
        type(recover, R.id.edt_repasswd_recover, "new pass&1#+");
        click(recover, R.id.btn_recover);
        waitForToast("重置成功");
        assertTrue(recover.isFinishing());
        login(PHONE, "new pass&1#+");
    }

    @Test
    public void aboutUsOpensFromTheMeTab() throws Exception {
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rb_me_main);
        click(main, R.id.ll_us_me);
        Intent intent = waitForStarted(main);
        // About us is article type 1. The test waits for the loading layer to hide before it reads
        // the title and the WebView content.
        assertEquals("1", intent.getStringExtra("type"));
        MessageActivity article = start(MessageActivity.class, intent);
        waitFor(() -> article.findViewById(R.id.layout_wait_message).getVisibility() == View.GONE);
        assertEquals("关于我们", ((TextView) article.findViewById(R.id.tv_title_message)).getText().toString());
        assertTrue(shadowOf((WebView) article.findViewById(R.id.web_message_message)).getLastLoadDataWithBaseURL().data.contains("80%电量"));
    }
}
