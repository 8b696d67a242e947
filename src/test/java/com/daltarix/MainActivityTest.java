/*
 * Drives MainActivity under Robolectric against a Parse server that the tests write to directly.
 * Tests save Taxista and Anuncio rows, set a geocoded address on GeocoderShadow and feed a
 * simulated GPS fix. They then check the address label, the map camera, the driver markers, the ad
 * click-through, where the request button leads, and the dialogs shown on resume. mapWithAddress
 * is the shared setup. It must set the geocoder result and grant location permissions before the
 * activity is built, and it returns only once the request button is enabled. The lat, lng and city
 * fields are randomized per instance, and JUnit builds one instance per test.
 */
package com.daltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltarix.ui.ConfirmarActivity;
import com.daltarix.ui.LoginActivity;
import com.daltarix.ui.RideRequestMapFragment;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Config(shadows = GeocoderShadow.class)
public class MainActivityTest extends AppTest {

    /**
     * Math.random() is in [0, 1), so lat falls in (-25, -5] and lng in (-50, -40]. This makes
     * Taxista rows saved by other runs unlikely to sit near this test's fix.
     */
    private final double lat = -5 - 20 * Math.random(), lng = -40 - 10 * Math.random();
    /**
     * A nanoTime suffix makes the locality unique, so only the Anuncio saved in the same test can
     * list it.
     */
    private final String city = "Cidade " + System.nanoTime();

    /**
     * Saves a Taxista dLat degrees north of the test fix, at the same longitude, with the given
     * online flag. save() blocks until the server has stored the row.
     */
    private void driver(double dLat, boolean online) throws Exception {
        ParseObject d = new ParseObject("Taxista");
        d.put("nome", "Taxista");
        d.put("online", online);
        d.put("localizacao", new ParseGeoPoint(lat + dLat, lng));
        d.save();
    }

    /**
     * Builds MainActivity with location granted and a fixed geocoder address, then simulates a GPS
     * fix at (lat, lng). It returns the controller once the request button is enabled.
     */
    private ActivityController<MainActivity> mapWithAddress() {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare("Rua das Flores");
        address.setSubLocality("Centro");
        address.setLocality(city);
        address.setAdminArea("SP");
        // This is a static field read by GeocoderShadow, so it must be set before the activity is
        // built for any geocoding there to return this address.
        GeocoderShadow.address = address;
        // Both permissions are granted before setup(), so the activity has them from creation.
        // asksForLocationPermissionFirst covers the opposite case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(10);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final Button request = controller.get().findViewById(R.id.btPedirMoto);
        // The tests treat the enabled button as the sign that the fix was received and handled.
        // Tests that click it rely on this wait.
        waitFor(() -> request.isEnabled());
        return controller;
    }

    /**
     * Reads the fragment's private mapboxMap field by reflection. The name must match
     * RideRequestMapFragment, or getDeclaredField throws NoSuchFieldException.
     */
    private MapboxMap map(MainActivity activity) throws Exception {
        RideRequestMapFragment fragment = (RideRequestMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Field f = RideRequestMapFragment.class.getDeclaredField("mapboxMap");
        f.setAccessible(true);
        return (MapboxMap) f.get(fragment);
    }

    @Test
    public void asksForLocationPermissionFirst() {
        // Nothing is granted here, unlike in mapWithAddress.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(10);
        // The latest permission request must list fine location first, and the request button must
        // stay disabled without a fix.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.findViewById(R.id.btPedirMoto).isEnabled());
    }

    @Test
    public void firstFixShowsTheStreetNearDriversAndTheCityAd() throws Exception {
        // Only the first driver is both online and close (0.001 degrees), and exactly one marker
        // is expected. So the offline driver and the one 0.1 degrees away must both be left off
        // the map.
        driver(0.001, true);
        driver(0.002, false);
        driver(0.1, true);
        // Deactivates every active Anuncio left over from earlier runs, so the ad saved below is
        // the only active one.
        for (ParseObject old : ParseQuery.getQuery("Anuncio").whereEqualTo("ativo", true).find()) {
            old.put("ativo", false);
            old.save();
        }
        // Signs up, saves the image while that user is current, then logs out so MainActivity
        // starts with no user.
        signUp("ads", false);
        // The path is relative to the working directory, so the test must run from the module
        // root.
        ParseFile image = new ParseFile("ad.png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/mark_moto.png")));
        image.save();
        ParseUser.logOut();
        ParseObject ad = new ParseObject("Anuncio");
        ad.put("ativo", true);
        // The city is stored uppercased next to another name, so the expected match ignores case
        // and finds the city among several entries.
        ad.put("cidades", Arrays.asList("Outra", city.toUpperCase()));
        ad.put("link", "http://localhost/promo");
        ad.put("imagem", image);
        ad.save();

