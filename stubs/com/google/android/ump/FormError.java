/* Stand-in for the User Messaging Platform (not served): only the members the app calls; no consent form is fetched. */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
