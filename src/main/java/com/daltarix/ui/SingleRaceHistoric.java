/*
 * Shows the details of one past race whose id arrives as an intent extra. onCreate binds the
 * views, then looks the race up only in the Parse local datastore, so the race must have been
 * pinned beforehand, as the month list does on tap. If that lookup fails, nothing is filled in.
 * showRace fills address, date, status, price, promotion and payment straight from the race and
 * starts two background requests: the "getDriver" cloud function for the driver's details and
 * photo, and a query for the race's review to set the rating bar. Each callback writes only its
 * own views, so they may finish in any order.
 */
package com.daltarix.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltarix.BaseActivity;
import com.daltarix.R;
import com.daltarix.utils.AppUtils;
import com.daltarix.utils.Constants;
import com.daltarix.utils.PaymentFormat;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class SingleRaceHistoric extends BaseActivity {

    /**
     * Assigned only in the local lookup callback, just before showRace reads it.
     */
    ParseObject race;

    TextView driverNameText;
    TextView motorcycleText;
    TextView permitText;
    TextView addressText;
    TextView dateText;
    TextView statusText;
    TextView paymentText;
    TextView priceText;
    TextView promotionText;

    RatingBar ratingBar;

    ImageView driverPhoto;

    ProgressBar progressBar;
    TextView rateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.single_race_historic_activity);
        enableHomeUp();

        driverNameText = (TextView) findViewById(R.id.textNameDriver);
        motorcycleText = (TextView) findViewById(R.id.textMoto);
        permitText = (TextView) findViewById(R.id.textPermissao);
        addressText = (TextView) findViewById(R.id.textAddress);
        dateText = (TextView) findViewById(R.id.textDate);
        statusText = (TextView) findViewById(R.id.textStatus);
        paymentText = (TextView) findViewById(R.id.textPayment);
        priceText = (TextView) findViewById(R.id.textPrice);
        promotionText = (TextView) findViewById(R.id.textPromotion);
        ratingBar = (RatingBar) findViewById(R.id.ratingRace);
        driverPhoto = (ImageView) findViewById(R.id.fotoTaxista);
        rateText = (TextView) findViewById(R.id.btAvalie);

        String raceId = getIntent().getStringExtra(Constants.EXTRA_RACE_ID);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Constants.CLASS_RACE);
        query.fromLocalDatastore();
        query.getInBackground(raceId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // On an error, such as a race that was never pinned, every view keeps its layout
                // default.
                if (e == null) {
                    SingleRaceHistoric.this.race = object;
                    showRace();
                }
            }
        });

    }

    private void showRace() {

        ParseObject driver = race.getParseObject(Constants.KEY_DRIVER);
        // driverID is only sent when the pointer exists; a race without a driver skips the driver
        // section entirely.
        String driverID = driver != null ? driver.getObjectId() : null;
        if (driver != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("driverID", driverID);
            // Both done overloads forward to handleDriver, so the display logic is the same
            // whichever one the SDK calls.
            ParseCloud.callFunctionInBackground("getDriver", params, new FunctionCallback() {
                @Override
                public void done(Object result, ParseException e) {
                    handleDriver((ParseObject) result, e);
                }

                @Override
                public void done(Object result, Throwable error) {
                    handleDriver((ParseObject) result, (ParseException) error);
                }

                public void handleDriver(ParseObject driver, ParseException e) {
                    if (e == null) {
                        driverNameText.setText(driver.getString(Constants.DRIVER_NAME));
                        motorcycleText.setText(driver.getString(Constants.DRIVER_MOTORCYCLE));

                        // A permit shows as "Nº " plus the value, e.g. "Nº 1234"; without one, the
                        // parent container is hidden so the label goes with it.
                        if (driver.get(Constants.DRIVER_PERMIT) != null)
                            permitText.setText("Nº " + driver.get(Constants.DRIVER_PERMIT));
                        else ((View) permitText.getParent()).setVisibility(View.GONE);

                        // The photo is fetched as raw bytes and decoded here; with no file or a
                        // failed download, the image view keeps its default.
                        ParseFile file = driver.getParseFile("foto");
                        if (file != null) {
                            file.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (e == null) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        driverPhoto.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        addressText.setText(race.getString(Constants.KEY_ADDRESS));
        // Hour 00-23 and minute padded to two digits, e.g. "21:05". The month name follows the
        // default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm");
        // The currency symbol and separators follow the device's default locale.
        NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
        dateText.setText(format.format(race.getCreatedAt()));

        ParseObject status = race.getParseObject(Constants.KEY_RACE_STATUS);
        // A race without a status pointer keeps the layout default.
        if (status != null)
            statusText.setText(AppUtils.getStatusMessage(status.getObjectId()));
        // A present price uses the locale's currency format, while a missing one always shows the
        // fixed text "R$ 0,00".
        if (race.getNumber(Constants.RACE_PRICE) != null)
            priceText.setText(moneyFormat.format(race.getNumber(Constants.RACE_PRICE).doubleValue()));
        else {
            priceText.setText("R$ 0,00");
        }

        if (race.getParseObject(Constants.KEY_PROMO) != null) {
            promotionText.setText(getString(R.string.Yes));
        } else {
            promotionText.setText(getString(R.string.No));
        }


        // With no payment method pointer the text keeps its layout default; otherwise the pointed
        // object's id is mapped by PaymentFormat.
        if (race.getParseObject(Constants.KEY_PAYMENT_METHOD) != null) {
            String paymentMethod = PaymentFormat.format(race.getParseObject(Constants.KEY_PAYMENT_METHOD).getObjectId());
            paymentText.setText(paymentMethod);
        }

        // Takes the first review whose ride field points to this race.
        ParseQuery<ParseObject> ratingQuery = ParseQuery.getQuery(Constants.REVIEW_CLASS);
        ratingQuery.whereEqualTo(Constants.REVIEW_RIDE, race);
        ratingQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // getFirstInBackground reports an error when no review matches, so the else branch
                // also covers races that were never reviewed.
                if (e == null) {
                    // Average of the rating scores that are present
                    float rating = 0.0f;
                    int scores = 0;

                    if (object.getNumber(Constants.REVIEW_RIDE_RATING) != null) {
                        rating += object.getNumber(Constants.REVIEW_RIDE_RATING).floatValue();
                        scores++;
                    }
                    if (object.getNumber(Constants.REVIEW_BIKE_RATING) != null) {
                        rating += object.getNumber(Constants.REVIEW_BIKE_RATING).floatValue();
                        scores++;
                    }
                    if (object.getNumber(Constants.REVIEW_HELMET_RATING) != null) {
                        rating += object.getNumber(Constants.REVIEW_HELMET_RATING).floatValue();
                        scores++;
                    }
                    // A missing score is left out: 5, 4 and a missing score give 4.5.
                    rating /= Math.max(scores, 1);
                    // With no score present, rating stays 0 and the divisor of 1 avoids dividing
                    // by zero.
                    ratingBar.setRating(rating);
                } else {

                    // Without a review, the race's own rating number is used; if that is missing
                    // too, the bar gives way to the prompt to rate.
                    if (race.getNumber(Constants.RACE_RATING) != null) {
                        ratingBar.setRating(race.getNumber(Constants.RACE_RATING).floatValue());
                    } else {
                        ratingBar.setVisibility(View.GONE);
                        rateText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }
}
