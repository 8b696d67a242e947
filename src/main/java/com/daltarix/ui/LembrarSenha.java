/*
 * Sends a Parse password-reset email to the address the user types, accepting at most one tap per
 * second. Outcomes appear in AppUtils alert dialogs: the success alert is given 0 as its last
 * argument and the failures are given 1. onPositiveButtonClicked closes the screen only for 0, so
 * the user leaves only after a successful request.
 */
package com.daltarix.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daltarix.BaseActivity;
import com.daltarix.R;
import com.daltarix.utils.AppUtils;
import com.daltarix.utils.FormValidator;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class LembrarSenha extends BaseActivity implements ISimpleDialogListener{

    private EditText emailField;
    private Button sendButton;
    private FormValidator validator;
    /**
     * Timestamp of the last accepted tap, in SystemClock.elapsedRealtime milliseconds; starting at
     * 0 lets the first tap through.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.lembrar_senha);
        enableHomeUp();
        emailField = (EditText) findViewById(R.id.editEmail);
        sendButton = (Button) findViewById(R.id.buttonEnviar);
        sendButton.setOnClickListener(sendClickListener);
        validator = new FormValidator(getBaseContext());
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: an accepted tap at 5000 ms makes a tap at 5600 (600 < 1000) be ignored,
            // while one at 6100 is accepted. The time is recorded even when the email then fails
            // validation.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            if(validator.isValidEmail(emailField.getText().toString())){

                // Indeterminate and not cancelable, so the user waits for the callback, which
                // dismisses it before checking the result.
                final ProgressDialog progressDialog = ProgressDialog.show(LembrarSenha.this, "Aguarde", "Enviando solicitação", true, false);
                ParseUser.requestPasswordResetInBackground(emailField.getText().toString(), new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                        if (e == null) {
                            Answers.getInstance().logCustom(new CustomEvent("Remember Password").putCustomAttribute("Success", "True"));
                            AppUtils.showAlertDialog(getBaseContext(), getSupportFragmentManager(), "E-mail enviado com sucesso", "Verifique a caixa de entrada do seu e-mail para redefinir sua senha.", 0);
                        } else {
                            // Only EMAIL_NOT_FOUND logs a failed "Remember Password" event; other
                            // errors show an alert without an analytics event.
                            if (e.getCode() == ParseException.EMAIL_NOT_FOUND){
                                Answers.getInstance().logCustom(new CustomEvent("Remember Password").putCustomAttribute("Success", "False"));
                                AppUtils.showAlertDialog(getBaseContext(), getSupportFragmentManager(), "Ops!", "Não encontramos nenhuma conta associado a esse email", 1);
                            }else{
                                AppUtils.showAlertDialog(getBaseContext(), getSupportFragmentManager(), "Ops!", "Não conseguimos enviar o e-mail para redefinir a senha. Tente novamente", 1);
                            }
                        }
                    }
                });
            }else{
                Toast.makeText(getBaseContext(), "Digite um e-mail válido", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onNegativeButtonClicked(int i) {

    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    /**
     * Matches the value passed with the success alert, so only that dialog's positive button
     * returns to the previous screen.
     */
    @Override
    public void onPositiveButtonClicked(int i) {
        if(i == 0){
            onBackPressed();
        }

    }
}
