package com.melrobex.postgresqlviewer;

/**
 * Holds static billing identifiers and a flag recording whether premium is purchased.
 */
public class Billing {
    static String googlePlayLicenseKey="YOUR_GOOGLE_PLAY_LICENSE_KEY";

    static boolean premiumPurchased=false;
    static String skuDonate="donate";
    static String skuPremium="premium2";

}
