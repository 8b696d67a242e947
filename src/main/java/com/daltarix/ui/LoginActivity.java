/*
 * Logs a user into Parse with email and password, then requires a record in Constants.CLIENT_CLASS
 * whose "user" field points to that user. Only when that record exists does it store the record id
 * in the session and open MainActivity. The screen also opens the password reminder and
 * registration screens, and reports a screen view to the app's analytics tracker on every resume.
 */
package com.daltarix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.daltarix.BaseActivity;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.utils.Constants;
import com.daltarix.utils.FormValidator;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class LoginActivity extends BaseActivity {


    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private TextView forgotPasswordLabel;
    private Button signupButton;
    private FormValidator validator;
    private ProgressDialog loadingDialog;
    /**
     * Taken from the app in onCreate and used in onResume, which always runs after onCreate.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.login);
        enableHomeUp();
        tracker = getApp().getTracker();
        emailField = (EditText) findViewById(R.id.login_name);
        passwordField = (EditText) findViewById(R.id.login_pass);
        loginButton = (Button) findViewById(R.id.btLogin);
        signupButton = (Button) findViewById(R.id.btCriarConta);
        forgotPasswordLabel = (TextView) findViewById(R.id.esqueciSenha);
        // ORs in the underline flag so the label's existing paint flags are kept.
        forgotPasswordLabel.setPaintFlags(forgotPasswordLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordLabel.setOnClickListener(forgotClickListener);
        loginButton.setOnClickListener(loginClickListener);
        signupButton.setOnClickListener(signupClickListener);

    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            validator = new FormValidator(getBaseContext());
            // Login starts only when the form validates and the app reports being online. If
            // either check fails, this listener does nothing further.
            if (validator.validateEmailForm(emailField, passwordField) && getApp().isOnline()) {
                loadingDialog = ProgressDialog.show(LoginActivity.this, "Entrando",
                        "Verificando informações..");
                ParseUser.logInInBackground(emailField.getText().toString(), passwordField.getText().toString(), new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException e) {
                        // Closed before the error check, so both success and failure hide the
                        // dialog.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (e == null) {

                            // A successful Parse login alone is not enough; the user must also own
                            // a client record, and the first match is taken.
                            ParseQuery query = ParseQuery.getQuery(Constants.CLIENT_CLASS);
                            query.whereEqualTo("user", user);
                            query.getFirstInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    // A missing record or a query error shows the not-registered
                                    // message, and the user stays on this screen.
                                    if (e == null && parseObject != null) {

                                        Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));

                                        getApp().getSession().saveClientId(parseObject.getObjectId());

                                        Intent it = new Intent(LoginActivity.this, MainActivity.class);
                                        // CLEAR_TOP together with finish keeps the login screen
                                        // out of the back stack.
                                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(it);
                                        finish();

                                    }else{
                                        Toast.makeText(getBaseContext(), "Você não está cadastrado como passageiro. Cadastre-se", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // Every login error, not only a wrong password, produces this same
                            // message.
                            Toast.makeText(getBaseContext(), "E-mail ou senha inválidos. Tenta novamente", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }


        }
    };


    private View.OnClickListener forgotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(LoginActivity.this, LembrarSenha.class);
            startActivity(it);
        }
    };

    private View.OnClickListener signupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(LoginActivity.this, CadastroActivity.class);
            startActivity(it);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Sets the screen name before sending the hit, so each resume counts as a view of this
        // screen.
        tracker.setScreenName("Image~LoginActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
