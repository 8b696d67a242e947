/*
 * Drives ConfirmarActivity and the screens it opens (PagamentoActivity, OpcionaisCorrida,
 * MapDestiny) against the Parse REST API. launch creates a Cliente, stores its id in the app's
 * SessionManager, builds the activity from an intent carrying an address and origin, and types a
 * number. request confirms through two clicks, waits for the search state, then reads back the
 * Corrida whose id the session recorded. Tests then change that Corrida on the server, or let idle
 * time pass, and check how the screen reacts. Results from the sub-screens are delivered with
 * receiveResult using the exact intent each one was opened with. The static helpers are reused by
 * AvaliarActivityTest.
 */
package com.daltarix.ui;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.view.*;
import android.widget.*;

import com.daltarix.*;
import com.daltarix.utils.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class ConfirmarActivityTest extends AppTest {
    /**
     * Set by launch or directly by a test; close destroys it after each test.
     */
    ActivityController<ConfirmarActivity> ctl;
    /**
     * objectId of the Cliente that launch created.
     */
    String client;

    /**
     * Builds the Parse pointer JSON used in REST bodies and where clauses.
     */
    static JSONObject ptr(String cls, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    static String id(JSONObject o) throws Exception {
        return o.getString("objectId");
    }

    /**
     * Wraps the checked exception so the call can be made inside waitFor lambdas.
     */
    static JSONObject get(String path) {
        try {
            return rest("GET", "classes/" + path, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static SessionManager session() {
        return ((DaltarixApplication) RuntimeEnvironment.getApplication()).getSession();
    }

    /**
     * The origin is fixed at (-8.0, -35.0) in PE. Only the city varies, so a city-keyed row such
     * as a Cidade fare can be targeted by one test.
     */
    static Intent intent(String city) {
        return new Intent(RuntimeEnvironment.getApplication(), ConfirmarActivity.class)
                .putExtra("rua", "Rua A").putExtra("bairro", "Centro").putExtra("cidade", city)
                .putExtra("estado", "PE").putExtra("latitude", -8.0).putExtra("longitude", -35.0);
    }

    /**
     * A new Cliente is made and stored before each build. Without a stored client the activity
     * shows only the logout dialog, as withoutAStoredClientOnlyLogoutRemains checks.
     */
    ConfirmarActivity launch(String city) throws Exception {
        client = id(rest("POST", "classes/Cliente", new JSONObject().put("nome", "C" + System.nanoTime())));
        session().saveClientId(client);
        ctl = Robolectric.buildActivity(ConfirmarActivity.class, intent(city)).setup();
        idleFor(30000); // the 30 s guard counts from boot
        // Leaves a number typed, so request succeeds unless a test clears it.
        type(ctl.get(), R.id.numero, "12");
        return ctl.get();
    }

    /**
     * Clicks continue, then the positive button of the confirmation dialog that appears. The idle
     * calls let each click's posted work run.
     */
    static void confirm(Activity a) {
        a.findViewById(R.id.btContinuar).performClick();
        idleFor(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    /**
     * Waits until the session holds a request id different from the previous one and the private
     * searching flag is true. Only then is the Corrida read back. The field name must match
     * ConfirmarActivity.
     */
    static JSONObject request(Activity a) {
        String old = session().getRequestId();
        confirm(a);
        waitFor(() -> !session().getRequestId().equals(old) && ReflectionHelpers.<Boolean>getField(a, "searching"));
        return get("Corrida/" + session().getRequestId());
    }

    /**
     * Returns the objectId inside a pointer field of a REST result.
     */
    static String ref(JSONObject o, String key) throws Exception {
        return o.getJSONObject(key).getString("objectId");
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks v and asserts that the next started activity is screen. The returned intent is later
     * handed to receiveResult so the result matches that request.
     */
    static Intent open(Activity a, View v, Class<?> screen) {
        v.performClick();
        Intent go = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), go.getComponent().getClassName());
        return go;
    }

    /**
     * The options entry is found as the first child of btFavorite's parent, so a change in that
     * layout order breaks this lookup.
     */
    static View options(Activity a) {
        return ((ViewGroup) a.findViewById(R.id.btFavorite).getParent()).getChildAt(0);
    }

    @After
    public void close() {
        if (ctl != null) ctl.destroy();
    }

    @Test
    public void savesTheRequestAndOpensTrackingWhenAccepted() throws Exception {
        ConfirmarActivity a = launch("Recife");
        // Clearing the number triggers the required-field toast; after that, a reference alone is
        // enough.
        type(a, R.id.numero, "");
        a.findViewById(R.id.btContinuar).performClick();
        assertEquals("É necessário informar um número ou um ponto de referência", ShadowToast.getTextOfLatestToast());
        type(a, R.id.referencia, "Posto");
        type(a, R.id.noteAdd, "Portão azul");
        JSONObject r = request(a);
        assertEquals(client, ref(r, "cliente"));
        JSONObject o = r.getJSONObject("origem");
        assertEquals(-8.0, o.getDouble("latitude"), 0);
        assertEquals(-35.0, o.getDouble("longitude"), 0);
        assertEquals("Rua A - Centro - Recife", r.getString("endereco"));
        // With the number empty, the request stores S/N. The address joins street, neighborhood
        // and city with " - ".
        assertEquals("S/N", r.getString("numero"));
        assertEquals("Posto", r.getString("referencia"));
        assertEquals("Portão azul", r.getString("observacao"));
        assertFalse(r.getBoolean("touca"));
        assertTrue(r.has("data") && session().isAwaitingConfirmation());
        // With no payment result received, the new Corrida carries the requested status and the
        // cash payment id.
        assertEquals(RideStatus.requestedId, ref(r, "status"));
        assertEquals(PaymentFormat.cashId, ref(r, "formaPagamento"));
        // The search dialog is recognized by the btCancel view it contains.
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(search.isShowing() && search.findViewById(R.id.btCancel) != null);

        // Accepting on the server, with a Taxista pointer whose row is never created here plus the
        // accepted status, must by itself open TrafficCorrida for this Corrida. It must also
        // finish the activity, close the search dialog and clear the awaiting flag.
        rest("PUT", "classes/Corrida/" + id(r), new JSONObject()
                .put("taxista", ptr("Taxista", "T" + System.nanoTime() % 100000000))
                .put("status", ptr("StatusCorrida", RideStatus.acceptedId)));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TrafficCorrida.class.getName(), next.getComponent().getClassName());
        assertEquals(id(r), next.getStringExtra("idCorrida"));
        assertTrue(a.isFinishing() && !search.isShowing());
        assertFalse(session().isAwaitingConfirmation());
    }

    @Test
    public void cancelEndsTheSearchAndANewRequestWaits30Seconds() throws Exception {
        ConfirmarActivity a = launch("Paulista");
        JSONObject r = request(a);
        // The number 12 typed by launch is kept when no field is cleared.
        assertEquals("12", r.getString("numero"));
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling from the dialog must show the toast, clear the awaiting flag and set the
        // Corrida's status to passengerCancelled on the server.
        search.findViewById(R.id.btCancel).performClick();
        waitFor(() -> "Corrida cancelada".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(search.isShowing() || session().isAwaitingConfirmation());
        assertEquals(RideStatus.passengerCancelledId, ref(get("Corrida/" + id(r)), "status"));

        // Confirming again right after the cancel is refused with the 30-second toast, and the old
        // request id stays in the session.
        confirm(a);
        assertEquals("Aguarde 30 segundos para solicitar uma nova corrida", ShadowToast.getTextOfLatestToast());
        assertEquals(id(r), session().getRequestId());
        // After 30 s of idle time, the next request produces a different Corrida id.
        idleFor(30000);
        assertNotEquals(id(r), id(request(a)));
    }

    @Test
    public void searchSurvivesPauseAndRecreationThenTimesOut() throws Exception {
        ConfirmarActivity a = launch("Olinda");
        // Card payment and the helmet option arrive as activity results before the request, so the
        // rebuilt activity can be checked for keeping both.
        shadowOf(a).receiveResult(open(a, a.findViewById(R.id.methodPayment), PagamentoActivity.class),
                RESULT_OK, new Intent().putExtra(Constants.KEY_PAYMENT_METHOD, PaymentFormat.cardId));
        shadowOf(a).receiveResult(open(a, options(a), OpcionaisCorrida.class),
                RESULT_OK, new Intent().putExtra(Constants.KEY_RACE_OPTIONS, true));
        String req = id(request(a));
        ShadowNotificationManager nm = shadowOf((NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE));
        // Pausing during a search posts a notification under the ic_notification id, and resuming
        // removes it.
        ctl.pause();
        assertNotNull(nm.getNotification(R.drawable.ic_notification));
        ctl.resume();
        assertNull(nm.getNotification(R.drawable.ic_notification));

        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // recreate() builds a new instance. It must show a new search dialog, drop the old one,
        // and keep the payment text and the helmet option.
        ctl.recreate();
        ConfirmarActivity b = ctl.get();
        AlertDialog resumed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(b != a && resumed != search && resumed.isShowing() && !search.isShowing());
        assertEquals("Cartão", text(b, R.id.methodPayment));
        assertTrue(open(b, options(b), OpcionaisCorrida.class).getBooleanExtra(Constants.KEY_RACE_OPTIONS, false));

        // Idles 241 s so that the search runs out. The activity must then clear the awaiting flag,
        // show the no-driver dialog and set the Corrida to unfinished.
        idleFor(241000);
        waitFor(() -> !session().isAwaitingConfirmation());
        assertEquals("Nenhum mototaxista encontrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(resumed.isShowing());
        assertEquals(RideStatus.unfinishedId, ref(get("Corrida/" + req), "status"));
    }

    @Test
    public void withoutAStoredClientOnlyLogoutRemains() {
        // launch is not called, so this test stores no client. The dialog must be non-cancelable,
        // and its neutral button must start LoginActivity.
        ctl = Robolectric.buildActivity(ConfirmarActivity.class, intent("Recife")).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ops!", shadowOf(d).getTitle());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The login start is looked for on the application shadow rather than the activity's.
        waitFor(() -> app.peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void destinationGivesTheFareEstimate() throws Exception {
        // GeocoderShadow answers the destination lookup with the street Rua Destino.
        GeocoderShadow.address = new Address(Locale.getDefault());
        GeocoderShadow.address.setThoroughfare("Rua Destino");
        String city = "Cidade" + System.nanoTime();
        // A Cidade row keyed by the unique city, with a base fare of 5 and 1 per km.
        rest("POST", "classes/Cidade", new JSONObject().put("nome", city).put("tarifaBase", 5).put("tarifaKm", 1));
        ConfirmarActivity a = launch(city);
        Intent go = open(a, a.findViewById(R.id.editDestiny), MapDestiny.class);
        // MapDestiny is built from the intent ConfirmarActivity sent. It must return the origin
        // (-8, -35) and the geocoded street.
        MapDestiny m = Robolectric.buildActivity(MapDestiny.class, go).setup().get();
        waitFor(() -> m.findViewById(R.id.btContinuar).isEnabled());
        assertEquals("Rua Destino", text(m, R.id.textAdress));
        m.findViewById(R.id.btContinuar).performClick();
        Intent back = shadowOf(m).getResultIntent();
        assertEquals(RESULT_OK, shadowOf(m).getResultCode());
        assertEquals(-8.0, back.getDoubleExtra("latitude", 0), 0);
        assertEquals(-35.0, back.getDoubleExtra("longitude", 0), 0);
        assertEquals("Rua Destino", back.getStringExtra("address"));

        // 0.1 degree north of the origin: 11.12 km
        shadowOf(a).receiveResult(go, RESULT_OK, back.putExtra("latitude", -7.9));
        // The expected price is base 5 plus 1 per km over 11.12 km, so 5 + 11.12 = 16.12, written
        // with a decimal comma.
        waitFor(() -> text(a, R.id.priceRace).equals("Preço Estimado \nR$ 16,12"));
        assertEquals("Rua Destino", text(a, R.id.editDestiny));
        JSONObject r = request(a);
        assertEquals("R$ 16,12", r.getString("precoEstimado"));
        // destino holds an array whose first inner array starts with the latitude -7.9.
        assertEquals(-7.9, r.getJSONArray("destino").getJSONArray(0).getDouble(0), 0);
    }

    @Test
    public void paymentMethodAndPromotionsGoWithTheRequest() throws Exception {
        ConfirmarActivity a = launch("Igarassu");
        // A unique active code with usos 0. The inactive code with the X prefix must be rejected
        // as invalid.
        String code = "P" + System.nanoTime();
        String promo = id(rest("POST", "classes/Promocao", new JSONObject().put("codigo", code).put("usos", 0).put("ativo", true)));
        rest("POST", "classes/Promocao", new JSONObject().put("codigo", "X" + code).put("ativo", false));
        Intent go = open(a, a.findViewById(R.id.methodPayment), PagamentoActivity.class);
        assertEquals(client, go.getStringExtra(Constants.EXTRA_CLIENT_ID));
        PagamentoActivity p = Robolectric.buildActivity(PagamentoActivity.class, go).setup().get();
        RadioGroup g = p.findViewById(R.id.radioPayment);
        // Radio ids are compared as plain numbers. Id 1 is checked on first open, and the second
        // opening below expects id 2.
        assertEquals(1, g.getCheckedRadioButtonId());
        type(p, R.id.editPromoCode, "X" + code);
        p.findViewById(R.id.btApplyPromo).performClick();
        waitFor(() -> "Código promocional inválido".equals(ShadowToast.getTextOfLatestToast()));
        type(p, R.id.editPromoCode, code);
        p.findViewById(R.id.btApplyPromo).performClick();
        waitFor(() -> "Código promocional aplicado".equals(ShadowToast.getTextOfLatestToast()));
        // Clicking the second radio child chooses card payment, as the cardId in the result shows.
        g.getChildAt(1).performClick();
        p.findViewById(R.id.btContinuar).performClick();
        Intent back = shadowOf(p).getResultIntent();
        assertEquals(PaymentFormat.cardId, back.getStringExtra(Constants.KEY_PAYMENT_METHOD));
        assertTrue(back.getBooleanExtra(Constants.KEY_USES_PROMO, false));
        assertEquals(promo, back.getStringExtra(Constants.KEY_PROMO_ID));
        // No promotion belongs to this Cliente yet, so the app-promotion extra is absent.
        assertFalse(back.hasExtra(Constants.EXTRA_APP_PROMO_ID));
        shadowOf(a).receiveResult(go, RESULT_OK, back);
        assertEquals("Cartão & Código promocional", text(a, R.id.methodPayment));
        JSONObject r = request(a);
        assertEquals(promo, ref(r, "promocao"));
        assertEquals(PaymentFormat.cardId, ref(r, "formaPagamento"));
        // Requesting with the code must raise its usos on the server from 0 to 1.
        waitFor(() -> get("Promocao/" + promo).optInt("usos") == 1);

        // A promotion pointing at this Cliente. Reopening PagamentoActivity must find it and
        // return it together with the code already applied.
        String own = id(rest("POST", "classes/Promocao", new JSONObject().put("cliente", ptr("Cliente", client)).put("ativo", true)));
        go = open(a, a.findViewById(R.id.methodPayment), PagamentoActivity.class);
        PagamentoActivity q = Robolectric.buildActivity(PagamentoActivity.class, go).setup().get();
        assertEquals(2, ((RadioGroup) q.findViewById(R.id.radioPayment)).getCheckedRadioButtonId());
        // Waits for the private appPromoId field to be filled before continuing. The name must
        // match PagamentoActivity.
        waitFor(() -> ReflectionHelpers.getField(q, "appPromoId") != null);
        q.findViewById(R.id.btContinuar).performClick();
        back = shadowOf(q).getResultIntent();
        assertEquals(own, back.getStringExtra(Constants.EXTRA_APP_PROMO_ID));
        assertEquals(promo, back.getStringExtra(Constants.KEY_PROMO_ID));
        shadowOf(a).receiveResult(go, RESULT_OK, back);
        assertEquals("Cartão & Promoção do app", text(a, R.id.methodPayment));
    }

    @Test
    public void helmetCapOptionGoesBackAndIsSaved() throws Exception {
        ConfirmarActivity a = launch("Abreu");
        Intent go = open(a, options(a), OpcionaisCorrida.class);
        OpcionaisCorrida o = Robolectric.buildActivity(OpcionaisCorrida.class, go).setup().get();
        // The box starts unchecked. Checking it and continuing finishes the screen with
        // KEY_RACE_OPTIONS set to true.
        CheckBox cb = o.findViewById(R.id.checkBoxTouca);
        assertFalse(cb.isChecked());
        cb.performClick();
        o.findViewById(R.id.btContinue).performClick();
        assertTrue(o.isFinishing() && shadowOf(o).getResultIntent().getBooleanExtra(Constants.KEY_RACE_OPTIONS, false));
        shadowOf(a).receiveResult(go, RESULT_OK, shadowOf(o).getResultIntent());

        // The reopened screen is given the saved choice, so the box starts checked.
        go = open(a, options(a), OpcionaisCorrida.class);
        OpcionaisCorrida u = Robolectric.buildActivity(OpcionaisCorrida.class, go).setup().get();
        cb = u.findViewById(R.id.checkBoxTouca);
        assertTrue(cb.isChecked());
        cb.performClick();
        // Leaving through home after unchecking sets a false result. That result is never passed
        // to a, so the request below still saves touca as true.
        shadowOf(u).clickMenuItem(android.R.id.home);
        assertTrue(u.isFinishing() && !shadowOf(u).getResultIntent().getBooleanExtra(Constants.KEY_RACE_OPTIONS, true));
        assertTrue(request(a).getBoolean("touca"));
    }
}
