/*
 * Collects the details of a ride request and then waits for a driver to accept it. The pickup
 * street and coordinates come from the launching intent, the destination comes from a map picker,
 * and the payment method and ride options come from other screens through onActivityResult.
 * Tapping continue checks the number or reference field, asks for confirmation, and allows a new
 * request at most once every 30 seconds. It then runs SearchTask, which shows a waiting dialog
 * with a countdown, saves a new race row off the main thread, and starts RequestPoller to fetch
 * that row every 3 seconds until a driver is set. The `searching` flag, `raceRequest` and the
 * static `remainingSeconds` carry the search across pause, recreation and a resume launch, and
 * stopSearch is the single place that tears the search down.
 */
package com.daltarix.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.daltarix.BaseActivity;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.utils.AppUtils;
import com.daltarix.utils.Constants;
import com.daltarix.utils.PaymentFormat;
import com.daltarix.utils.RideStatus;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConfirmarActivity extends BaseActivity implements ISimpleDialogListener {

    private static final String logTag = "ConfirmarActivity";

    private static final int REQUEST_PLACE    = 1;
    /**
     * Request code given to the confirmation dialog; onPositiveButtonClicked starts a search only
     * when this code comes back.
     */
    private static       int REQUEST_CONTINUE = 2;
    private static final int REQUEST_OPTIONS  = 3;

    /**
     * Length of the countdown for a brand new request: 240 seconds, which becomes 240000 ms in
     * CountDownTimer.
     */
    private static int  SEARCH_TIMEOUT_SECONDS = 240;
    /**
     * Static, so it is shared by every instance and outlives activity recreation within the
     * process. Each countdown tick overwrites it, and a resumed search uses it as its timeout. If
     * nothing has ticked yet in this process, a resume gets 180 seconds.
     */
    private static long remainingSeconds       = 180;

    /**
     * Filled from the "rua", "bairro", "cidade" and "estado" extras on a standard start. The
     * street becomes the start of the stored address, and the city is also sent to the fare
     * estimate.
     */
    public static String street;
    public static String neighborhood;
    public static String city;
    public static String state;
    public static boolean inProgress = false;
    public static boolean pendingCancel;
    /**
     * A pointer to the Cliente row built only from the session's objectId, with no fetch. It is
     * static, so it is shared with any other instance.
     */
    public static ParseObject client;

    /**
     * Posts and cancels the ongoing search notification, whose id is the
     * R.drawable.ic_notification resource id.
     */
    private NotificationManager notificationManager;

    /* Views */
    private EditText addressEdit     ;
    private EditText numberEdit      ;
    private EditText referenceEdit   ;
    private EditText noteEdit        ;
    private EditText destinyEdit     ;
    private TextView priceText       ;
    private TextView paymentText     ;
    private Button   continueButton  ;
    private ImageButton favoriteButton;

    private Tracker tracker;

    /* Models */
    private ParseGeoPoint originPoint;
    /**
     * Set only when the place picker returns RESULT_OK. It is kept across recreation as a
     * parcelable.
     */
    private LatLng        destinationPoint;
    /**
     * The raw string returned by the "fareEstimate" cloud function. It is saved into the request
     * only while hasEstimate is true.
     */
    private String        estimatedPrice;

    public static Number fareValue    ;
    public static Number priceValue   ;
    public static Number durationValue;
    public static Number distanceValue;

    /* Flags */
    private boolean searching    = false;
    private boolean favorited    = false;
    private boolean hasEstimate  = false;
    /**
     * When true, promoObject holds a pointer to the chosen promo row, which saveRequest attaches
     * to the race and whose use count it increments.
     */
    private boolean usesPromo    = false;
    private ParseObject promoObject = null;

    /**
     * Shares the value 2 with REQUEST_CONTINUE. They never collide because this one is compared
     * only in onActivityResult and REQUEST_CONTINUE only in onPositiveButtonClicked().
     */
    private int paymentRequestCode = 2;
    /**
     * SystemClock.elapsedRealtime() at the last accepted confirmation. Starting at 0 lets the
     * first request through once the device has been up for more than 30 seconds.
     */
    private long lastRequestTime   = 0;

    /**
     * True when the screen was opened to resume a stored request. In that case a timeout or a
     * completed cancel sends the user back to MainActivity instead of leaving them on this form.
     */
    private boolean autoLaunched = false;

    /* Timers */
    private Timer          searchTimer;
    private CountDownTimer countdownTimer;

    /**
     * Used as the objectId of a payment-method row when the request is saved, and formatted by
     * PaymentFormat for the label.
     */
    private String paymentMethod = PaymentFormat.DEFAULT_PAYMENT;
    private boolean raceOptions = false;
    private DialogFragment continueDialog;
    private AlertDialog searchDialog;
    /**
     * The race row being searched for. It is either created in saveRequest or rebuilt as a pointer
     * from the session or saved state.
     */
    private ParseObject raceRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.confirmar_pedido);

        // Tracker (analytics)
        tracker = getApp().getTracker();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        /* Views */
        addressEdit     = (EditText)    findViewById(R.id.confirmaAddress);
        numberEdit      = (EditText)    findViewById(R.id.numero);
        referenceEdit   = (EditText)    findViewById(R.id.referencia);
        continueButton  = (Button)      findViewById(R.id.btContinuar);
        noteEdit        = (EditText)    findViewById(R.id.noteAdd);
        destinyEdit     = (EditText)    findViewById(R.id.editDestiny);
        priceText       = (TextView)    findViewById(R.id.priceRace);
        paymentText     = (TextView)    findViewById(R.id.methodPayment);

        initViews();

        continueButton .setOnClickListener(continueClickListener);
        addressEdit    .setOnClickListener(addressClickListener);
        destinyEdit    .setOnClickListener(destinyClickListener);

        // An empty client id in the session means no client is known. The non-cancelable dialog
        // then leaves only the OK button, which logs the user out.
        if (!getApp().getSession().getClientId().equals("")) {
            loadClient();
        } else {
            // No client stored
            AlertDialog alertDialog = new AlertDialog.Builder(ConfirmarActivity.this).create();
            alertDialog.setTitle("Ops!");
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.dialog_msg_error_user_not_find));

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                        AppUtils.logout(getBaseContext());
                    }
                }
            });

            alertDialog.show();
        }

        // Runs only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            PagamentoActivity.reset();
        }

        // Resume launch: a pointer to the stored request is built, and SearchTask(true) uses
        // remainingSeconds as its timeout and creates no new row. The savedInstanceState guard
        // matters because onRestoreInstanceState starts its own SearchTask when the activity is
        // recreated mid-search.
        if (getIntent().hasExtra(Constants.EXTRA_RESUME_REQUEST)) {
            // Resumes a pending race request
            if (savedInstanceState == null) {
                autoLaunched = true;
                // Set before execute so that saveRequest also skips creating a row and
                // onSaveResult goes straight to polling.
                searching = true;
                loadRequest();
                new SearchTask(true).execute(new String[0]);
            }
        } else {
            // Standard start
            Intent i = getIntent();
            if (i != null) {
                street = i.getStringExtra("rua");
                neighborhood = i.getStringExtra("bairro");
                city = i.getStringExtra("cidade");
                state = i.getStringExtra("estado");

                // Missing coordinates default to latitude 0 and longitude 0.
                originPoint = new ParseGeoPoint(i.getDoubleExtra("latitude", 0), i.getDoubleExtra("longitude", 0));

                // The address field only shows a hint toast when clicked, so focus moves to the
                // number field for typing.
                addressEdit.setText(street);
                numberEdit.requestFocus();
            }
        }
    }

    /**
     * Only the objectId is known after this, and no fields are loaded.
     */
    private void loadClient() {
        client = ParseObject.createWithoutData("Cliente", getApp().getSession().getClientId());
    }

    /**
     * Uses the request id stored in the session by saveRequest. The row's fields arrive later
     * through the poller's fetch.
     */
    private void loadRequest() {
        String req = getApp().getSession().getRequestId();
        raceRequest = ParseObject.createWithoutData(Constants.CLASS_RACE, req);
    }

    /**
     * The dialog is not cancelable, so the user must answer yes or no. Only the positive button
     * leads anywhere.
     */
    private void showContinueDialog(){
        // The REQUEST_CONTINUE passed here is the same code onPositiveButtonClicked tests before
        // starting a search.
        continueDialog = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(R.string.title_dialog_continuar)
                .setMessage(R.string.message_dialog_continuar)
                .setPositiveButtonText(R.string.bt_sim)
                .setNegativeButtonText(R.string.bt_nao)
                .useLightTheme()
                .setRequestCode(REQUEST_CONTINUE)
                .setCancelable(false)
                .show();
    }

    /**
     * Passes the current method and the client's objectId to PagamentoActivity. The answer comes
     * back in onActivityResult under paymentRequestCode.
     */
    public void openMethodPayment(View view) {
        Intent intent = new Intent(this, PagamentoActivity.class);
        intent.putExtra(Constants.KEY_PAYMENT_METHOD, paymentMethod);

        // Rebuilds the client pointer from the session if the static field is null, so
        // client.getObjectId() below has an object to read.
        if (client == null) {
            loadClient();
        }

        intent.putExtra(Constants.EXTRA_CLIENT_ID, client.getObjectId());
        startActivityForResult(intent, paymentRequestCode);
    }

    /**
     * The current options flag is sent so the options screen starts from it. The new value returns
     * under REQUEST_OPTIONS.
     */
    public void openOptionsRace(View view) {
        Intent intent = new Intent(this, OpcionaisCorrida.class);
        intent.putExtra(Constants.KEY_RACE_OPTIONS, raceOptions);
        startActivityForResult(intent, REQUEST_OPTIONS);
    }

    private void prepareOptions() {
    }

    /**
     * The payment label starts from PaymentFormat.DEFAULT_PAYMENT until a result or restored state
     * replaces it.
     */
    private void initViews() {
        favoriteButton = (ImageButton) findViewById(R.id.btFavorite);
        favoriteButton.setOnClickListener(favoriteClickListener);
        paymentText.setText(PaymentFormat.format(paymentMethod));
    }

    /**
     * Removes the search notification that onPause posted while the screen was hidden, and logs a
     * screen view on every return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Cancela somente se estiver ativa
        notificationManager.cancel(R.drawable.ic_notification);
        tracker.setScreenName("Image~ConfirmarPedido");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * An ongoing notification lets the user come back to this screen while a search runs in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (searching) {
            showSearchNotification();
        }
    }

    /**
     * Stops the countdown, poller, dialog and notifications so none of them outlive the activity.
     * Nothing is saved to the race row here.
     */
    @Override
    protected void onDestroy() {
        if (searching) {
            stopSearch();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Search state is written only while searching. It relies on raceRequest being set
        // whenever searching is true, and on promoObject being set whenever usesPromo is true.
        if (searching) {
            outState.putBoolean(Constants.KEY_SEARCHING, searching);
            outState.putLong   (Constants.KEY_REMAINING_SECONDS, remainingSeconds);
            outState.putString (Constants.KEY_REQUEST_ID, raceRequest.getObjectId());
            outState.putBoolean(Constants.KEY_AUTO_LAUNCHED, autoLaunched);
        }

        if (usesPromo) {
            outState.putBoolean(Constants.KEY_USES_PROMO, true);
            outState.putString(Constants.KEY_PROMO_ID, promoObject.getObjectId());
        }

        if (hasEstimate) {
            outState.putBoolean(Constants.KEY_HAS_ESTIMATE, hasEstimate);
            outState.putString (Constants.KEY_ESTIMATED_PRICE, estimatedPrice);
        }

        if (destinationPoint != null) {
            outState.putParcelable(Constants.KEY_DESTINATION, destinationPoint);
        }

        outState.putBoolean(Constants.KEY_RACE_OPTIONS, raceOptions);

        outState.putString(Constants.KEY_PAYMENT_METHOD, paymentMethod);

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate on recreation. A saved search is restarted with the saved remaining
     * seconds and pointer, and the estimate, destination, promo, options and payment label are
     * restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getBoolean(Constants.KEY_SEARCHING)) {
            // Resume searching for a ride request
            searching = true;
            raceRequest = ParseObject.createWithoutData(Constants.CLASS_RACE, savedInstanceState.getString(Constants.KEY_REQUEST_ID));
            // Writes the static field before SearchTask reads it in its constructor on the next
            // line.
            remainingSeconds = savedInstanceState.getLong(Constants.KEY_REMAINING_SECONDS);
            autoLaunched = savedInstanceState.getBoolean(Constants.KEY_AUTO_LAUNCHED);
            new SearchTask(true).execute(new String[0]);
        }

        hasEstimate = savedInstanceState.getBoolean(Constants.KEY_HAS_ESTIMATE, false);
        if (hasEstimate) {
            estimatedPrice = savedInstanceState.getString(Constants.KEY_ESTIMATED_PRICE);
            ((View) priceText.getParent()).setVisibility(View.VISIBLE);
            priceText.setText("Preço Estimado \n" + estimatedPrice);
        }

        destinationPoint = savedInstanceState.getParcelable(Constants.KEY_DESTINATION);

        usesPromo = savedInstanceState.getBoolean(Constants.KEY_USES_PROMO);
        paymentMethod = savedInstanceState.getString(Constants.KEY_PAYMENT_METHOD);
        paymentText.setText(PaymentFormat.format(paymentMethod));

        raceOptions = savedInstanceState.getBoolean(Constants.KEY_RACE_OPTIONS);

        // On restore, the label always uses the app-promotion text, whichever way the promo was
        // first chosen.
        if (usesPromo) {
            promoObject = ParseObject.createWithoutData(Constants.CLASS_PROMO, savedInstanceState.getString(Constants.KEY_PROMO_ID));
            paymentText.setText(PaymentFormat.format(paymentMethod) + " & " + getString(R.string.msg_promotional_app));
        }
    }

    /**
     * No action for the negative or neutral button of any dialog on this screen.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {}

    @Override
    public void onNeutralButtonClicked(int requestCode) {}

    /**
     * Scheduled in onSaveResult with no initial delay and a 3000 ms period. Each run starts an
     * asynchronous fetch of raceRequest and counts itself in ticks.
     */
    class RequestPoller extends TimerTask {

        int ticks = 0;
        int delay = 1;

        @Override
        public void run() {
            ++ticks;

            raceRequest.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        String statusId = object.getParseObject(Constants.KEY_RACE_STATUS).getObjectId();
                        // Acceptance means a driver pointer is set and the status objectId differs
                        // from RideStatus.startedId. The status pointer is read without a null
                        // check, so the row must have one.
                        if (object.getParseObject(Constants.KEY_DRIVER) != null && !statusId.equals(RideStatus.startedId)) {
                            // Request was accepted
                            openTracking();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Throttle example: if 20000 ms have passed since the last request, the toast is shown. If
        // 31000 ms have passed, the time is recorded and a search starts.
        if (requestCode == REQUEST_CONTINUE) {
            if (SystemClock.elapsedRealtime() - lastRequestTime < 30000) {
                Toast.makeText(getBaseContext(), "Aguarde 30 segundos para solicitar uma nova corrida", Toast.LENGTH_LONG).show();
            } else {
                lastRequestTime = SystemClock.elapsedRealtime();
                Answers.getInstance().logCustom(new CustomEvent("Requested Race"));
                // Array order matters: saveRequest reads index 0 as reference, 1 neighborhood, 2
                // city, 3 state, 4 number and 5 note.
                new SearchTask(false).execute(new String[]{referenceEdit.getText().toString(), neighborhood, city, state, numberEdit.getText().toString(), noteEdit.getText().toString()});
            }
        }
    }

    /**
     * Clears searching first. The countdown is cancelled with remainingSeconds left at its last
     * tick. Timer.cancel prevents further poller runs but does not stop a fetch that has already
     * started. cancelAll removes every notification this app has posted, not only the search one.
     */
    public void stopSearch() {
        searching = false;

        // Stops the countdown
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // Dismisses the search dialog if it's already visible
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
            searchDialog = null;
        }

        // Stops checking for a response
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        // Removes all notifications
        notificationManager.cancelAll();
    }

    /**
     * Clears the session's active flag and pins the row to the local datastore. It then opens
     * TrafficCorrida with the row's objectId, whether or not the pin failed.
     */
    public void openTracking() {
        stopSearch();

        getApp().getSession().setRequestActive(false);

        raceRequest.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Intent i = new Intent(ConfirmarActivity.this, TrafficCorrida.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("idCorrida", raceRequest.getObjectId());
                startActivity(i);
                // Finishing means back navigation does not return to this finished request form.
                finish();
            }
        });
    }

    /**
     * CLEAR_TOP with finish() returns to an existing MainActivity instead of stacking a new one on
     * top.
     */
    private void goToMain() {
        stopSearch();
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        finish();
    }

    /**
     * Ongoing, so it stays until onResume or stopSearch cancels it. CLEAR_TOP with SINGLE_TOP
     * brings back the existing instance of this screen instead of stacking a new one.
     */
    public void showSearchNotification() {
        Intent notificationIntent = new Intent(getBaseContext(), ConfirmarActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no PendingIntent flags.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getResources().getString(R.string.buscando_mototaxistas));
        builder.setContentText(getResources().getString(R.string.msg_buscando_mototaxistas));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(intent);
        builder.setOngoing(true);

        Notification notification = builder.build();
        notificationManager.notify(R.drawable.ic_notification, notification);
    }

    /**
     * Dispatches on the request code. The payment branch compares against paymentRequestCode, and
     * the payment and options branches act on any non-null data, whatever the resultCode.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PLACE) {
            if (resultCode == RESULT_OK) {
                // Assumes data is non-null on RESULT_OK. Coordinates missing from it become 0.
                destinationPoint = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
                destinyEdit.setText(data.getStringExtra("address"));

                // The cloud function receives origin as lat1/lng1, destination as lat2/lng2, and
                // the pickup city as cityName.
                HashMap<String, Object> params    = new HashMap<>();
                params.put("lat1",     originPoint.getLatitude());
                params.put("lng1",     originPoint.getLongitude());
                params.put("lat2",     destinationPoint.getLatitude());
                params.put("lng2",     destinationPoint.getLongitude());
                params.put("cityName", city);

                // Only a result free of errors and without "ERROR" in it replaces the shown
                // estimate; otherwise the previous one stays.
                ParseCloud.callFunctionInBackground("fareEstimate", params, new FunctionCallback<String>() {
                    @Override
                    public void done(String estimate, ParseException e) {
                        handleEstimate(estimate, e);
                    }

                    public void handleEstimate(String estimate, ParseException e) {
                        // Estimate was calculated with success
                        if (e == null && !estimate.contains("ERROR")) {
                            estimatedPrice = estimate;
                            priceText.setText("Preço Estimado \n" + estimate);
                            ((View) priceText.getParent()).setVisibility(View.VISIBLE);
                            hasEstimate = true;
                        }
                    }
                });

            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled pick drops the estimate from the next saved request. The price row
                // and destinationPoint keep their previous values.
                hasEstimate = false;
            }
        } else if (requestCode == paymentRequestCode) {
            if (data != null) {
                paymentMethod = data.getStringExtra(Constants.KEY_PAYMENT_METHOD);

                // A promo code entered on the payment screen sets the promo pointer and the "code"
                // label.
                usesPromo = data.getBooleanExtra(Constants.KEY_USES_PROMO, false);

                paymentText.setText(PaymentFormat.format(paymentMethod));

                if (usesPromo) {
                    String objectId = data.getStringExtra(Constants.KEY_PROMO_ID);
                    promoObject = ParseObject.createWithoutData(Constants.CLASS_PROMO, objectId);
                    paymentText.setText(PaymentFormat.format(paymentMethod) + " & " + getString(R.string.msg_code_promotional));
                }

                // An app promotion is checked second, so if both extras are present its id
                // replaces the code promo and its label wins.
                if (data.hasExtra(Constants.EXTRA_APP_PROMO_ID)) {
                    String objectId = data.getStringExtra(Constants.EXTRA_APP_PROMO_ID);
                    promoObject = ParseObject.createWithoutData(Constants.CLASS_PROMO, objectId);
                    usesPromo = true;
                    paymentText.setText(PaymentFormat.format(paymentMethod) + " & " + getString(R.string.msg_promotional_app));
                }
            }
        } else if (requestCode == REQUEST_OPTIONS) {
            if (data != null) {
                // A missing extra resets the options to false.
                raceOptions = data.getBooleanExtra(Constants.KEY_RACE_OPTIONS, false);
            }
        }
    }

    /**
     * The map picker opens at the pickup point, and the chosen place returns under REQUEST_PLACE.
     */
    private void openSearchPlace() {
        Intent intent = new Intent(this, MapDestiny.class);
        intent.putExtra("latitude", originPoint.getLatitude());
        intent.putExtra("longitude", originPoint.getLongitude());
        startActivityForResult(intent, REQUEST_PLACE);
    }

    /* ---------------------- Listeners ----------------------*/

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // matches("") is true only for an empty string, so at least one field must hold some
            // text. A single space counts as filled. Example: number "" and reference "" gives the
            // toast, while number "12" opens the dialog.
            if (numberEdit.getText().toString().matches("") && referenceEdit.getText().toString().matches("")) {
                Toast.makeText(getBaseContext(), "É necessário informar um número ou um ponto de referência", Toast.LENGTH_LONG).show();
            } else {
                showContinueDialog();
            }
        }
    };

    private View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pickup address comes from the launching screen, so clicking it only shows a
            // hint.
            Toast.makeText(getBaseContext(), getResources().getString(R.string.click_edit_adress), Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener destinyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs the event before opening the destination picker.
            Answers.getInstance().logCustom(new CustomEvent("Open Destiny"));
            openSearchPlace();
        }
    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the flag and swaps the star background between its black and white variants.
            if (favorited) {
                favorited = false;
                favoriteButton.setBackgroundResource(R.drawable.ic_star_rate_black_18dp);
            } else {
                prepareOptions();
                favoriteButton.setBackgroundResource(R.drawable.ic_star_rate_white_18dp);
                favorited = true;
            }
        }
    };

    /* ---------------------- Asyncs ------------------------*/

    private class SearchTask extends AsyncTask {

        /**
         * True when resuming an existing request. The countdown then uses remainingSeconds and
         * saveRequest creates nothing.
         */
        private boolean fromSaved = false;
        private int     timeoutSeconds;

        public SearchTask(boolean saved) {
            fromSaved = saved;

            if (fromSaved) {
                // Example: 95 seconds left at the last tick gives a 95-second countdown.
                timeoutSeconds = (int) remainingSeconds;
            } else {
                timeoutSeconds = SEARCH_TIMEOUT_SECONDS;
            }
        }

        /**
         * Runs on the UI thread before the background save, so the waiting dialog and countdown
         * appear while the save is still in progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View view = getLayoutInflater().inflate(R.layout.dialog_busca_taxi, null);

            // Counts down timeoutSeconds * 1000 ms, ticking every 1000 ms: 240 becomes 240000 ms.
            countdownTimer = new CountDownTimer(timeoutSeconds*1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Stores whole seconds; 179400 ms left becomes 179.
                    remainingSeconds = millisUntilFinished/1000;
                }

                @Override
                public void onFinish() {
                    // On timeout the search stops and a "no driver" dialog is shown. Its request
                    // code 50 is ignored by onPositiveButtonClicked. showAllowingStateLoss lets it
                    // appear even after the state has been saved.
                    stopSearch();

                    SimpleDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
                            .setTitle(R.string.title_not_find_driver)
                            .setMessage(R.string.msg_not_find_driver)
                            .setPositiveButtonText("OK")
                            .useLightTheme()
                            .setRequestCode(50)
                            .showAllowingStateLoss();

                    // The row is marked unfinished. The session's active flag is cleared after the
                    // save whether or not it failed.
                    raceRequest.put("status", RideStatus.getUnfinishedStatus());
                    raceRequest.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            getApp().getSession().setRequestActive(false);
                            if (autoLaunched) {
                                goToMain();
                            }
                        }
                    });
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmarActivity.this);
            builder.setTitle(getResources().getString(R.string.title_dialog_busca));
            builder.setView(view);
            builder.setCancelable(false);
            Button cancel = (Button) view.findViewById(R.id.btCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds the pointer from the session if the save has not yet produced a
                    // row.
                    if (raceRequest == null) {
                        loadRequest();
                    }

                    final ProgressDialog progress = ProgressDialog.show(ConfirmarActivity.this, "Aguarde", "Cancelando seu pedido..");
                    // If this save fails, the search keeps running and the user is asked to try
                    // again.
                    raceRequest.put("status", RideStatus.getPassengerCancelledStatus());
                    raceRequest.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }

                            if (e == null) {
                                stopSearch();
                                // Set back to true so that pause and save still treat the search
                                // as live while the fetch below runs. Every branch of that
                                // callback clears it again through stopSearch.
                                searching = true;

                                // Fetches the row again to catch a driver who accepted just before
                                // the cancel. In that case the cancel is reported as failed and
                                // tracking opens.
                                raceRequest.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        // Defaults to true, so a failed fetch is treated as a
                                        // successful cancel.
                                        boolean cancelled = true;

                                        if (e == null && object != null) {
                                            String statusId = object.getParseObject(Constants.KEY_RACE_STATUS).getObjectId();
                                            if (object.getParseObject(Constants.KEY_DRIVER) != null && !statusId.equals(RideStatus.startedId)) {
                                                cancelled = false;

                                                // Ride was accepted
                                                Toast.makeText(getBaseContext(), "Não foi possível cancelar o seu pedido. O mototaxista acabou de aceitar", Toast.LENGTH_LONG).show();
                                                openTracking();
                                            }
                                        }

                                        if (cancelled) {
                                            getApp().getSession().setRequestActive(false);

                                            // A resumed request returns to MainActivity. A new one
                                            // stops the search and stays on the form so it can be
                                            // sent again.
                                            if (autoLaunched) {
                                                goToMain();
                                            } else {
                                                stopSearch();

                                                Toast.makeText(getBaseContext(), getString(R.string.corrida_cancelada), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(getBaseContext(), "Não foi possível cancelar o seu pedido. Tente novamente.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            searchDialog = builder.create();
            searchDialog.setCanceledOnTouchOutside(false);
            searchDialog.show();

            // Started last, after the dialog is shown, so the countdown and the visible dialog
            // begin together.
            countdownTimer.start();
        }

        /**
         * Runs on a background thread. A resume passes an empty array, which saveRequest never
         * indexes because fromSaved skips that branch.
         */
        @Override
        protected Object doInBackground(Object[] param) {
            return saveRequest((String[]) param);
        }

        /**
         * Runs on the UI thread with the Boolean from saveRequest.
         */
        @Override
        protected void onPostExecute(Object o) {
            onSaveResult((Boolean) o);
        }

        /**
         * Builds and saves a new race row only when this is neither a resume nor an already
         * running search. Otherwise it returns true at once so polling starts on the existing row.
         * The save blocks, which is why this runs in doInBackground.
         */
        protected Boolean saveRequest(String... params) {
            boolean ok = true;

            if (!fromSaved && !searching) {
                raceRequest = new ParseObject(Constants.CLASS_RACE);

                // Sets the client with the cached user
                raceRequest.put(Constants.KEY_CLIENT, client);
                raceRequest.put(Constants.KEY_ORIGIN, originPoint);

                // The promo's use count is incremented and saved on its own, independently of
                // whether the race save succeeds.
                if (usesPromo && promoObject != null) {
                    // Attaches a new promotional discount to the race
                    raceRequest.put(Constants.KEY_PROMO, promoObject);
                    promoObject.increment(Constants.KEY_PROMO_USES);
                    promoObject.saveInBackground();
                }

                // Example: street "Rua A" with neighborhood "Centro" and city "Cidade" is stored
                // as "Rua A - Centro - Cidade". A null part is skipped along with its separator.
                StringBuilder adressEnd = new StringBuilder();
                String number = params[4];
                // sets the complement for the address

                if (!params[0].matches("")) {
                    raceRequest.put(Constants.KEY_REFERENCE, params[0]);
                }
                if (params[1] != null) {
                    raceRequest.put(Constants.KEY_NEIGHBORHOOD, params[1]);
                    adressEnd.append(" - " + params[1]);
                }
                if (params[2] != null) {
                    raceRequest.put(Constants.KEY_CITY, params[2]);
                    adressEnd.append(" - " + params[2]);
                }
                if (params[3] != null) {
                    raceRequest.put(Constants.KEY_STATE, params[3]);
                }

                // An empty number is stored as "S/N".
                if (params[4].matches("")) {
                    number = "S/N";
                }

                if (!params[5].matches("")) {
                    raceRequest.put(Constants.KEY_NOTE, params[5]);
                }

                raceRequest.put(Constants.KEY_ADDRESS, street + adressEnd);
                raceRequest.put(Constants.KEY_NUMBER, number);

                if (hasEstimate && estimatedPrice != null) {
                    raceRequest.put(Constants.KEY_ESTIMATED_PRICE, estimatedPrice);
                }

                if (destinationPoint != null) {
                    // add appends to an array column, so the column holds a list containing this
                    // [lat, lng] pair.
                    List<Double> lst = Arrays.asList(destinationPoint.getLatitude(), destinationPoint.getLongitude());
                    raceRequest.add(Constants.KEY_DESTINATION, lst);
                }

                // Adds the extra options for the ride
                raceRequest.put(Constants.KEY_RACE_OPTIONS, raceOptions);

                raceRequest.put(Constants.KEY_DATE, Calendar.getInstance().getTime());

                raceRequest.put(Constants.KEY_RACE_STATUS, RideStatus.getRequestedStatus());

                // The payment method string is used as the objectId of a payment-method row.
                raceRequest.put(Constants.KEY_PAYMENT_METHOD, ParseObject.createWithoutData(Constants.CLASS_PAYMENT_METHOD, paymentMethod));

                try {
                    raceRequest.save();

                    // The id and active flag are stored only after a successful save, so
                    // loadRequest can later rebuild the pointer from the session.
                    getApp().getSession().setRequestId(raceRequest.getObjectId());
                    getApp().getSession().setRequestActive(true);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A failed save returns false, and onSaveResult then ends the search.
                    ok = false;
                }

            }

            return ok;
        }

        /**
         * On failure the search ends on screen, no poller is started and the user is told.
         */
        protected void onSaveResult(Boolean result) {
            // The first poll runs immediately, then one runs every 3000 ms. A full 240-second
            // countdown therefore allows about 80 polls.
            if (result) {
                searching = true;
                RequestPoller task = new RequestPoller();

                searchTimer = new Timer();
                searchTimer.schedule(task, 0, 3000);
            } else {
                stopSearch();
                Toast.makeText(getBaseContext(), "Não foi possível enviar o seu pedido. Verifique a sua conexão com a internet.", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }
}
