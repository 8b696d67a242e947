package com.daltarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.daltarix.ui.AlertPushActivity;
import com.parse.ParsePushBroadcastReceiver;

// Opened pushes go to AlertPushActivity, which reads their "com.parse.Data".
public class PushReceiver extends ParsePushBroadcastReceiver {
    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return AlertPushActivity.class;
    }
}
