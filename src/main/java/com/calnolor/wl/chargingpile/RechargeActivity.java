package com.calnolor.wl.chargingpile;

/**
 * The recharge screen. WalletActivity already holds the recharge form, so this screen is the
 * wallet screen with that form.
 */
public class RechargeActivity extends WalletActivity {
}
