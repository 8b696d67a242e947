/*
 * Payment screen started for a result. It adds one radio button per known payment method and
 * pre-selects the one passed in. In the background it looks up any active promotion tied to the
 * client, and it lets the user check a typed promo code. Continue packs the chosen method and the
 * promo ids gathered so far into the result and finishes. The applied promo id lives in a static
 * field, so it survives closing and reopening this screen until reset() clears it.
 */
package com.daltarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.daltarix.BaseActivity;
import com.daltarix.R;
import com.daltarix.utils.Constants;
import com.daltarix.utils.PaymentFormat;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Chooses the payment method and a promo code. Returns KEY_PAYMENT_METHOD, KEY_USES_PROMO and
 * KEY_PROMO_ID, and EXTRA_APP_PROMO_ID when the client has an active promotion of its own.
 */
public class PagamentoActivity extends BaseActivity {

    // Kept between openings of this screen until ConfirmarActivity starts afresh.
    private static String promoId;

    private RadioGroup paymentGroup;
    private EditText promoCodeEdit;
    private String appPromoId;

    public static void reset() {
        promoId = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.pagamento_activity);
        enableHomeUp();
        paymentGroup = (RadioGroup) findViewById(R.id.radioPayment);
        promoCodeEdit = (EditText) findViewById(R.id.editPromoCode);

        String current = getIntent().getStringExtra(Constants.KEY_PAYMENT_METHOD);
        for (int i = 0; i < PaymentFormat.IDS.length; i++) {
            RadioButton button = new RadioButton(this);
            // Button ids are the array index plus one, which continueClickListener undoes: card,
            // at index 1, gets id 2 and returns IDS[1].
            button.setId(i + 1);
            button.setText(PaymentFormat.format(PaymentFormat.IDS[i]));
            paymentGroup.addView(button);
            // If no method is passed, or the passed one matches no id, no button starts checked.
            if (PaymentFormat.IDS[i].equals(current)) {
                paymentGroup.check(i + 1);
            }
        }

        findViewById(R.id.btApplyPromo).setOnClickListener(applyClickListener);
        findViewById(R.id.btContinuar).setOnClickListener(continueClickListener);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Constants.CLASS_PROMO);
        query.whereEqualTo(Constants.KEY_CLIENT, ParseObject.createWithoutData(Constants.CLIENT_CLASS,
                getIntent().getStringExtra(Constants.EXTRA_CLIENT_ID)));
        query.whereEqualTo(Constants.PROMO_ACTIVE, true);
        // The answer arrives later. Until then, or when no active promotion is found, appPromoId
        // stays null and the result carries no EXTRA_APP_PROMO_ID.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    appPromoId = object.getObjectId();
                }
            }
        });
    }

    private View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Constants.CLASS_PROMO);
            query.whereEqualTo(Constants.PROMO_CODE, promoCodeEdit.getText().toString());
            query.whereEqualTo(Constants.PROMO_ACTIVE, true);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // A valid code replaces any earlier one; an invalid code leaves a promo
                    // applied before in place.
                    if (e == null) {
                        promoId = object.getObjectId();
                        Toast.makeText(getBaseContext(), getString(R.string.msg_promo_valid), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.msg_promo_invalid), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra(Constants.KEY_PAYMENT_METHOD, PaymentFormat.IDS[paymentGroup.getCheckedRadioButtonId() - 1]);
            // True exactly when a code was applied since the last reset, even if that happened in
            // an earlier opening of this screen.
            data.putExtra(Constants.KEY_USES_PROMO, promoId != null);
            if (promoId != null) {
                data.putExtra(Constants.KEY_PROMO_ID, promoId);
            }
            if (appPromoId != null) {
                data.putExtra(Constants.EXTRA_APP_PROMO_ID, appPromoId);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    };
}
