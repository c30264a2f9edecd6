/*
 * Shows a full-screen splash image, then either forwards straight to MainActivity or, when consent
 * has not been stored, shows a modal consent dialog built entirely in code. Consent is one boolean
 * in private SharedPreferences: agreeing writes true and launches MainActivity, while declining
 * ends the whole task. The dialog text carries clickable spans on the two agreement titles, each
 * opening its URL in an outside viewer. When MainActivity is launched, a data URI from the
 * incoming intent is forwarded with its extras so a link that opened the app still reaches Flutter
 * after the consent step.
 */
package vip.bzdingshe.travel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 原生隐私协议闪屏页。
 * 用白底图片作为首屏，未同意协议时在首屏之上弹出协议对话框，
 * 同意后才进入 MainActivity。
 */
public class PrivacyActivity extends Activity {
    /**
     * isAgreed and the agree button use this same file and key; changing one without the other
     * would make stored consent invisible.
     */
    public static final String PREFS_NAME = "privacy_agreement";
    public static final String KEY_ACCEPTED = "accepted";
    public static final String USER_AGREEMENT_URL = "https://app.example/yhxy.html";
    public static final String PRIVACY_POLICY_URL = "https://app.example/ysxy.html";
    /**
     * Link colour for the policy spans, read through getPrimaryColor.
     */
    public static final int PRIMARY_COLOR = Color.rgb(28, 82, 255);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout is set before the consent check so it stays visible while the posted
        // action waits.
        showSplashImage();

        if (isAgreed()) {
            // Posting defers navigation or the dialog to a later pass of the main-thread queue,
            // after onCreate returns, so the splash content is in place first.
            getWindow().getDecorView().post(() -> openMainActivity());
            return;
        }

