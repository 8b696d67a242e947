/*
 * Checks form fields in a fixed order and stops at the first problem. It reports that problem as a
 * short toast built from string resources or the field's hint, and returns false. If every field
 * passes, it returns true and shows no message.
 */
package com.daltarix.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.daltarix.R;

public class FormValidator {

    private Context context;

    public FormValidator(Context context) {
        this.context = context;
    }

    /**
     * Null and empty input are rejected before the platform email pattern is matched against the
     * whole text.
     */
    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
        }
    }

    public boolean validateSignupForm(EditText pName, EditText pEmail, EditText pPassword) {
        boolean result = true;
        String message = null;
        // matches("") is true only for an empty string, so a name made only of spaces counts as
        // filled in.
        if (pName.getText().toString().matches("")) {
            message = "O campo nome " + this.context.getResources().getString(R.string.campo_obrigatorio);
        } else if (pEmail.getText().toString().matches("")) {
            message = "O campo email " + this.context.getResources().getString(R.string.campo_obrigatorio);
        } else if (!isValidEmail(pEmail.getText().toString()))
            message = context.getResources().getString(R.string.emvail_valido);
        else if (pPassword.getText().toString().matches(""))
            message = "O campo senha " + context.getResources().getString(R.string.campo_obrigatorio);
        // The else-if chain sets at most one message, so only the first failing field is reported.
        if (message != null) {
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;

    }


    public boolean validateEmailForm(EditText pEmail, EditText pPassword) {
        boolean result = true;
        String message = null;
        if (pEmail.getText().toString().matches("")) {
            // The field's lower-cased hint serves as its name in the message, so every EditText
            // passed here needs a hint.
            message = "O campo " + pEmail.getHint().toString().toLowerCase() + " " + context.getResources().getString(R.string.campo_obrigatorio);
        }
        else if (!isValidEmail(pEmail.getText().toString()))
            message = context.getResources().getString(R.string.emvail_valido);
        else if (pPassword.getText().toString().matches(""))
            message = "O campo " + pPassword.getHint().toString().toLowerCase() +" " + context.getResources().getString(R.string.campo_obrigatorio);
        if (message != null) {
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;

        }

    public boolean validateRequired (EditText pFieldToValidate) {
        boolean result = true;
        // Applies the same empty-only rule and hint-based message as validateEmailForm, to a
        // single field.
        if (pFieldToValidate.getText().toString().matches("")) {
            String message = "O campo " + pFieldToValidate.getHint().toString().toLowerCase() + " " + context.getResources().getString(R.string.campo_obrigatorio);
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;

    }



}
