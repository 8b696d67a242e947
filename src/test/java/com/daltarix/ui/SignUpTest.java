/*
 * Tests the sign-up flow across three screens. CadastroActivity takes name, email, password,
 * state, city and referral. ValidarTelefoneActivity masks and checks the phone. DigitsActivity
 * sends an SMS code and creates the account. Each test makes its own backend data through rest: a
 * state named from nanoTime, random phones and timestamped emails, so runs do not find each
 * other's records. At each step the test checks the intent extras passed to the next screen and
 * the LocalUser kept in LocalStore. SMS codes are read back from the "SMS" log tag.
 */
package com.daltarix.ui;

import static com.daltarix.ui.LoginActivityTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarix.AppTest;
import com.daltarix.DaltarixApplication;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.cache.LocalStore;
import com.daltarix.cache.LocalUser;
import com.daltarix.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class SignUpTest extends AppTest {
    /**
     * state is unique per test instance. stateId is filled lazily by city(). cityB keeps the id of
     * city "B" for comparing with extras and LocalUser.
     */
    String state = "UF" + System.nanoTime(), stateId, cityB;
    LocalStore store = LocalStore.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Builds a pointer in the JSON shape the Parse REST API expects.
     */
    static JSONObject ptr(String cls, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    /**
     * The first call creates the state and every later call reuses stateId, so all cities of one
     * test belong to the same state. Returns the new city's objectId.
     */
    String city(String name) throws Exception {
        if (stateId == null) stateId = rest("POST", "classes/Estado", new JSONObject().put("nome", state)).getString("objectId");
        return rest("POST", "classes/Cidade", new JSONObject().put("nome", name).put("estado", ptr("Estado", stateId))).getString("objectId");
    }

    static String phone() {
        // nextLong's bound is exclusive, so the result lies between 10000000000 and 99999999998
        // and always has exactly 11 digits with a non-zero first digit.
        return "" + ThreadLocalRandom.current().nextLong(10000000000L, 99999999999L);
    }

    static void set(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /**
     * Starts at 1 because position 0 is the prompt row, whose item is null. The item must be in
     * the adapter, or the search runs past the end.
     */
    static void pick(Spinner s, String item) {
        int i = 1;
        while (!item.equals(s.getAdapter().getItem(i))) i++;
        s.setSelection(i);
    }

    /**
     * Depth-first search for the first TextView whose full text matches; null if none does.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Creates cities "A" and "B" in the fresh state before opening the screen, then waits for the
     * states to load. A null item at 0 confirms the prompt row.
     */
    CadastroActivity cadastro() throws Exception {
        city("A");
        cityB = city("B");
        CadastroActivity a = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        Spinner s = a.findViewById(R.id.selectEstado);
        waitFor(() -> s.getAdapter() != null);
        assertNull(s.getAdapter().getItem(0));
        return a;
    }

    Spinner pickState(CadastroActivity a) {
        pick(a.findViewById(R.id.selectEstado), state);
        Spinner c = a.findViewById(R.id.selectCidade);
        // A count of 2 matches the two cities created in cadastro, which shows the city list was
        // reloaded for the chosen state.
        waitFor(() -> c.getAdapter() != null && c.getAdapter().getCount() == 2);
        return c;
    }

    @Test
    public void signUpLoadsStatesAndCitiesThenAsksThePhone() throws Exception {
        CadastroActivity a = cadastro();
        pick(pickState(a), "B");
        String email = "new" + System.nanoTime() + "@t.com";
        set(a.getWindow().getDecorView(), R.id.cadastro_name, "Ana");
        set(a.getWindow().getDecorView(), R.id.cadastro_email, email);
        set(a.getWindow().getDecorView(), R.id.cadastro_senha, "pw1");
        a.findViewById(R.id.buttonEnviar).performClick();
        // Sending starts an async check, so the test waits for the next activity instead of
        // asserting right away.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ValidarTelefoneActivity.class.getName(), i.getComponent().getClassName());
        // The progress dialog shown during the check must be closed once the next screen starts.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The city extra carries the city's objectId, not its name. An untouched referral field is
        // passed as "".
        assertEquals(List.of(email, "pw1", cityB, "Ana", ""), List.of(i.getStringExtra("email"),
                i.getStringExtra("senha"), i.getStringExtra("cidade"), i.getStringExtra("nome"), i.getStringExtra("indicacao")));
        // The form data must also be saved to LocalStore under the fixed local-user key.
        LocalUser u = store.getById(LocalUser.class, Constants.LOCAL_USER_KEY);
        assertEquals(List.of("Ana", email, "pw1", cityB), List.of(u.name, u.email, u.password, u.city));
    }

    @Test
    public void signUpRefusesBadFieldsBadReferralsAndTakenEmails() throws Exception {
        CadastroActivity a = cadastro();
        View v = a.getWindow().getDecorView(), send = a.findViewById(R.id.buttonEnviar);
        // Each click stops at the first failing check, in this order: empty name, malformed email,
        // missing state, then referral.
        assertEquals("O campo nome é obrigatório", toast(send));
        set(v, R.id.cadastro_name, "Ana");
        set(v, R.id.cadastro_email, "ana@");
        assertEquals("Digite um e-mail válido", toast(send));
        // Registers a user with this email; the returned value then works as a referral code, and
        // the email becomes already taken.
        String email = "ref" + System.nanoTime() + "@t.com", referrer = LoginActivityTest.user(email);
        set(v, R.id.cadastro_email, email);
        set(v, R.id.cadastro_senha, "pw1");
        assertEquals("Necessário selecionar um estado", toast(send));
        pickState(a);
        EditText ref = a.findViewById(R.id.editIndicacao);
        ref.setText("nobody");
        // An unknown referral is shown as an error on the field, not as a toast, and only after
        // the async lookup.
        send.performClick();
        waitFor(() -> ref.getError() != null);
        assertEquals("Código de indicação inválido", ref.getError().toString());
        ref.setText(referrer);
        // The first click with a valid referral only confirms the code. The next click goes on to
        // the email check, which fails because the referrer owns this email.
        assertEquals("Código de indicação confirmado. Toque em Cadastrar para continuar.", toast(send));
        assertEquals("Este e-mail já está cadastrado", toast(send));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void phoneIsMaskedCheckedAndPassedOn() throws Exception {
        // A LocalUser must exist beforehand, because the screen writes the entered phone into it
        // (checked at the end).
        store.save(new LocalUser(Constants.LOCAL_USER_KEY, "Ana", "e@t.com", "pw1", "0", "c1", "r1"));
        String p = phone();
        Intent i = new Intent().putExtra("email", "e@t.com").putExtra("senha", "pw1").putExtra("cidade", "c1").putExtra("nome", "Ana").putExtra("indicacao", "r1");
        ValidarTelefoneActivity a = Robolectric.buildActivity(ValidarTelefoneActivity.class, i).setup().get();
        EditText field = a.findViewById(R.id.cadastro_telefone);
        field.setText(p);
        // The mask splits 11 digits as (2)4-5; for example 84998877665 shows as (84)9988-77665.
        assertEquals("(" + p.substring(0, 2) + ")" + p.substring(2, 6) + "-" + p.substring(6), field.getText().toString());
        a.findViewById(R.id.btContinuar).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(DigitsActivity.class.getName(), d.getComponent().getClassName());
        // The extras are forwarded unchanged, plus the phone with the mask removed.
        assertEquals(List.of(p, "e@t.com", "pw1", "c1", "Ana", "r1"), List.of(d.getStringExtra("telefone"), d.getStringExtra("email"),
                d.getStringExtra("senha"), d.getStringExtra("cidade"), d.getStringExtra("nome"), d.getStringExtra("indicacao")));
        assertEquals(p, store.getById(LocalUser.class, Constants.LOCAL_USER_KEY).phone);
    }

    @Test
    public void phoneEmptyOrTakenIsRefused() throws Exception {
        String p = phone();
        // A client already holding this phone makes it taken.
        rest("POST", "classes/Cliente", new JSONObject().put("telefone", p));
        ValidarTelefoneActivity a = Robolectric.buildActivity(ValidarTelefoneActivity.class).setup().get();
        // Opened without extras; an empty field is refused before any lookup.
        assertEquals("Digite um telefone válido", toast(a.findViewById(R.id.btContinuar)));
        set(a.getWindow().getDecorView(), R.id.cadastro_telefone, p);
        assertEquals("Este telefone já está cadastrado", toast(a.findViewById(R.id.btContinuar)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static String code() {
        // The newest "SMS" log entry ends with the 6-digit code, so the last six characters are
        // the code that was sent.
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("SMS");
        String m = l.get(l.size() - 1).msg;
        return m.substring(m.length() - 6);
    }

    void snack(DigitsActivity a, String text) {
        // Each poll idles 100 ms so the snackbar can appear, then searches the layout for the
        // exact text.
        waitFor(() -> {
            idleFor(100);
            return find(a.findViewById(R.id.digitsLayout), text) != null;
        });
    }

    /**
     * Opens the code screen and waits for the "sending" message. The first SMS must have gone to
     * the +55 form of the phone.
     */
    DigitsActivity digits(String email, String cityId, String p) {
        Intent i = new Intent().putExtra("telefone", p).putExtra("email", email).putExtra("nome", "Bia")
                .putExtra("cidade", cityId).putExtra("senha", "pw1").putExtra("indicacao", "");
        DigitsActivity a = Robolectric.buildActivity(DigitsActivity.class, i).setup().get();
        snack(a, "Aguarde,  você receberá o código em alguns segundos...");
        assertTrue(ShadowLog.getLogsForTag("SMS").get(0).msg.contains("+55" + p));
        return a;
    }

    void confirm(DigitsActivity a, String code) {
        set(a.getWindow().getDecorView(), R.id.code_confirm, code);
        // The button is found by its label because the test has no id for it.
        find(a.getWindow().getDecorView(), "Confirmar").performClick();
    }

    void created(DigitsActivity a, String p, String name, String city, String email) throws Exception {
        DaltarixApplication app = (DaltarixApplication) RuntimeEnvironment.getApplication();
        // After a correct code the app starts MainActivity, and the session holds the new client's
        // id.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // include=user returns the linked user inline, so its block flag and username can be read.
        JSONObject c = rest("GET", "classes/Cliente/" + app.getSession().getClientId() + "?include=user", null);
        assertEquals(p, c.getString("telefone"));
        assertFalse(c.getJSONObject("user").getBoolean("block"));
        assertEquals(List.of(name, city, email), List.of(c.getString("nome"), c.getJSONObject("cidade").getString("objectId"), c.getJSONObject("user").getString("username")));
    }

    @Test
    public void theSmsCodeCreatesTheAccount() throws Exception {
        String email = "sms" + System.nanoTime() + "@t.com", p = phone(), cid = city("C");
        store.save(new LocalUser(Constants.LOCAL_USER_KEY, "Ana", email, "pw1", "0", cid, ""));
        DigitsActivity a = digits("other@t.com", "x", p);
        confirm(a, code());
        created(a, p, "Ana", cid, email);
    }

    @Test
    public void smsCodeMissingOrWrongIsRefusedAndCanBeResent() throws Exception {
        String email = "sms" + System.nanoTime() + "@t.com", p = phone(), cid = city("C");
        DigitsActivity a = digits(email, cid, p);
        String first = code();
        // An empty code is refused with a prompt to enter it.
        confirm(a, "");
        snack(a, "Por favor, insira o código...");
        // Changes only the first digit so the code is always wrong: "123456" becomes "023456", and
        // "012345" becomes "112345".
        confirm(a, (first.charAt(0) == '0' ? "1" : "0") + first.substring(1));
        snack(a, "Código inválido. Verifique o código recebido por SMS.");
        find(a.getWindow().getDecorView(), "Reenviar código").performClick();
        snack(a, "Aguarde, estamos enviando um novo código...");
        // Resending logs a second SMS, and code() then reads the new code rather than the first.
        assertEquals(2, ShadowLog.getLogsForTag("SMS").size());
        confirm(a, code());
        // The account here carries the intent's values ("Bia", this email and city).
        created(a, p, "Bia", cid, email);
    }
}
