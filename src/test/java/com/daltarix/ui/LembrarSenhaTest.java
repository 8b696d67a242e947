/*
 * Tests LembrarSenha: a known email must get the success dialog and a mail file written by the
 * local server. A malformed or unknown email must be refused without finishing the activity. The
 * activity is built in a field initializer, so each test starts with a new one.
 */
package com.daltarix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.daltarix.AppTest;
import com.daltarix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class LembrarSenhaTest extends AppTest {
    LembrarSenha a = Robolectric.buildActivity(LembrarSenha.class).setup().get();

    AlertDialog send(String email) {
        idleFor(1000);
        ((EditText) a.findViewById(R.id.editEmail)).setText(email);
        a.findViewById(R.id.buttonEnviar).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait ends only once a dialog of another
        // type has replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The mail stand-in of the server started from this checkout writes each mail there.
    static boolean mailed(String email) {
        // Matches file names that end in -email.txt. list() returns null when the folder is
        // missing, which counts as not mailed. The path is relative to the working directory.
        String[] l = new File("stubs/parse-server/mail").list((f, n) -> n.endsWith("-" + email + ".txt"));
        return l != null && l.length > 0;
    }

    @Test
    public void aKnownEmailGetsTheResetMail() throws Exception {
        String email = "reset" + System.nanoTime() + "@t.com";
        LoginActivityTest.user(email);
        AlertDialog d = send(email);
        assertEquals("E-mail enviado com sucesso", shadowOf(d).getTitle().toString());
        waitFor(() -> mailed(email));
        // Confirming the success dialog finishes the activity.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    @Test
    public void refusesMalformedAndUnknownEmails() {
        idleFor(1000);
        ((EditText) a.findViewById(R.id.editEmail)).setText("ana@x");
        // A malformed address is caught on click, before any dialog, so a toast is expected
        // instead.
        assertEquals("Digite um e-mail válido", LoginActivityTest.toast(a.findViewById(R.id.buttonEnviar)));
        AlertDialog d = send("none" + System.nanoTime() + "@t.com");
        assertEquals("Ops!", shadowOf(d).getTitle().toString());
        assertEquals("Não encontramos nenhuma conta associado a esse email", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertFalse(a.isFinishing());
    }
}
