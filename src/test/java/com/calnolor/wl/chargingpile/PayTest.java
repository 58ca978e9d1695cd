/*
 * Robolectric tests of paying for an order and of the wallet, coupon and WeChat callback screens,
 * run against the server that ServerTestBase starts. openUnpaidOrder logs in as the PAYER seed
 * account and reaches PayActivity through ChargingActivity, checking amount, order id and energy
 * on the way. orderState reopens the order list to read the single order's state after a payment
 * attempt. The tests check that a voucher brings the amount due within the wallet balance, that
 * the Alipay and WeChat channels only obtain payment data, and that recharges leave the shown
 * balance unchanged.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class PayTest extends ServerTestBase {
    /** Seed account with 10.00 in the wallet, a 5 yuan voucher and unpaid order 1003 of 12.50 (8.333 kWh). */
    static final String PAYER = "13700137000";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the unpaid order the way the app does: its charging screen leads to payment. */
    private static PayActivity openUnpaidOrder() throws Exception {
        login(PAYER, PASSWORD);
        // ChargingActivity, given the order and pile ids as extras, starts PayActivity, and that
        // intent is reused to build it.
        ChargingActivity charging = start(ChargingActivity.class, new Intent(app(), ChargingActivity.class)
                .putExtra("co_id", "1003").putExtra("cp_id", "NB0020001"));
        PayActivity pay = start(PayActivity.class, waitForStarted(charging));
        assertEquals("12.50", text(pay, R.id.tv_money_pay));
        assertEquals("1003", text(pay, R.id.tv_coid_pay));
        assertEquals("8.333", text(pay, R.id.tv_elec_pay));
        return pay;
    }

    /**
     * Expects PAYER to be logged in; that account holds exactly one order, so the list is awaited
     * at one row.
     */
    private static String orderState() throws Exception {
        OrderlistActivity orders = start(OrderlistActivity.class);
        ListView list = orders.findViewById(R.id.list_order);
        waitFor(() -> list.getCount() == 1);
        return (String) ((Map<?, ?>) list.getItemAtPosition(0)).get("status_");
    }

    @Test
    public void aVoucherComesOffTheAmountDueAndTheWalletPays() throws Exception {
        PayActivity pay = openUnpaidOrder();
        // With 10.00 in the wallet and 12.50 due, paying from the wallet first fails for lack of
        // balance.
        click(pay, R.id.btn_sub_pay);
        waitForToast("余额不足");

        click(pay, R.id.ll_voucher_pay);
        // The voucher row starts CouponActivity; the chosen coupon's result is delivered back by
        // hand with receiveResult, because the two activities are built separately.
        Intent request = shadowOf(pay).getNextStartedActivity();
        CouponActivity coupons = start(CouponActivity.class, request);
        ListView list = coupons.findViewById(R.id.list_coupon);
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        assertTrue(coupons.isFinishing());
        shadowOf(pay).receiveResult(request, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        // 12.50 minus the 5.00 voucher leaves 7.50 due.
        assertEquals("7.50", text(pay, R.id.tv_realPay_pay));

        // Keeps the cached user object, so that waiting for a different object detects the refresh
        // after payment.
        JSONObject before = app().getUserInfo();
        click(pay, R.id.btn_sub_pay);
        waitForToast("支付成功");
        waitFor(() -> pay.isFinishing() && app().getUserInfo() != before);
        // 10.00 minus 7.50 leaves 2.50 in "gold_coins".
        assertEquals("2.50", app().getUserInfo().getString("gold_coins"));
        assertEquals("已完成", orderState());
    }

    @Test
    public void alipayAndWechatGetThePaymentDataButLeaveTheOrderUnpaid() throws Exception {
        PayActivity pay = openUnpaidOrder();
        click(pay, R.id.ll_alipay_pay);
        click(pay, R.id.btn_sub_pay);
        // Alipay's flow ends with a toast that the payment is not complete.
        waitForToast("支付未完成");
        // Clears the toast so the null check below sees only toasts from the WeChat attempt.
        ShadowToast.reset();
        click(pay, R.id.ll_weipay_pay);
        click(pay, R.id.btn_sub_pay);
        // The WeChat path logs the payment data under the tag "payInfo"; its "prepayid" starts
        // with "wx", no toast appears and the order stays unpaid.
        waitFor(() -> !ShadowLog.getLogsForTag("payInfo").isEmpty());
        assertTrue(new JSONObject(ShadowLog.getLogsForTag("payInfo").get(0).msg).getString("prepayid").startsWith("wx"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("等待支付", orderState());
    }

    /** WeChat sends its answer as the SDK's sender builds it, with WeChat's token. */
    @Test
    public void wechatHandsItsPaymentAnswerToPayActivity() {
        // Packs a cancelled PayResp into a bundle and sends it to WXPayEntryActivity through the
        // SDK's sender; the captured intent then receives the token extra before the entry
        // activity is started from it.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        MMessageActV2.send(app(), args);
        Intent answer = shadowOf(app()).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        WXPayEntryActivity entry = start(WXPayEntryActivity.class, answer);
        // The entry activity logs the error code under the tag "errId" and finishes.
        assertEquals(String.valueOf(BaseResp.ErrCode.ERR_USER_CANCEL), ShadowLog.getLogsForTag("errId").get(0).msg);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void theWalletShowsBalanceAndTipAndRechargesUnpaid() throws Exception {
        login(PAYER, PASSWORD);
        WalletActivity wallet = start(WalletActivity.class);
        // The tip text comes from the server, so its arrival shows that the wallet data has
        // loaded.
        waitFor(() -> text(wallet, R.id.tv_tip_recharge).startsWith("充值金额将存入您的钱包"));
        assertEquals("10.00", text(wallet, R.id.tv_coin_wallet));
        click(wallet, R.id.btn_sub_recharge);
        waitForToast("请选择或输入金额");

        ((RadioButton) wallet.findViewById(R.id.rbtn_edit_recharge)).setChecked(true);
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_edt_recharge).getVisibility());
        type(wallet, R.id.edt_money_recharge, "12.34");
        // The field trims input: "12.34" keeps one decimal place and "12345.6" becomes "12345".
        assertEquals("12.3", text(wallet, R.id.edt_money_recharge));
        type(wallet, R.id.edt_money_recharge, "12345.6");
        assertEquals("12345", text(wallet, R.id.edt_money_recharge));
        // A lone "." counts as no amount.
        type(wallet, R.id.edt_money_recharge, ".");
        ShadowToast.reset();
        click(wallet, R.id.btn_sub_recharge);
        waitForToast("请选择或输入金额");

        ((RadioButton) wallet.findViewById(R.id.rbtn_100_recharge)).setChecked(true);
        // Checking a fixed amount unchecks the custom one, so they act as one group.
        assertTrue(!((RadioButton) wallet.findViewById(R.id.rbtn_edit_recharge)).isChecked());
        JSONObject before = app().getUserInfo();
        click(wallet, R.id.btn_sub_recharge);
        // The recharge refreshes the cached user info, yet the balance stays 10.00 because nothing
        // was paid.
        waitFor(() -> app().getUserInfo() != before);
        assertEquals("10.00", text(wallet, R.id.tv_coin_wallet));
        click(wallet, R.id.ll_weipay_recharge);
        click(wallet, R.id.btn_sub_recharge);
        // Gives the WeChat recharge half a second; the balance is still unchanged.
        runFor(500);
        assertEquals("10.00", text(wallet, R.id.tv_coin_wallet));
    }

    @Test
    public void aRechargeWithNoUserLoggedInOpensLogin() throws Exception {
        WalletActivity wallet = start(WalletActivity.class);
        ((RadioButton) wallet.findViewById(R.id.rbtn_10_recharge)).setChecked(true);
        click(wallet, R.id.btn_sub_recharge);
        // Without a user, submitting a recharge opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), waitForStarted(wallet).getComponent().getClassName());
    }

    @Test
    public void theWalletOpensItsRecordsRechargeAndRefund() throws Exception {
        login(PHONE, PASSWORD);
        WalletActivity wallet = start(WalletActivity.class);
        click(wallet, R.id.tv_total_wallet);
        WallettotalActivity records = start(WallettotalActivity.class, waitForStarted(wallet));
        ListView list = records.findViewById(R.id.list_wallettotal);
        // PHONE's seed data holds three wallet records; the newest is a charging payment of
        // -20.00.
        waitFor(() -> list.getCount() == 3);
        Map<?, ?> newest = (Map<?, ?>) list.getItemAtPosition(0);
        assertEquals("-20.00", newest.get("amt"));
        assertEquals("充电支付", newest.get("type"));

        click(wallet, R.id.btn_recharge_wallet);
        RechargeActivity recharge = start(RechargeActivity.class, waitForStarted(wallet));
        assertTrue(recharge.findViewById(R.id.btn_sub_recharge).isShown());
        click(wallet, R.id.btn_refund_wallet);
        RefundActivity refund = start(RefundActivity.class, waitForStarted(wallet));
        // The refund screen only tells the user to contact customer service.
        assertTrue(shadowOf(refund.getWindow().getDecorView()).innerText().contains("联系客服"));
    }

    @Test
    public void myCouponsCountUsableAndUsedAndSwitchTabs() throws Exception {
        login(PHONE, PASSWORD);
        MycouponActivity coupons = start(MycouponActivity.class);
        // The tab labels carry counts, which appear once the coupons have loaded: two usable and
        // one used.
        waitFor(() -> text(coupons, R.id.rbtn_used_mycoupon).endsWith("(1)") && text(coupons, R.id.rbtn_avaliable_mycoupon).endsWith("(2)"));
        assertEquals(coupons.getString(R.string.title_mycoupon_avaliable) + "(2)", text(coupons, R.id.rbtn_avaliable_mycoupon));
        ListView usable = coupons.findViewById(R.id.list_avaliable_mycoupon);
        ListView used = coupons.findViewById(R.id.list_used_mycoupon);
        assertEquals(2, usable.getCount());
        assertTrue(usable.isShown());
        ((RadioButton) coupons.findViewById(R.id.rbtn_used_mycoupon)).setChecked(true);
        assertTrue(used.isShown());
        assertEquals(View.GONE, usable.getVisibility());
        assertEquals(1, used.getCount());
        assertEquals("30003", ((Map<?, ?>) used.getItemAtPosition(0)).get("id"));
    }
}
