/*
 * Tests AvaliarActivity against the Parse REST API. Each test creates a fresh Corrida, opens the
 * screen with its id in the idCorrida extra, sets ratings and an optional comment, and sends. It
 * then reads back the Avaliacao rows that point at that Corrida. The dialog's positive button must
 * lead to the app's store page and then MainActivity; the negative button leads only to
 * MainActivity. The pointer and id helpers come from ConfirmarActivityTest through the static
 * import.
 */
package com.daltarix.ui;

import static com.daltarix.ui.ConfirmarActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RatingBar;

import com.daltarix.*;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AvaliarActivityTest extends AppTest {
    /**
     * The endereco value only makes the row unique; callers use just the returned objectId.
     */
    static String race() throws Exception {
        return id(rest("POST", "classes/Corrida", new JSONObject().put("endereco", "Rua " + System.nanoTime())));
    }

    /**
     * Queries Avaliacao with a where clause that matches the pointer to the given Corrida. The
     * JSON clause is URL-encoded because it travels in the query string.
     */
    static JSONArray reviews(String race) throws Exception {
        return rest("GET", "classes/Avaliacao?where=" + java.net.URLEncoder.encode(
                new JSONObject().put("corrida", ptr("Corrida", race)).toString(), "UTF-8"), null).getJSONArray("results");
    }

    static AvaliarActivity open(String race) {
        return Robolectric.buildActivity(AvaliarActivity.class, new Intent().putExtra("idCorrida", race)).setup().get();
    }

    static void rate(AvaliarActivity a, int bar, int stars) {
        ((RatingBar) a.findViewById(bar)).setRating(stars);
    }

    // Sends and waits for the store dialog.
    static AlertDialog send(AvaliarActivity a) {
        // Remembers the previous latest dialog, so a dialog left over from an earlier send in the
        // same test cannot satisfy the wait.
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btEnviar).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old
                && "Obrigado pela avaliação!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent next(AvaliarActivity a) {
        // Runs pending looper work so that activities started from click handlers are recorded
        // first. Each call consumes one started intent.
        idleFor(0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void savesTheReviewAndOpensTheStore() throws Exception {
        String race = race();
        AvaliarActivity a = open(race);
        rate(a, R.id.ratingCorrida, 5);
        rate(a, R.id.ratingMoto, 4);
        rate(a, R.id.ratingHelmet, 3);
        type(a, R.id.opiniao, "Ótima");
        // Once the dialog is up and its positive button is clicked, exactly one review must exist,
        // holding the three star values and the comment.
        send(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONArray r = reviews(race);
        assertEquals(1, r.length());
        JSONObject o = r.getJSONObject(0);
        assertEquals("Ótima", o.getString("comentario"));
        assertEquals(5, o.getInt("notaCorrida"));
        assertEquals(4, o.getInt("notaMoto"));
        assertEquals(3, o.getInt("notaCapacete"));
        // Two activities start in order: the market VIEW intent for the package, then
        // MainActivity.
        Intent market = next(a);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.daltarix", market.getDataString());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void updatesAnExistingReviewAndSavesNothingEmpty() throws Exception {
        String race = race();
        // A review already exists for this Corrida, with a rating of 1 and a comment.
        String review = id(rest("POST", "classes/Avaliacao", new JSONObject()
                .put("corrida", ptr("Corrida", race)).put("notaCorrida", 1).put("comentario", "Ruim")));
        AvaliarActivity a = open(race);
        rate(a, R.id.ratingCorrida, 4);
        // Only ratingCorrida changes. The test expects the same row updated in place, with the
        // same objectId, the old comment kept and no second row.
        send(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONArray r = reviews(race);
        assertEquals(1, r.length());
        assertEquals(review, id(r.getJSONObject(0)));
        assertEquals(4, r.getJSONObject(0).getInt("notaCorrida"));
        assertEquals("Ruim", r.getJSONObject(0).getString("comentario"));
        Intent main = next(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The negative button starts MainActivity and nothing else.
        assertNull(next(a));

        // A second Corrida sent with no ratings and no comment must still show the dialog but save
        // no row.
        race = race();
        send(open(race));
        assertEquals(0, reviews(race).length());
    }
}
