// Stand-in for Firebase Auth: a phone credential signs in only when its code is the one issued
// for its verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String issued = credential == null ? null : PhoneAuthProvider.issuedCode(credential.verificationId);
        if (issued != null && issued.equals(credential.code)) source.setResult(new AuthResult());
        else source.setException(new FirebaseException("código inválido"));
        return source.getTask();
    }
}
