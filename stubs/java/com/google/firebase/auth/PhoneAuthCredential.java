// Stand-in for the Firebase phone credential: a verification id and the code typed for it.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId, code;

    PhoneAuthCredential(String verificationId, String code) { this.verificationId = verificationId; this.code = code; }
}
