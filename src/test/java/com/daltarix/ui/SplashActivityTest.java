/*
 * Tests the splash screen. After the window gains focus it starts one next screen about three
 * seconds later and finishes, or starts nothing if back is pressed first. The destination depends
 * on session flags. navigateAfterSplash runs the shared timing checks and returns the intent that
 * was started.
 */
package com.daltarix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daltarix.AppTest;
import com.daltarix.DaltarixApplication;
import com.daltarix.MainActivity;
import com.daltarix.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTest {

    private Intent navigateAfterSplash() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.windowFocusChanged(true);
        // Nothing at 2.9 s, and navigation by 3.1 s, so the delay lies between the two.
        idleFor(2900);
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        idleFor(200);
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Focus gained again schedules nothing more.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        idleFor(4000);
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        return next;
    }

    @Test
    public void opensTheMapAfterThreeSecondsUnlessLeftWithBack() {
        assertEquals(MainActivity.class.getName(), navigateAfterSplash().getComponent().getClassName());
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.windowFocusChanged(true);
        // Back before the delay ends must cancel the pending navigation.
        left.get().onBackPressed();
        idleFor(4000);
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void resumesAPendingRequestBeforeARaceInProgress() {
        DaltarixApplication app = (DaltarixApplication) RuntimeEnvironment.getApplication();
        // With both flags set, the pending request wins over the race in progress.
        app.getSession().setRaceInProgress(true);
        app.getSession().setRequestActive(true);
        Intent next = navigateAfterSplash();
        assertEquals(ConfirmarActivity.class.getName(), next.getComponent().getClassName());
        // The resume extra tells ConfirmarActivity to resume the active request.
        assertTrue(next.getBooleanExtra(Constants.EXTRA_RESUME_REQUEST, false));

        // With only the race in progress, the splash goes to tracking and marks that it came from
        // the splash.
        app.getSession().setRequestActive(false);
        next = navigateAfterSplash();
        assertEquals(TrafficCorrida.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(Constants.EXTRA_RACE_FROM_SPLASH, false));
    }
}
