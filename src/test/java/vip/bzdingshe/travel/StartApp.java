/*
 * PrivacyActivityTest uses launchIntent and launch, so every test starts from the manifest's
 * launcher entry instead of naming an activity. The start test asserts nothing. It prints the
 * dialog text or the next activity, and fails only if the launch itself throws.
 */
package vip.bzdingshe.travel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does, in Robolectric, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER entry, found by the PackageManager. */
    static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // This returns null when the manifest has no MAIN/LAUNCHER entry for this package, and
        // launch would then fail on getComponent.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Sets up the activity that intent names and runs what it posted. */
    static Activity launch(Intent intent) throws Exception {
        // The activity class comes by name from the intent's component. asSubclass throws if that
        // class is not an Activity. The intent is passed on, so getIntent in the activity returns
        // it.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Runs the work the activity posted to the main looper during setup, so posted dialogs and
        // started activities exist before callers look for them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(launchIntent());
        System.out.println("Started " + activity.getLocalClassName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // There is no dialog when the user has already agreed, so this checks for null first.
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // This is null when the activity started nothing, for example while a dialog waits for an
        // answer.
        if (next != null) {
            System.out.println("Went on to " + next.getComponent().getShortClassName());
        }
    }

    /**
     * Walks depth-first and prints only TextViews, button labels included. Other leaf views are
     * skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
