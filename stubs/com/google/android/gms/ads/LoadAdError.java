/* Stand-in for Google Mobile Ads (not served at a version with these calls): only the members the app calls; no ads are fetched. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
