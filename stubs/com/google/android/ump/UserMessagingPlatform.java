/* Stand-in for the User Messaging Platform (not served): only the members the app calls; no consent form is fetched. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** No consent is gathered here: privacy options are never required, and the form closes at once. */
public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return () -> ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
