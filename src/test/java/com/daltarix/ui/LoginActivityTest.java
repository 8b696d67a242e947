/*
 * Tests LoginActivity. A user with a linked Cliente row must log in, have that Cliente id saved in
 * the session and land on MainActivity. Empty or malformed fields, a wrong password and a user
 * with no Cliente each get their own toast and no navigation. user and toast are reused by
 * LembrarSenhaTest.
 */
package com.daltarix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.daltarix.AppTest;
import com.daltarix.DaltarixApplication;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * Signs up with password pw1 and logs out at once, so screens start with no current user.
     * Returns the new objectId.
     */
    static String user(String email) throws Exception {
        ParseUser u = new ParseUser();
        u.setUsername(email);
        u.setEmail(email);
        u.setPassword("pw1");
        u.signUp();
        ParseUser.logOut();
        return u.getObjectId();
    }

    /**
     * Counts toasts before the click, so an earlier toast with the same text cannot end the wait.
     */
    static String toast(View button) {
        int n = ShadowToast.shownToastCount();
        button.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    String login(String email, String password) {
        ((EditText) a.findViewById(R.id.login_name)).setText(email);
        ((EditText) a.findViewById(R.id.login_pass)).setText(password);
        return toast(a.findViewById(R.id.btLogin));
    }

    @Test
    public void aPassengerLogsInAndTheMapOpens() throws Exception {
        String email = "login" + System.nanoTime() + "@t.com", id = user(email);
        // Links a Cliente to the user through a _User pointer. After login, its id must be the one
        // stored in the session.
        String client = rest("POST", "classes/Cliente", new JSONObject().put("user",
                new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", id))).getString("objectId");
        DaltarixApplication app = (DaltarixApplication) RuntimeEnvironment.getApplication();
        // Precondition: the app reports being online before the login is tried.
        assertTrue(app.isOnline());
        ((EditText) a.findViewById(R.id.login_name)).setText(email);
        ((EditText) a.findViewById(R.id.login_pass)).setText("pw1");
        a.findViewById(R.id.btLogin).performClick();
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(client, app.getSession().getClientId());
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void refusesBadFieldsWrongPasswordAndNonPassengers() throws Exception {
        String email = "nocli" + System.nanoTime() + "@t.com";
        user(email);
        // Checked in this order: empty email, malformed email, empty password, wrong password,
        // then valid credentials for a user with no Cliente.
        assertEquals("O campo e-mail é obrigatório", login("", "x"));
        assertEquals("Digite um e-mail válido", login("ana@", "x"));
        assertEquals("O campo senha é obrigatório", login(email, ""));
        assertEquals("E-mail ou senha inválidos. Tenta novamente", login(email, "bad"));
        assertEquals("Você não está cadastrado como passageiro. Cadastre-se", login(email, "pw1"));
        // None of these failures finish the screen or start another activity.
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
