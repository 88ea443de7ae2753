/* Stand-in for the User Messaging Platform (not served): only the members the app calls; no consent form is fetched. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
