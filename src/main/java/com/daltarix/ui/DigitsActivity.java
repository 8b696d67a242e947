/*
 * Verifies the user's phone number with a Firebase SMS code, then creates a Parse user and a
 * linked "Cliente" record and opens MainActivity. The registration data arrives as intent extras.
 * onCreate sends the first code. Two paths lead to createAccount: Firebase completing verification
 * by itself, or the user typing the code, which confirmCode checks. confirmCode needs the
 * verificationId that onCodeSent stores, so that id, together with the phone, is carried across
 * activity recreation through the saved instance state.
 */
package com.daltarix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.daltarix.BaseActivity;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.cache.LocalStore;
import com.daltarix.cache.LocalUser;
import com.daltarix.utils.Constants;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.concurrent.TimeUnit;

public class DigitsActivity extends BaseActivity {

    /**
     * Local number without country code; sendCode prepends "+55", and createAccount stores this
     * same value in the Cliente record and the local user.
     */
    private String phone;
    private static String TAG = "DigitsActivity";
    private LocalStore databaseManager;
    /**
     * Stays null until onCodeSent runs; each resend replaces it with the newest id, and
     * confirmCode pairs it with the typed code.
     */
    private String verificationId;
    private EditText codeInput;
    /**
     * Built in onCreate before sendCode runs, because verifyPhoneNumber receives this field and
     * would get null otherwise.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private ProgressDialog progressDialog;
    private String email;
    private String name;
    private String city;
    private String password;
    private String referralCode;
    private static final int REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_code_digits);
        enableHomeUp();
        // Used by createAccount both to read a stored LocalUser and to write back the new client
        // id after saving.
        databaseManager = LocalStore.getInstance(getBaseContext());
        codeInput = (EditText) findViewById(R.id.code_confirm);
        // The keys "telefone", "email", "nome", "cidade", "senha" and "indicacao" must match what
        // the launching screen puts; backToPhoneValidation sends the same keys back, except the
        // phone.
        if (getIntent() != null) {
            phone = getIntent().getStringExtra("telefone");
            email = getIntent().getStringExtra("email");
            name = getIntent().getStringExtra("nome");
            city = getIntent().getStringExtra("cidade");
            password = getIntent().getStringExtra("senha");
            referralCode = getIntent().getStringExtra("indicacao");
        }
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                Log.i(TAG, "Verificado");

                //Completa o registo!!
                createAccount();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Snackbar.make(findViewById(R.id.digitsLayout),
                        "Ops! Não conseguimos enviar o código. Por favor verifique o número do telefone e a sua conexão com a internet.",
                        Snackbar.LENGTH_LONG).show();

            }

            @Override
            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                verificationId = s;
                Log.i(TAG, "Código enviado");
            }
        };

        // A null bundle means first creation. On recreation, such as a rotation, no new SMS is
        // sent and onRestoreInstanceState brings back the earlier verificationId instead.
        if (savedInstanceState == null) {
            sendCode("Aguarde,  você receberá o código em alguns segundos...");
        }
    }

    /**
     * Asks Firebase to send the code with a 60-second timeout, binding the callbacks to this
     * activity. The snackbar appears immediately, before any callback reports success or failure.
     */
    private void sendCode(String message) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+55" + phone,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                verificationCallbacks);        // OnVerificationStateChangedCallbacks

