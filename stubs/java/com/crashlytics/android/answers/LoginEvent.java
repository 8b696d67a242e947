// Stand-in for the analytics library's login event: event "Login" with a "success" attribute.
package com.crashlytics.android.answers;

public class LoginEvent extends CustomEvent {
    public LoginEvent() { super("Login"); }

    public LoginEvent putSuccess(boolean success) { putCustomAttribute("success", String.valueOf(success)); return this; }
}
