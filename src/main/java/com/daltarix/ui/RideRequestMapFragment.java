/*
 * Shows a map for picking a pickup point: it geocodes the spot at the camera centre, shows drivers
 * online nearby and an ad, and starts the ride request. Once the map is ready, setupMap runs the
 * permission check. That check, or the first location fix, calls moveCamera, which calls
 * updateAddress. updateAddress geocodes on a background thread, then posts back to set the address
 * text, enable the request button, load the ad once and fetch drivers, who are refreshed only
 * after a 4 km move. Lifting a finger off the map repeats the lookup for the new centre. The
 * request button passes the stored address parts and coordinates on, or sends users who are not
 * logged in to login; onResume shows or dismisses the blocked-account dialog.
 */
package com.daltarix.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.daltarix.MainActivity;
import com.daltarix.DaltarixApplication;
import com.daltarix.R;
import com.daltarix.utils.Constants;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

@SuppressWarnings({"MissingPermission"})
public class RideRequestMapFragment extends Fragment {

    // Tag used for every log line written by this fragment.
    private static String logTag = "MapFragment";

    private ImageView userMarkerImage;
    private TextView addressText;

    private MapboxMap mapboxMap;

    private Location lastLocation;

    private FloatingActionButton locationToggleFab;

    private Geocoder geocoder;
    // Created with the fragment, so it is bound to the looper of the thread that built the
    // fragment; geocoding threads post their view changes through it.
    private Handler handler = new Handler();

    //Variaveis dos parametros do end/cidade/estado
    private String city;
    private String state;
    private String neighborhood;
    // Set only when a lookup finds a street name, which is also the only time the request button
    // is enabled, so the button never reads it while null.
    private LatLng selectedLatLng;
    // The position of the latest address lookup; an older lookup that ends later is dropped.
    private volatile LatLng lookupPosition;
    // Starts at 1 and is bumped on the first non-null fix, so the location listener centres the
    // camera only once.
    private int locationUpdateCount = 1;

    private Button requestRideButton;
    // Request code that ties requestPermissions calls to the branch in onRequestPermissionsResult.
    private final int locationRequestCode = 12;

    //Variavel do markerOptions
    private IconFactory iconFactory;
    private Marker marker;

    // Page Fields
    public MainActivity mainActivity;
    private DaltarixApplication application;

    // Ad Fields
    private String adLink = "";
    // Set before the ad query is sent, so at most one query runs per fragment instance, even if it
    // fails or finds no matching city.
    private boolean adsLoaded = false;
    private ImageView adImage;