        Snackbar.make(findViewById(R.id.digitsLayout), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Click handler taking a View. It repeats the send, so onCodeSent will overwrite
     * verificationId with a new one.
     */
    public void resend(View view) {

        sendCode("Aguarde, estamos enviando um novo código...");
    }

    /**
     * An empty field only shows a snackbar. Otherwise a progress dialog opens and stays up until
     * the Firebase sign-in fails or createAccount reaches one of its outcomes.
     */
    public void confirmCode(View view) {
        if (codeInput.getText().toString() != null){
            if (!codeInput.getText().toString().isEmpty()){
                progressDialog = new ProgressDialog(DigitsActivity.this);
                progressDialog.setMessage("Verificando Código...");
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                String code = codeInput.getText().toString();
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
                FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // The dialog is deliberately left open on success; createAccount dismisses
                        // it once the Parse calls finish.
                        if (task.isSuccessful()) {
                            createAccount();
                        } else {
                            dismissProgress();
                            Snackbar.make(findViewById(R.id.digitsLayout), "Código inválido. Verifique o código recebido por SMS.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

            }else{
                Snackbar.make(findViewById(R.id.digitsLayout), "Por favor, insira o código...", Snackbar.LENGTH_LONG).show();
            }
        }else{
            Snackbar.make(findViewById(R.id.digitsLayout), "Por favor, insira o código...", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The guard lets every outcome path call this, even when no dialog was ever created (automatic
     * verification) or it is already closed.
     */
    private void dismissProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Takes the account data from the LocalUser stored under LOCAL_USER_KEY when one exists, and
     * otherwise from the intent extras. It then chains two background calls: Parse sign-up, then
     * saving the Cliente record. Only when both succeed does it record the client id in the
     * session and open the main screen.
     */
    private void createAccount() {
        final String cityId;
        final String userName;
        final String referralId;
        final String userEmail;
        final String userPassword;

        final ParseUser user = new ParseUser();
        final LocalUser localUser = databaseManager.getById(LocalUser.class, Constants.LOCAL_USER_KEY);
        if(localUser != null){
            userName = localUser.name;
            userEmail = localUser.email;
            userPassword = localUser.password;
            cityId = localUser.city;
            referralId = localUser.referral;

        }else{
            userName = name;
            userEmail = email;
            userPassword = password;
            cityId = city;
            referralId = referralCode;
        }

        // The email serves as both username and email, so an already registered email fails
        // sign-up with USERNAME_TAKEN.
        user.setUsername(userEmail);
        user.setEmail(userEmail);
        user.setPassword(userPassword);
        user.put("block", false);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    final ParseObject object = new ParseObject("Cliente");
                    object.put(Constants.CLIENT_USER, ParseUser.getCurrentUser());
                    // createWithoutData builds a pointer to the "Cidade" row with this id without
                    // fetching it.
                    object.put(Constants.CLIENT_CITY, ParseObject.createWithoutData("Cidade", cityId));
                    object.put(Constants.CLIENT_NAME, userName);
                    object.put(Constants.CLIENT_PHONE, phone);
                    object.put(Constants.CLIENT_ACTIVE, true);

                    // The referral pointer to a "_User" row is added only for a non-empty referral
                    // id.
                    if(!referralId.equals("")){
                        object.put(Constants.CLIENT_REFERRAL, ParseObject.createWithoutData("_User", referralId));
                    }
                    // The owner is the newly signed-up current user, and public read is added on
                    // top.
                    ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    acl.setPublicReadAccess(true);

                    object.setACL(acl);
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                dismissProgress();
                                // For a cached local user, the Cliente object id goes into type
                                // and the phone into status before the record is persisted.
                                if(localUser != null){
                                    localUser.type = object.getObjectId();
                                    localUser.status = phone;
                                    databaseManager.update(localUser);
                                }
                                // The session keeps the Cliente id, the same value LoginActivity
                                // stores after a login.
                                getApp().getSession().saveClientId(object.getObjectId());
                                openMain();
                            } else {
                                dismissProgress();
                                e.printStackTrace();
                                Snackbar.make(findViewById(R.id.digitsLayout), "Ops! Não conseguimos concluir o seu cadastro. Verifique a sua conexão com a internet.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });

                } else {
                    // Sign up didn't succeed. Look at the ParseException
                    // to figure out what went wrong
                    e.printStackTrace();
                    dismissProgress();
                    // USERNAME_TAKEN gets the string resource for an existing email; every other
                    // sign-up error gets the generic connection message.
                    Snackbar.make(findViewById(R.id.digitsLayout), e.getCode() == ParseException.USERNAME_TAKEN
                            ? getString(R.string.cadastro_email_existente)
                            : "Ops! Não conseguimos criar a sua conta. Verifique a sua conexão com a internet.", Snackbar.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * CLEAR_TOP drops activities above an existing MainActivity in the task; this activity is not
     * finished here.
     */
    private void openMain(){
        Intent it = new Intent(this, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation reopens the phone validation screen with the registration extras. The
            // method returns true for any menu item.
            case android.R.id.home:
                backToPhoneValidation();
                break;
        }
        return true;
    }

    public void backToPhoneValidation(){
        Intent it = new Intent(this, ValidarTelefoneActivity.class);
        it.putExtra("email", email);
        it.putExtra("senha", password);
        it.putExtra("cidade", city);
        it.putExtra("nome", name);
        it.putExtra("indicacao", referralCode);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    /**
     * The id is written only when a code was already sent; on restore, getString then yields null
     * for a missing key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        outstate.putString("telefone", phone);
        if (verificationId != null) {
            outstate.putString("verificationId", verificationId);
        }
        super.onSaveInstanceState(outstate);
    }

    /**
     * Runs after onCreate on recreation, so these values replace whatever the intent extras gave
     * phone.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        phone = savedInstanceState.getString("telefone");
        verificationId = savedInstanceState.getString("verificationId");
    }
}
