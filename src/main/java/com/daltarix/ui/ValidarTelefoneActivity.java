/*
 * Takes a phone number during sign-up and checks that no client already uses it before moving on.
 * The sign-up fields from the previous screen arrive as intent extras and are forwarded unchanged
 * to DigitsActivity, together with the phone. On tap, the input is unmasked and the Parse
 * "Cliente" class is queried for that phone while a progress dialog shows. No match saves the
 * phone on the cached local user and continues; a match or an error shows a toast and stays on
 * this screen.
 */
package com.daltarix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.daltarix.BaseActivity;
import com.daltarix.R;
import com.daltarix.cache.LocalStore;
import com.daltarix.cache.LocalUser;
import com.daltarix.utils.Constants;
import com.daltarix.utils.PhoneUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class ValidarTelefoneActivity extends BaseActivity {
    /**
     * Filled from the incoming extras; any of them may be null if absent, and they are passed on
     * as they are.
     */
    private String email, name, city, password, referral;
    private LocalStore localStore;
    private EditText phoneInput;
    private TextWatcher phoneMask;
    private Button continueButton;
    private ProgressDialog progressDialog;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.validar_telefone_activity);
        enableHomeUp();
        localStore = LocalStore.getInstance(getBaseContext());

        try {
            email = getIntent().getStringExtra("email");
            name = getIntent().getStringExtra("nome");
            city = getIntent().getStringExtra("cidade");
            password = getIntent().getStringExtra("senha");
            referral = getIntent().getStringExtra("indicacao");
        } catch (java.lang.Exception e) {

        }
        phoneInput = (EditText) findViewById(R.id.cadastro_telefone);
        // The mask shapes what the user types; the query later uses the value from
        // PhoneUtils.unmask, not the masked text.
        phoneMask = PhoneUtils.insertMask("(##)####-#####",phoneInput);
        phoneInput.addTextChangedListener(phoneMask);
        continueButton = (Button) findViewById(R.id.btContinuar);
        continueButton.setOnClickListener(continueClickListener);
    }




    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            phone = PhoneUtils.unmask(phoneInput.getText().toString());

            // Only an empty unmasked value is rejected here; any non-empty value, of any length,
            // goes to the query.
            if (!phone.matches("")) {
                progressDialog = ProgressDialog.show(ValidarTelefoneActivity.this, "Verificando dados", "Aguarde..");

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Cliente");
                query.whereEqualTo("telefone", phone);
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> clients, ParseException e) {
                        if (e == null) {
                            // No client with this phone means the number is free to use.
                            if (clients.size() == 0) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // The phone is stored on the cached local user only if one exists
                                // under LOCAL_USER_KEY; otherwise it travels only in the extras.
                                LocalUser u = localStore.getById(LocalUser.class, Constants.LOCAL_USER_KEY);
                                if (u != null) {
                                    u.phone = phone;
                                    localStore.update(u);
                                }
                                Intent i = new Intent(ValidarTelefoneActivity.this, DigitsActivity.class);
                                i.putExtra("email", email);
                                i.putExtra("senha",password);
                                i.putExtra("cidade",city);
                                i.putExtra("nome",name);
                                i.putExtra("telefone",phone);
                                i.putExtra("indicacao",referral);
                                // This activity is not finished, so Back from DigitsActivity
                                // returns here with the fields still filled.
                                startActivity(i);
                            } else {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.cadastro_telefone_existente), Toast.LENGTH_SHORT).show();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Logs the phone stored on the first matching client.
                                Log.d("user", "Telefone já cadastrado " + clients.get(0).get("telefone"));
                            }
                        } else {
                            // On a query error the dialog is dismissed and the user is told.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.d("Cliente", "Error: " + e.getMessage());
                            Toast.makeText(getBaseContext(), "Não foi possível verificar o telefone. Verifique sua conexão com a internet.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                Toast.makeText(getBaseContext(), "Digite um telefone válido", Toast.LENGTH_SHORT).show();
            }

        }
    };
}