    // Kept so a later resume can dismiss the same dialog instance.
    private DialogFragment blockedDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mainActivity stays null when the host is not a MainActivity; geocodeAddress passes it to
        // the Geocoder as its context.
        if (context instanceof  MainActivity) {
            this.mainActivity = (MainActivity) context;
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the application object for the location-enabled check and the session lookup in
        // onResume.
        application = (DaltarixApplication) this.getActivity().getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        adImage         = (ImageView) view.findViewById(R.id.adsMap);
        addressText     = (TextView) view.findViewById(R.id.textAdress);
        userMarkerImage = (ImageView) view.findViewById(R.id.imgMarkUser);
        requestRideButton = (Button) view.findViewById(R.id.btPedirMoto);

        iconFactory = IconFactory.getInstance(this.getActivity());

        adImage.setOnClickListener(adClickListener);
        requestRideButton.setOnClickListener(requestClickListener);

        // Init the map
        mapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView has to receive the fragment's lifecycle calls, starting with this onCreate,
        // before it can draw.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                // Nothing uses mapboxMap until this callback fires; the FAB guards against the
                // null case itself.
                mapboxMap = map;
                setupMap();
            }
        });

        locationToggleFab = (FloatingActionButton) view.findViewById(R.id.location_toggle_fab);
        locationToggleFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapboxMap != null) {
                    // Passes whether the location layer is on, which picks between recentring and
                    // running the permission flow.
                    toggleLocation(mapboxMap.isMyLocationEnabled());
                }
            }
        });

        return view;
    }

    private void toggleLocation(boolean alreadyVisible) {
        // With the layer on, the camera zooms to 16 on the current fix; if no fix exists yet,
        // nothing happens.
        if (alreadyVisible) {
            Location currentUserLocation = mapboxMap.getMyLocation();
            if (currentUserLocation != null) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom((new LatLng(currentUserLocation)), 16));
            }
        } else {
            // With the layer off, the permission flow ends in enableMyLocation once access is
            // granted.
            checkLocationPermission();
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case locationRequestCode:
                // Only the first result is checked, which is fine location because it comes first
                // in locationPermissions.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    enableMyLocation();

                } else {
                    // Permission was denied !_!
                    Toast.makeText(getActivity(), "Permissão negada! O aplicativo precisa acessar O GPS " +
                            "para localizar seu endereço", Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Calls the superclass handler for every request code, including codes this switch does
        // not handle.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            // A browsable VIEW intent opens the ad link in any app that can show it; adLink is
            // only set by loadAd, and the image is only clickable after it is made visible there.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(adLink));
            startActivity(i);
        }
    };

    private void loadAd() {

        if (!adsLoaded) {

            adsLoaded = true;

            ParseQuery<ParseObject> mQuery = ParseQuery.getQuery(Constants.AD_CLASS_NAME);
            // Only active ads are queried, and only the first one returned is considered.
            mQuery.whereEqualTo(Constants.AD_ACTIVE, true);

            mQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        // Needs city to be known, which is why loadAd is only reached from
                        // enableRequestButton, after a geocode has filled it in.
                        if (matchesCity(object)) {
                            adLink = object.getString(Constants.AD_LINK);
                            ParseFile img = object.getParseFile(Constants.AD_IMAGE);
                            if (img != null) {
                                img.getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] imgByte, ParseException e) {
                                        if (e == null) {
                                            // Decodes the downloaded bytes into a bitmap; the
                                            // image stays hidden unless this succeeds.
                                            Bitmap imgBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                                            adImage.setImageBitmap(imgBitmap);
                                            adImage.setVisibility(View.VISIBLE);
                                        } else {
                                            e.printStackTrace();
                                            Log.e(logTag, e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    // Compares each entry of the ad's city list with the geocoded city, ignoring case; the entry
    // "all" matches any city. For example, entry "lisbon" matches city "Lisbon". While city is
    // null every entry is skipped and the result is false, even for "all".
    private boolean matchesCity(ParseObject adObject) {
        boolean matches = false;
        JSONArray citiesJsonArr = adObject.getJSONArray(Constants.AD_CITIES);
        // Check if it matches the user's city
        if (citiesJsonArr != null) {
            for (int i = 0; i < citiesJsonArr.length(); i++) {
                try {
                    String city = citiesJsonArr.getString(i);
                    if (this.city == null)
                        continue;
                    else if (this.city.toLowerCase().equals(city.toLowerCase())
                            || city.toLowerCase().equals("all"))
                        return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return matches;

    }


    // Fine location is requested first, which is what the result check in
    // onRequestPermissionsResult relies on.
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    // Explains why location is needed; Yes asks again using locationPermissions and
    // locationRequestCode, so the answer reaches onRequestPermissionsResult, and No only closes
    // the dialog.
    private void showPermissionRationale(String message, final String[] permissions) {

        new AlertDialog.Builder(getActivity())
                .setTitle("Permissão necessária")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // Opens the permission dialog again
                        requestPermissions(locationPermissions, locationRequestCode);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // Where drivers were last fetched; the 4 km distance check measures from this point.
    private Location lastRequestLocation;

    // The first call always returns true and saves the point. Later calls return true and move the
    // anchor only when the distance from the anchor is over 4 km. For example, drifting 3 km
    // returns false and leaves the anchor where it was, so steps of 1 km add up until they pass 4
    // km.
    private boolean shouldUpdateLocation(LatLng newLocation) {

        boolean shouldUpdate = true;


        // Update location only if the driver search radius is exceeded, to avoid multiple queries

        if (lastRequestLocation == null) {
            lastRequestLocation = new Location("");
            lastRequestLocation.setLatitude(newLocation.getLatitude());
            lastRequestLocation.setLongitude(newLocation.getLongitude());
        } else {
            Location tmpLocation = new Location("");
            tmpLocation.setLatitude(newLocation.getLatitude());
            tmpLocation.setLongitude(newLocation.getLongitude());

            // Distance in metres between the saved anchor and the new point.
            float distanceChange = lastRequestLocation.distanceTo(tmpLocation); // in meters

            // Refresh after moving more than 4 km
            if (distanceChange / 1000 > 4) {
                lastRequestLocation = tmpLocation;
            } else {
                shouldUpdate = false;
            }

        }


        return shouldUpdate;

    }

    private void fetchDriversOnline(LatLng location) {

        // Skips the cloud call when the new point is within 4 km of the last fetch, so small map
        // moves send no queries.
        if (shouldUpdateLocation(location)) {

            Map<String, Double> myParams = new HashMap<>();
            myParams.put("latitude", location.getLatitude());
            myParams.put("longitude", location.getLongitude());


            // Both done overloads forward to addDriverMarkers, so the marker logic lives in one
            // place.
            ParseCloud.callFunctionInBackground("getDriversOnline", myParams, new FunctionCallback() {
                public void done(Object result, ParseException e) {
                    addDriverMarkers((List<ParseObject>) result, e);
                }

                @Override
                public void done(Object o, Throwable throwable) {
                    addDriverMarkers((List<ParseObject>) o, (ParseException) throwable);
                }

                public void addDriverMarkers(List<ParseObject> drivers, ParseException e) {
                    if (e == null && drivers != null) {
                        // Markers of an earlier fetch give way to the new positions.
                        mapboxMap.removeAnnotations();
                        for (ParseObject driver : drivers) {
                            // Each driver is expected to carry a geo point under this key; it
                            // supplies the marker position.
                            ParseGeoPoint location = driver.getParseGeoPoint("localizacao");
                            LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                            mapboxMap.addMarker(new MarkerOptions().icon(iconFactory.fromResource(R.drawable.mark_moto))
                                    .position(latLng));
                        }
                    }
                }
            });

        }

    }

    private View.OnClickListener requestClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only a logged-in user can start a request; everyone else is shown a notice and sent
            // to login.
            if (ParseUser.getCurrentUser() != null) {
                Answers.getInstance().logCustom(new CustomEvent("Start Request"));

                Intent it = new Intent(getActivity(), ConfirmarActivity.class);
                // Passes the street text shown on screen together with the neighbourhood, city and
                // state from the same geocode result.
                it.putExtra("rua", addressText.getText());
                it.putExtra("bairro", neighborhood);
                it.putExtra("cidade", city);
                it.putExtra("estado", state);
                // selectedLatLng is the point whose street is on screen, which can differ from the
                // camera centre while a newer lookup is still running.
                it.putExtra("latitude", selectedLatLng.getLatitude());
                it.putExtra("longitude", selectedLatLng.getLongitude());

                startActivity(it);

            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.necessario_cadastro), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    public void setupMap() {

        if (mapboxMap != null) {
            // Hide Zoom Controls
            mapboxMap.getUiSettings().setZoomControlsEnabled(false);

            // Returning false lets the map keep handling its own gestures, while lifting a finger
            // geocodes whatever point is now under the camera centre.
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i(logTag, "action down");
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.i(logTag, "action up");

                            // The camera target is the map centre, so the address follows the
                            // point the user has panned to.
                            if (mapboxMap.getCameraPosition().target != null) {
                                updateAddress(mapboxMap.getCameraPosition().target);
                            }
                            break;
                    }

                    return false;
                }
            });

            // Request GPS permission if we do not have it yet
            checkLocationPermission();

            // Center the camera on the first location update
            mapboxMap.setOnMyLocationChangeListener(new MapboxMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(@Nullable Location location) {

                    // The first non-null fix centres the camera and geocodes it; later fixes leave
                    // the user's own panning alone.
                    if (locationUpdateCount == 1 && location != null) {
                        locationUpdateCount++;
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            });

        } else {
            // Shown only if setupMap is called before a map has been set.
            Toast.makeText(getActivity(), "Desculpe, não conseguimos carregar o mapa", Toast.LENGTH_SHORT).show();
        }

    }

    private void checkLocationPermission() {
        // Only fine location is checked; when it is already granted, the layer is enabled at once.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial, so the user first sees why GPS is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionRationale("O Daltarix precisa acessar o GPS para localizar seu ponto de partida e funcionar corretamente. Permitir?",
                        locationPermissions);
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(locationPermissions, locationRequestCode);
            }
        } else {
            enableMyLocation();
        }
    }

    // Needs mapboxMap to be set and the permission granted; both call paths reach it only in that
    // state.
    private void enableMyLocation() {
        // Enable my location layer
        mapboxMap.setMyLocationEnabled(true);

        // Right after the layer is turned on the fix can still be null; in that case the
        // location-change listener centres on the first fix.
        Location location = mapboxMap.getMyLocation();

        if (location != null) {
            moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    private MapView mapView;

    public MapView getMapView() {
        return this.mapView;
    }

    // Moves the view found under that id to the bottom of its RelativeLayout as a 45 dp square
    // with a 100 dp bottom margin. On a screen with density 2.0, that is 90 px square with a 200
    // px margin. Views under other layout types are left alone.
    public void positionFab() {
        // Get a reference to our FAB
        View fab = getView().findViewById(Integer.parseInt("2"));
        if (fab != null && fab.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

            // Calculate the DP in pixels
            int sizeDp = 45;
            int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    sizeDp, getResources().getDisplayMetrics());

            // Get the layout reference
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fab.getLayoutParams();

            // Remove from top, add to bottom
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            // Force the dimensions to be the same size
            lp.width = sizeInPx;
            lp.height = sizeInPx;

            int marginDp = 100;
            // Calculate the DP in pixels
            int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    marginDp, getResources().getDisplayMetrics());
            // Add a bottom margin
            lp.setMargins(0, 0, 0, marginInPx);
        }
    }


    // Disables the button first, so a street from an older point cannot be requested while the new
    // lookup runs. lookupPosition records the newest request; a thread whose position is no longer
    // the newest stops before touching any fields or views.
    private void updateAddress(final LatLng position) {

        // Disable request button
        disableRequestButton();
        lookupPosition = position;

        // Locate Address
        Thread locateAddressThread = new HandlerThread("updateAdress") {
            @Override
            public void run() {

                // Do Geocode request
                final Address address = geocodeAddress(position);
                // This compares references, so only the exact LatLng passed to the most recent
                // call gets through. For example, if point A's lookup ends after point B's
                // started, A's result is dropped.
                if (position != lookupPosition) return;

                // Display result
                final String streetName = address.getThoroughfare();
                // Written from the background thread before the null check, so a place without a
                // street still updates state, city and neighbourhood.
                state = address.getAdminArea();
                city = address.getLocality();
                neighborhood = address.getSubLocality();

                // A failed lookup returns an empty Address with no thoroughfare, so it ends up in
                // the not-found branch and not here.
                if (streetName != null) {

                    // Store the current latLng
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectedLatLng = position;

                            // Enable the request button
                            enableRequestButton();

                            addressText.setText(streetName);

                            // Search drivers online
                            fetchDriversOnline(selectedLatLng);
                        }
                    });


                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Disabled again in case a post from an earlier lookup re-enabled the
                            // button after updateAddress disabled it.
                            disableRequestButton();
                            addressText.setText(R.string.msg_address_not_found);
                        }
                    });
                }

            }
        };
        // Each call starts a new thread; older threads still run to the end, but their results are
        // dropped by the position check.
        locateAddressThread.start();
    }

    // The button's background changes along with its enabled state, so the disabled look matches
    // the disabled behaviour.
    public void disableRequestButton() {
        requestRideButton.setEnabled(false);
        requestRideButton.setBackgroundResource(R.drawable.bt_model_pedir_moto_disable);
    }

    public void enableRequestButton() {
        requestRideButton.setEnabled(true);
        requestRideButton.setBackgroundResource(R.drawable.model_pedir_moto);

        //Load Ad
        loadAd();
    }

    private Location getMyLocation() {
        return mapboxMap.getMyLocation();
    }

    private void centerOnLastLocation() {

        // Stores the fix in lastLocation; when no fix is available the camera stays where it is.
        lastLocation = getMyLocation();

        if (lastLocation != null) {
            moveCamera(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
    }

    private void moveCamera(LatLng latLng) {
        // Zoom 15 here, while the FAB recentre uses 16.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        // The address is refreshed directly because moving the camera in code triggers no touch
        // event, so the ACTION_UP path would not run.
        updateAddress(latLng);
    }

    // Runs on the geocoding thread and blocks it. It asks for at most one result and always
    // returns an Address: the first match, or an empty one if there is no match or the service
    // throws IOException.
    private Address geocodeAddress(LatLng latLng) {

        // Ao enviar o end, o addressText mostra a mensagem de carregamento
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment has been detached; the isAdded check avoids
                // calling getResources on a detached fragment.
                if (isAdded())
                    addressText.setText(getResources().getString(R.string.load_address));
            }
        });

        geocoder = new Geocoder(mainActivity, Locale.getDefault());

        List<Address> addresses = null;

        try {
            // Blocking network call, which is why it runs off the main thread.
            addresses = geocoder.getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {

            return addresses.get(0);
        } else {

            // Return a default address
            return new Address(Locale.getDefault());
        }
    }

    @Override
    public void onResume() {
        Log.d("script", "onResume");
        super.onResume();

        // Runs on every resume, so the location-enabled check repeats each time the user comes
        // back to the screen.
        application.checkLocationEnabled(getActivity());

        if (application.getSession().isBlocked()) {
            // The blocked dialog is built once and kept. It is dismissed and dropped on a later
            // resume once the session is no longer blocked, so a new block shows it again.
            if (blockedDialog == null) {
                blockedDialog = SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setTitle("Sua conta foi bloqueada temporariamente")
                        .setMessage(R.string.motivo_bloqueio).useLightTheme().setCancelable(false).show();
            }
        } else {
            // Dismisses only when the dialog is still showing; otherwise the reference stays set
            // and no new dialog is built.
            if (blockedDialog != null && blockedDialog.getDialog().isShowing()) {
                blockedDialog.dismiss();
                blockedDialog = null;
            }
        }

    }
}
