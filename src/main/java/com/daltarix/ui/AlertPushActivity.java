/*
 * Shows the text of a push alert: it reads the JSON string carried in the com.parse.Data extra,
 * puts its alert field into the text view, and lets the return button act like Back.
 */
package com.daltarix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltarix.BaseActivity;
import com.daltarix.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertPushActivity extends  BaseActivity {

    private TextView alertText;
    private Button returnButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.alert_push_activity);

        alertText = (TextView)findViewById(R.id.textAlert);
        String data = getIntent().getExtras().getString("com.parse.Data");
        // If the JSON cannot be parsed or has no alert field, the error is printed and the text
        // view keeps its layout text.
        try {
            JSONObject json = new JSONObject(data);
            String message = json.getString("alert");
            alertText.setText(message);
        } catch (JSONException e){
            e.printStackTrace();
        }
        returnButton = (Button)findViewById(R.id.btReturn);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


}
