/*
 * Checks the first-run privacy flow by launching whatever the manifest's launcher entry names,
 * through StartApp.launch. On a first run the launch must show a white splash view and a dialog
 * that back and outside touches cannot dismiss, with policy links that open URLs. Agree stores a
 * flag in SharedPreferences and goes on to MainActivity, while disagree ends the task without
 * storing anything. Later launches read that flag and skip the dialog. Because the test has no
 * view ids, it finds dialog views by the start of their text. Robolectric resets preferences,
 * dialogs and toasts between tests.
 */
package vip.bzdingshe.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vip.bzdingshe.travel.StartApp.launch;
import static vip.bzdingshe.travel.StartApp.launchIntent;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the flag is already stored when the activity launched next
     * reads it.
     */
    private void agreeEarlier() {
        app.getSharedPreferences(PrivacyActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrivacyActivity.KEY_ACCEPTED, true).commit();
    }

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * TextView whose text starts with prefix, or null. Buttons are TextViews, so this also finds
     * them by their labels.
     */
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group skips the
        // loop without a failed cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static View dialogView() {
        // This throws a NullPointerException when no dialog has been shown yet, so call it only
        // after a launch that shows one.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void firstLaunchShowsSplashAndUncancelablePrivacyDialog() throws Exception {
        Activity activity = launch(launchIntent());
        assertTrue(activity instanceof PrivacyActivity);
        // The content frame's first child is expected to be the splash layout, with the image as
        // its first child.
        ViewGroup splash = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.WHITE, ((ColorDrawable) splash.getBackground()).getColor());
        ImageView image = (ImageView) splash.getChildAt(0);
        // A positive intrinsic width shows that an actual bitmap was decoded, not an empty
        // drawable.
        assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        assertEquals(AppResourceIds.DrawableResourceIds.splashImage, shadowOf(image.getDrawable()).getCreatedFromResId());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策协议", find(dialogView(), "隐私").getText().toString());
        assertTrue(find(dialogView(), "暂不同意") != null && find(dialogView(), "同意并接受") != null);
        Spanned policy = (Spanned) find(dialogView(), "您在使用").getText();
        StringBuilder linked = new StringBuilder();
        // This joins the text under every clickable span. The expected string means each of the
        // two documents is linked twice in the body.
        for (ClickableSpan span : policy.getSpans(0, policy.length(), ClickableSpan.class)) {
            linked.append(policy.subSequence(policy.getSpanStart(span), policy.getSpanEnd(span)));
        }
        assertEquals("《服务协议》《服务协议》《隐私政策》《隐私政策》", linked.toString());
        // Back is sent to the dialog itself, and it stays showing, so the dialog is not
        // cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void policyLinksOpenTheirUrlsOrToastWithoutApp() throws Exception {
        Activity activity = launch(launchIntent());
        TextView policy = find(dialogView(), "您在使用");
        Spanned text = (Spanned) policy.getText();
        // getNextStartedActivity consumes each intent, so each pass checks only the intent its own
        // click started. A span whose text is the service agreement title expects
        // USER_AGREEMENT_URL, and every other span expects PRIVACY_POLICY_URL.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(policy);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            String link = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            assertEquals(link.equals("《服务协议》") ? PrivacyActivity.USER_AGREEMENT_URL : PrivacyActivity.PRIVACY_POLICY_URL,
                    opened.getDataString());
        }

        // With no activity to resolve the URL, startActivity throws. The activity must catch that
        // and show the toast instead.
        shadowOf(app).checkActivities(true);
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(policy);
        assertEquals("无法打开协议链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreeStoresAcceptanceAndOpensMainActivity() throws Exception {
        Activity activity = launch(launchIntent());
        find(dialogView(), "同意并接受").performClick();
        assertTrue(app.getSharedPreferences(PrivacyActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PrivacyActivity.KEY_ACCEPTED, false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Exact equality means no flags other than NEW_TASK and CLEAR_TOP may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeOrBackEndsTheTask() throws Exception {
        Activity activity = launch(launchIntent());
        find(dialogView(), "暂不同意").performClick();
        assertTrue(activity.isFinishing());
        // contains, not getBoolean, shows that disagreeing writes nothing at all, not even false.
        assertFalse(app.getSharedPreferences(PrivacyActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .contains(PrivacyActivity.KEY_ACCEPTED));

        // A second launch in the same test still sees no stored flag, so the dialog is shown
        // again. onBackPressed goes to the activity directly, not to the dialog.
        Activity again = launch(launchIntent());
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void returningUserGoesStraightToMainActivity() throws Exception {
        agreeEarlier();
        Activity activity = launch(launchIntent());
        // A returning user never sees a dialog, and the activity forwards at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchDataIsHandedOnOnlyWithUri() throws Exception {
        agreeEarlier();
        // With a data URI, the action, the URI and the extras are all passed on to the next
        // activity.
        Intent withUri = launchIntent().setData(Uri.parse("bzdingshe://trip/7")).putExtra("from", "push");
        Intent started = shadowOf(launch(withUri)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("bzdingshe://trip/7", started.getDataString());
        assertEquals("push", started.getStringExtra("from"));

        Intent withoutUri = launchIntent().putExtra("from", "push");
        started = shadowOf(launch(withoutUri)).getNextStartedActivity();
        // Without a URI nothing is passed on: the extra set on the launch intent is dropped, and
        // getExtras is null.
        assertNull(started.getData());
        assertNull(started.getExtras());
    }
}
