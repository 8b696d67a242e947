/*
 * Tests the ride-tracking screen, using helpers imported statically from ConfirmarActivityTest.
 * Rides are created through REST with a driver and a status pointer, and then the screen is
 * opened. The screen picks up status changes made on the backend. status() writes the new status
 * and idles 5 s for the next fetch. next() waits for the screen to finish, checks that the
 * session's race-in-progress flag is cleared, and returns the started intent.
 */
package com.daltarix.ui;

import static com.daltarix.ui.ConfirmarActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daltarix.*;
import com.daltarix.utils.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TrafficCorridaTest extends AppTest {
    /**
     * Creates a driver with the given name and a ride pointing to that driver with the given
     * status id. Returns the ride's id.
     */
    static String race(String name, String status) throws Exception {
        String driver = id(rest("POST", "classes/Taxista", new JSONObject().put("nome", name)));
        return id(rest("POST", "classes/Corrida", new JSONObject()
                .put("taxista", ptr("Taxista", driver)).put("status", ptr("StatusCorrida", status))));
    }

    static TrafficCorrida track(Intent i) {
        return Robolectric.buildActivity(TrafficCorrida.class, i).setup().get();
    }

    // The driver changes the status; the screen fetches again 5 s later.
    static void status(String race, String status) throws Exception {
        rest("PUT", "classes/Corrida/" + race, new JSONObject().put("status", ptr("StatusCorrida", status)));
        idleFor(5000);
    }

    static Intent next(TrafficCorrida t, Class<?> screen) {
        waitFor(t::isFinishing);
        assertFalse(session().isRaceInProgress());
        Intent i = shadowOf(t).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void showsTheDriverFollowsTheRideAndOpensTheRating() throws Exception {
        // A unique driver name ensures the screen is showing this ride's driver.
        String name = "M" + System.nanoTime();
        String race = race(name, RideStatus.acceptedId);
        TrafficCorrida t = track(new Intent().putExtra("idCorrida", race));
        // Opening the tracking screen sets the race-in-progress flag.
        assertTrue(session().isRaceInProgress());
        waitFor(() -> text(t, R.id.textNameDriver).equals(name));
        assertEquals("Mototaxista a caminho", text(t, R.id.textStatus));
        status(race, RideStatus.startedId);
        waitFor(() -> text(t, R.id.textStatus).equals("Corrida em andamento"));
        status(race, RideStatus.finishedId);
        // A finished ride opens the rating screen for the same ride id.
        assertEquals(race, next(t, AvaliarActivity.class).getStringExtra("idCorrida"));
    }

    @Test
    public void followsTheSessionRaceUntilTheDriverCancels() throws Exception {
        String race = race("M", RideStatus.arrivedId);
        // No ride id in the intent: with the splash extra, the screen follows the request id
        // stored in the session.
        session().setRequestId(race);
        TrafficCorrida t = track(new Intent().putExtra(Constants.EXTRA_RACE_FROM_SPLASH, true));
        waitFor(() -> text(t, R.id.textStatus).equals("O mototaxista chegou"));
        status(race, RideStatus.driverCancelledId);
        next(t, MainActivity.class);
        // A cancel by the driver returns to the main screen with a toast.
        assertEquals("O mototaxista cancelou a corrida", ShadowToast.getTextOfLatestToast());
    }
}
