/*
 * Fills one row_corrida row per Parse race for a list view, showing its date, address, status
 * message and price. The legacy flag, fixed at construction, hides the price instead.
 */
package com.daltarix.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltarix.R;
import com.daltarix.utils.AppUtils;
import com.daltarix.utils.Constants;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.List;

public class CorridasAdapter extends ArrayAdapter<ParseObject> {

    private boolean legacyFormat;

    public CorridasAdapter(Context context, List<ParseObject> races, boolean legacyFormat) {
        super(context, R.layout.row_corrida, races);
        this.legacyFormat = legacyFormat;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every shown field of a reused view is refilled below and keeps
        // nothing from its previous race.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_corrida, parent, false);
        }
        ParseObject race = getItem(position);
        ((TextView) convertView.findViewById(R.id.textDate)).setText(
                new SimpleDateFormat("dd/MM/yyyy HH:mm").format(race.getDate(Constants.KEY_DATE)));
        ((TextView) convertView.findViewById(R.id.textAddress)).setText(race.getString(Constants.KEY_ADDRESS));
        // The status is a pointer; its object id is turned into a message, and a race with no
        // status shows empty text.
        ParseObject status = race.getParseObject(Constants.KEY_RACE_STATUS);
        ((TextView) convertView.findViewById(R.id.textStatus)).setText(
                status != null ? AppUtils.getStatusMessage(status.getObjectId()) : "");
        TextView priceText = (TextView) convertView.findViewById(R.id.textPrice);
        // Rides of the legacy format carry no price.
        if (legacyFormat) {
            // Since the flag is fixed for the adapter, a recycled row never has to be made visible
            // again.
            priceText.setVisibility(View.GONE);
        } else {
            Number price = race.getNumber(Constants.RACE_PRICE);
            // A missing price is formatted as 0.
            priceText.setText(AppUtils.formatCurrency(price != null ? price.floatValue() : 0));
        }
        return convertView;
    }
}