        getWindow().getDecorView().post(() -> showPrivacyDialog());
    }

    public final void showSplashImage() {
        FrameLayout splashRoot = new FrameLayout(this);
        splashRoot.setBackgroundColor(Color.WHITE);

        ImageView splashImage = new ImageView(this);
        splashImage.setImageResource(AppResourceIds.DrawableResourceIds.splashImage);
        // CENTER_CROP fills the screen and trims overflowing edges rather than leaving bars; the
        // white root shows only where the image leaves gaps.
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setAdjustViewBounds(false);
        splashRoot.addView(splashImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setContentView(splashRoot);
    }

    public final boolean isAgreed() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return preferences.getBoolean(KEY_ACCEPTED, false);
    }

    public final void showPrivacyDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a tap outside closes the dialog, so the two buttons are its
        // only exits.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(createRoundedBackground(Color.WHITE, 6));

        TextView title = new TextView(this);
        title.setText("隐私政策协议");
        title.setTextColor(Color.rgb(18, 18, 18));
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setPadding(dpToPx(24), dpToPx(28), dpToPx(24), dpToPx(18));
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView message = new TextView(this);
        message.setText(buildPolicyText());
        message.setTextColor(Color.rgb(30, 30, 30));
        message.setTextSize(16);
        message.setGravity(Gravity.START);
        message.setLineSpacing(dpToPx(2), 1.0f);
        // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
        // highlight hides the selection colour a tap would otherwise paint.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setHighlightColor(Color.TRANSPARENT);
        message.setPadding(dpToPx(30), 0, dpToPx(30), dpToPx(24));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.addView(message, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        content.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(238, 238, 238));
        // Height 1 is raw pixels, not dp, giving a one-pixel hairline on every density; the
        // vertical button divider below works the same way.
        content.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        ));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        TextView disagree = createLabel("暂不同意", false);
        disagree.setOnClickListener(view -> {
            dialog.dismiss();
            finishTask();
        });
        // Width 0 with weight 1 on both labels splits the row's remaining width equally on either
        // side of the divider.
        buttons.addView(disagree, new LinearLayout.LayoutParams(0, dpToPx(50), 1));

        View buttonDivider = new View(this);
        buttonDivider.setBackgroundColor(Color.rgb(238, 238, 238));
        buttons.addView(buttonDivider, new LinearLayout.LayoutParams(1, dpToPx(50)));

        TextView agree = createLabel("同意并接受", true);
        agree.setOnClickListener(view -> {
            // apply() writes to disk in the background but updates the in-memory value at once, so
            // a later isAgreed in this process already sees true.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_ACCEPTED, true)
                    .apply();
            dialog.dismiss();
            // The dialog is dismissed before navigating because openMainActivity finishes this
            // activity.
            openMainActivity();
        });
        buttons.addView(agree, new LinearLayout.LayoutParams(0, dpToPx(50), 1));

        content.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(50)
        ));

        dialog.setContentView(content);
        dialog.show();

        // Window attributes are adjusted only after show(), and skipped if the dialog has no
        // window.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners of the white content show
            // through.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Width is 88% of screen width, truncated: a 1080-pixel screen gives 950 (950.4
            // truncated).
            attributes.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            attributes.dimAmount = 0.55f;
            window.setAttributes(attributes);
        }
    }

    public final SpannableString buildPolicyText() {
        // Each title appears twice in this text, so addLinkSpans adds two spans per title.
        String text = "您在使用我们的服务时，我们可能会收集和使用您的相关信息。我们希望通过本《服务协议》及《隐私政策》向您说明，在使用我们的服务时，我们如何收集、使用、储存和分享这些信息，以及我们为您提供的访问、更新、控制和保护这些信息的方式。本《服务协议》及《隐私政策》，希望您仔细阅读，充分理解协议中的内容后再点击同意。";
        SpannableString spannable = new SpannableString(text);
        addLinkSpans(spannable, text, "《服务协议》", USER_AGREEMENT_URL);
        addLinkSpans(spannable, text, "《隐私政策》", PRIVACY_POLICY_URL);
        return spannable;
    }

    // 为 text 中每一处 link 添加可点击的链接样式
    public final void addLinkSpans(SpannableString spannable, String text, String link, String url) {
        // The search resumes at the end of each match, so spans never overlap; when the title is
        // absent, indexOf returns -1 and nothing is added. For example the six-character 《服务协议》
        // found at index s gets a span over [s, s+6) and the next search starts at s+6.
        int start = text.indexOf(link);
        while (start >= 0) {
            int end = start + link.length();
            // Each occurrence gets its own span object, all opening the same url.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUrl(url);
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    // The superclass sets default link styling first; the lines after it then
                    // replace the colour, remove the underline and add fake bold.
                    super.updateDrawState(textPaint);
                    textPaint.setColor(getPrimaryColor());
                    textPaint.setUnderlineText(false);
                    textPaint.setFakeBoldText(true);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(link, end);
        }
    }

    public static int getPrimaryColor() {
        return PRIMARY_COLOR;
    }

    public final void openUrl(String url) {
        try {
            // Only ActivityNotFoundException is caught, shown as a short toast while the dialog
            // stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "无法打开协议链接", Toast.LENGTH_SHORT).show();
        }
    }

    public final void finishTask() {
        // finishAndRemoveTask closes this activity and also removes its task from the recent-apps
        // list.
        finishAndRemoveTask();
    }

    @Override
    public void onBackPressed() {
        // Back skips the superclass behaviour and ends the task, the same as declining.
        finishTask();
    }

    public final TextView createLabel(String text, boolean primary) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(Color.rgb(18, 18, 18));
        label.setTextSize(15);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        // Only the primary label is bold; both use the same dark text on white.
        label.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        label.setBackgroundColor(Color.WHITE);
        return label;
    }

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radiusDp));
        return background;
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 50 dp at density 2.75 gives
        // 137.5 + 0.5 = 138.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity already runs in the target task, the activities above it
        // are closed instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Launch data must be copied before startActivity so MainActivity receives it in its
        // starting intent.
        copyLaunchData(intent);
        startActivity(intent);
        // Finishing here means back from MainActivity does not return to this splash screen.
        finish();
    }

    // 将启动 Intent 携带的链接数据与附加参数转交给 MainActivity
    public final void copyLaunchData(Intent target) {
        Intent launchIntent = getIntent();
        Uri uri = launchIntent == null ? null : launchIntent.getData();
        // Without a data URI nothing is copied, so a plain launch passes no action or extras; with
        // one, the action becomes ACTION_VIEW whatever the incoming action was, and every incoming
        // extra is copied.
        if (uri == null) return;
        target.setAction(Intent.ACTION_VIEW);
        target.setData(uri);
        target.putExtras(launchIntent);
    }
}
