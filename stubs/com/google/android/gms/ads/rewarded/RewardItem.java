/* Stand-in for Google Mobile Ads (not served at a version with these calls): only the members the app calls; no ads are fetched. */
package com.google.android.gms.ads.rewarded;

/** One reward; the app reads nothing from it. */
public interface RewardItem {
}
