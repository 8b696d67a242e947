/*
 * Diagnostic run rather than an assertion. It launches the manifest's launcher activity, lets the
 * splash hand over, and opens the activity the splash started. It then prints that screen's
 * visible view tree to standard output.
 */
package com.daltarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a launcher does and prints what its first screen after the splash shows. */
public class AppStart extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.daltarix");
        ActivityController<Activity> splash = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        splash.windowFocusChanged(true);
        // Advances the main looper's clock by 3 s so that work the splash posted with a delay up
        // to that long runs.
        idleFor(3000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        idleFor(10);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "");
    }

    private void print(View view, String indent) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)") : "";
        // Views with neither an id nor text are not printed, but their children are still visited.
        if (view.getId() != View.NO_ID || !text.isEmpty()) {
            // Entry names are looked up only for ids whose top byte is 0x7f, the app's own
            // resources. An id such as 2 set by setId, or a framework id, is printed without a
            // name.
            System.out.println(indent + view.getClass().getSimpleName()
                    + (view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " " + view.getResources().getResourceEntryName(view.getId()) : "") + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
