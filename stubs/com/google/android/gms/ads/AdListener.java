/* Stand-in for Google Mobile Ads (not served at a version with these calls): only the members the app calls; no ads are fetched. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
