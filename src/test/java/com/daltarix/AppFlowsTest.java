/*
 * End-to-end checks under Robolectric. An opened push is routed through the manifest and
 * PushReceiver to AlertPushActivity, which shows its alert. AppUtils.openUpdateScreen leads to the
 * store link, and AppUtils.logout clears the Parse user and opens the login screen.
 */
package com.daltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.daltarix.ui.AlertPushActivity;
import com.daltarix.ui.LoginActivity;
import com.daltarix.ui.UpdateAppAcitvity;
import com.daltarix.utils.AppUtils;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppFlowsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openedPushShowsItsAlertUntilReturn() {
        Intent push = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, "{\"alert\":\"Corrida grátis hoje\"}");
        // Resolves the manifest's receivers for the push-open action in this package and expects
        // PushReceiver first.
        assertEquals(PushReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(new Intent(push).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals(AlertPushActivity.class, new PushReceiver().getActivity(app, push));

        // setup() takes the activity through create, start and resume, so the alert text from the
        // push's JSON is already on screen.
        AlertPushActivity alert = Robolectric.buildActivity(AlertPushActivity.class, push).setup().get();
        assertEquals("Corrida grátis hoje", ((TextView) alert.findViewById(R.id.textAlert)).getText().toString());
        alert.findViewById(R.id.btReturn).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void updateScreenOpensTheStorePage() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUtils.openUpdateScreen(main);
        assertTrue(main.isFinishing());
        // The finishing caller together with the recorded started intent shows that
        // openUpdateScreen replaces the current screen.
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAppAcitvity.class.getName(), update.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(UpdateAppAcitvity.class, update).setup().get();
        screen.findViewById(R.id.btUpdate).performClick();
        // The first recorded intent must be the market: one, so the web fallback is not reached
        // here.
        assertEquals("market://details?id=com.daltarix", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        signUp("sair", false);
        AppUtils.logout(app);
        // Logout completes on the main looper after Parse answers, so the test polls until an
        // activity start is recorded.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
    }
}
