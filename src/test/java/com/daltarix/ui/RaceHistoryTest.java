/*
 * Robolectric tests of the ride history: the list opened from the main menu and the detail screen
 * for one past ride. Helpers save drivers, rides and reviews to the backend. The tests then build
 * the activity and poll with waitFor until the views that load asynchronously are filled. The list
 * test checks which of this client's rides are kept and their order. The detail tests check the
 * driver fields, price, promotion and payment labels, and how the rating bar picks a review
 * average, the ride's own rating or a prompt to rate.
 */
package com.daltarix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltarix.AppTest;
import com.daltarix.DaltarixApplication;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.utils.AppUtils;
import com.daltarix.utils.Constants;
import com.daltarix.utils.PaymentFormat;
import com.daltarix.utils.RideStatus;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class RaceHistoryTest extends AppTest {

    /**
     * Pointer with no fetched fields, shared as the driver of every list-test ride that should
     * have one.
     */
    private final ParseObject driver = ParseObject.createWithoutData("Taxista", "semFoto01");

    /**
     * Builds and saves a finished ride. A null client, driver or price leaves that key unset, so
     * tests can make rides without them. The address is built from the price, so a price of 12.5
     * gives "Rua 12.5", which the detail test asserts, and a null price gives "Rua null".
     */
    private ParseObject race(ParseObject client, ParseObject taxista, Date date, Number price) throws Exception {
        ParseObject race = new ParseObject(Constants.CLASS_RACE);
        if (client != null) race.put(Constants.KEY_CLIENT, client);
        if (taxista != null) race.put(Constants.KEY_DRIVER, taxista);
        race.put(Constants.KEY_DATE, date);
        race.put(Constants.KEY_ADDRESS, "Rua " + price);
        race.put(Constants.KEY_RACE_STATUS, RideStatus.getFinishedStatus());
        if (price != null) race.put(Constants.RACE_PRICE, price);
        race.save();
        return race;
    }

    /**
     * Pins the ride locally, then opens the detail screen with its objectId. recreate() destroys
     * and rebuilds the activity, so every assertion runs on the rebuilt instance. A non-empty
     * driver name is taken as the sign that loading has finished.
     */
    private SingleRaceHistoric open(ParseObject race) throws Exception {
        race.pin();
        SingleRaceHistoric activity = Robolectric.buildActivity(SingleRaceHistoric.class,
                new Intent().putExtra(Constants.EXTRA_RACE_ID, race.getObjectId())).setup().recreate().get();
        TextView name = activity.findViewById(R.id.textNameDriver);
        waitFor(() -> name.length() > 0);
        return activity;
    }

    private String text(SingleRaceHistoric activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fixed name and motorcycle, asserted as "Joao" and "CG 150". The permit is optional so that
     * the no-permit case can check that its row is hidden.
     */
    private ParseObject taxista(String permit) throws Exception {
        ParseObject taxista = new ParseObject("Taxista");
        taxista.put(Constants.DRIVER_NAME, "Joao");
        taxista.put(Constants.DRIVER_MOTORCYCLE, "CG 150");
        if (permit != null) taxista.put(Constants.DRIVER_PERMIT, permit);
        taxista.save();
        return taxista;
    }

    @Test
    public void menuListsThisMonthsRidesWithADriverNewestFirst() throws Exception {
        // The client id stored in the session is what ties the saved rides to the history that
        // MainActivity shows.
        ParseObject client = new ParseObject(Constants.CLIENT_CLASS);
        client.save();
        ((DaltarixApplication) RuntimeEnvironment.getApplication()).getSession().saveClientId(client.getObjectId());
        // The ride from a month ago must be dropped because it falls outside the current month.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        race(client, driver, lastMonth.getTime(), 1);
        Calendar lastDay = Calendar.getInstance();
        // The last day of this month at noon is still inside the month, so this ride is kept even
        // though it usually lies in the future.
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        lastDay.set(Calendar.HOUR_OF_DAY, 12);
        race(client, driver, lastDay.getTime(), 11);
        race(client, driver, new Date(), 10);
        // No driver, so this ride must be left out of the list.
        race(client, null, new Date(), 20);
        ParseObject newest = race(client, driver, new Date(), 12.5);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_historico);
        // Gives the menu's fragment change time to run before the list is looked up.
        idleFor(10);
        ListView list = activity.findViewById(R.id.listaCorridas);
        waitFor(() -> list.getAdapter() != null);
        // Three rows remain: the last-day ride and the rides priced 10 and 12.5. The last-month
        // ride and the driverless ride are gone.
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 must be the last ride saved, priced 12.5. The last-day ride usually carries a
        // later date, so the expected order does not follow that date.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(AppUtils.formatCurrency(12.5f), ((TextView) row.findViewById(R.id.textPrice)).getText().toString());
        assertEquals("Corrida Finalizada", ((TextView) row.findViewById(R.id.textStatus)).getText().toString());
        // Clicking the row must start SingleRaceHistoric with that ride's objectId as the extra.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleRaceHistoric.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.getObjectId(), open.getStringExtra(Constants.EXTRA_RACE_ID));

        // Back from the history must put the map fragment back in the container.
        activity.onBackPressed();
        idleFor(10);
        assertEquals(RideRequestMapFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void pastRideShowsDriverPriceAndTheReviewAverage() throws Exception {
        signUp("foto", false);
        ParseObject taxista = taxista("77");
        // Real PNG bytes are stored under "foto", so the photo view gets a drawable to show
        // (awaited at the end).
        taxista.put("foto", new ParseFile("foto.png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/mark_moto.png"))));
        taxista.save();
        ParseObject race = race(null, taxista, new Date(), 12.5);
        // The presence of any promo pointer makes the promotion label "Yes". The card payment id
        // maps to "Cartão".
        race.put(Constants.KEY_PROMO, ParseObject.createWithoutData(Constants.CLASS_PROMO, "promo1"));
        race.put(Constants.KEY_PAYMENT_METHOD, ParseObject.createWithoutData(Constants.CLASS_PAYMENT_METHOD, PaymentFormat.cardId));
        race.save();
        // Review with a ride rating of 5 and a bike rating of 4: (5 + 4) / 2 = 4.5, which the
        // rating bar must show.
        ParseObject review = new ParseObject(Constants.REVIEW_CLASS);
        review.put(Constants.REVIEW_RIDE, race);
        review.put(Constants.REVIEW_RIDE_RATING, 5);
        review.put(Constants.REVIEW_BIKE_RATING, 4);
        review.save();

        SingleRaceHistoric activity = open(race);
        assertEquals("Joao", text(activity, R.id.textNameDriver));
        assertEquals("CG 150", text(activity, R.id.textMoto));
        assertEquals("Nº 77", text(activity, R.id.textPermissao));
        assertEquals("Rua 12.5", text(activity, R.id.textAddress));
        assertEquals("Corrida Finalizada", text(activity, R.id.textStatus));
        // Formatted with the default locale's currency instance, unlike the literal "R$ 0,00"
        // checked in the next test.
        assertEquals(NumberFormat.getCurrencyInstance().format(12.5), text(activity, R.id.textPrice));
        assertEquals(activity.getString(R.string.Yes), text(activity, R.id.textPromotion));
        assertEquals("Cartão", text(activity, R.id.textPayment));
        RatingBar rating = activity.findViewById(R.id.ratingRace);
        waitFor(() -> rating.getRating() == 4.5f);
        ImageView photo = activity.findViewById(R.id.fotoTaxista);
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void pastRideWithoutReviewFallsBackToItsOwnRatingOrAsksForOne() throws Exception {
        // No permit, no price and no review. The ride gets its own rating of 4, and its status is
        // removed.
        ParseObject rated = race(null, taxista(null), new Date(), null);
        rated.put(Constants.RACE_RATING, 4);
        rated.remove(Constants.KEY_RACE_STATUS);
        rated.save();
        SingleRaceHistoric activity = open(rated);
        // The permit view's parent row is hidden when the driver has no permit.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.textPermissao).getParent()).getVisibility());
        // A missing price is shown as zero.
        assertEquals("R$ 0,00", text(activity, R.id.textPrice));
        assertEquals(activity.getString(R.string.No), text(activity, R.id.textPromotion));
        RatingBar rating = activity.findViewById(R.id.ratingRace);
        // With no review, the ride's own rating of 4 fills the bar.
        waitFor(() -> rating.getRating() == 4f);

        // A ride with neither a review nor a rating shows the "rate" prompt and hides the rating
        // bar.
        activity = open(race(null, taxista(null), new Date(), null));
        View rateText = activity.findViewById(R.id.btAvalie);
        waitFor(() -> rateText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ratingRace).getVisibility());
    }
}