        MainActivity activity = mapWithAddress().get();
        assertEquals("Rua das Flores", ((TextView) activity.findViewById(R.id.textAdress)).getText().toString());
        MapboxMap map = map(activity);
        // The camera must be centered on the fix latitude to within 1e-9.
        assertEquals(lat, map.getCameraPosition().target.getLatitude(), 1e-9);
        // MapboxMap's private markers list is read by reflection. The wait ends when the list
        // holds exactly one marker.
        Field markers = MapboxMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        waitFor(() -> {
            try {
                return ((List<?>) markers.get(map)).size() == 1;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        View adImage = activity.findViewById(R.id.adsMap);
        waitFor(() -> adImage.getVisibility() == View.VISIBLE);
        // Clicking the visible ad must start an activity whose data string is the ad's link.
        adImage.performClick();
        assertEquals("http://localhost/promo", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void requestOpensLoginOrTheConfirmationWithTheAddress() throws Exception {
        MainActivity activity = mapWithAddress().get();
        // With no signed-in user, the click shows the sign-up toast and starts LoginActivity.
        activity.findViewById(R.id.btPedirMoto).performClick();
        assertEquals(activity.getString(R.string.necessario_cadastro), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After signUp, the same activity on the same fix must open ConfirmarActivity. The intent
        // carries the geocoded street, neighborhood, city and state, plus the fix longitude.
        signUp("map", false);
        activity.findViewById(R.id.btPedirMoto).performClick();
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmarActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("Rua das Flores", confirm.getCharSequenceExtra("rua").toString());
        assertEquals("Centro", confirm.getStringExtra("bairro"));
        assertEquals(city, confirm.getStringExtra("cidade"));
        assertEquals("SP", confirm.getStringExtra("estado"));
        assertEquals(lng, confirm.getDoubleExtra("longitude", 0), 1e-9);
    }

    /**
     * Sets the user's block flag through the REST helper, then runs pause/resume twice. The wait
     * between the two relies on the first resume to bring the new flag into the local ParseUser.
     * The second resume then sees that flag.
     */
    private void setBlock(ActivityController<MainActivity> controller, ParseUser user, boolean block) throws Exception {
        rest("PUT", "users/" + user.getObjectId(), new JSONObject().put("block", block));
        controller.pause().resume();
        waitFor(() -> user.getBoolean("block") == block);
        controller.pause().resume();
        idleFor(10);
    }

    @Test
    public void resumeReportsLocationOffAndABlockSetOrLiftedOnTheServer() throws Exception {
        ParseUser user = signUp("blocked", false);
        // Location is switched off before the build, so the resume check must also raise the
        // location-off dialog.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(10);
        setBlock(controller, user, true);
        android.app.Dialog blocked = null;
        boolean locationOff = false;
        // Both dialogs are shown at once, so every shown dialog is scanned. blocked keeps the one
        // with the block title, and locationOff records whether any title matches
        // title_location_off.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            CharSequence title = shadowOf((android.app.AlertDialog) d).getTitle();
            if ("Sua conta foi bloqueada temporariamente".equals(title.toString())) blocked = d;
            locationOff |= controller.get().getString(R.string.title_location_off).equals(title.toString());
        }
        // The block dialog must still be showing, and a location-off dialog must have appeared.
        assertTrue(blocked.isShowing() && locationOff);
        setBlock(controller, user, false);
        // Lifting the block on the server must dismiss that same dialog instance.
        assertFalse(blocked.isShowing());
        controller.pause().resume();
    }
}
