/*
 * Tests MainActivity's method channel under Robolectric by sending calls through the engine's
 * messenger, just as the Dart side would, and reading the reply together with what the shadow
 * package manager and shadow activity recorded. The messenger runs the handler before send
 * returns, so call can hand back the reply at once. Each test starts from a freshly set-up
 * activity.
 */
package vip.bzdingshe.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity.
     * setup() takes that activity through create, start and resume, so whatever it registers while
     * being created is in place before the first call.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * This is not reset between calls, so a handler that never replies makes call return the
     * previous reply, or this sentinel on the first call.
     */
    private Object reply = "no reply";

    /** Calls the channel as the Dart side does, through the engine's messenger. */
    private Object call(String method, Map<String, Object> arguments) {
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(MainActivity.APP_UPDATE_CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply = result;
                    }

                    @Override
                    public void notImplemented() {
                        reply = "notImplemented";
                    }
                });
        // Reading reply here works only because the reply arrives before send returns. A reply
        // posted for later would leave the old value.
        return reply;
    }

    private Object openStore(String url, String packageName) {
        // Both keys are always put, even with null values, so the handler sees a present key that
        // maps to null rather than a missing one.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", url);
        arguments.put("packageName", packageName);
        return call("openAndroidStore", arguments);
    }

    @Test
    public void installInfoCarriesDeviceAndKnownInstallSource() {
        // Null arguments are passed on as they are, so this reply needs no arguments.
        Map<?, ?> info = (Map<?, ?>) call("getAndroidInstallInfo", null);
        assertEquals(Build.MANUFACTURER, info.get("manufacturer"));
        assertEquals(Build.MODEL, info.get("deviceModel"));
        assertEquals(Build.VERSION.RELEASE, info.get("osVersion"));
        // No installer is set by default, so the key is left out rather than sent as null.
        assertFalse(info.containsKey("installSource"));

        // A whitespace-only installer name is treated the same as none, so the handler must trim
        // or blank-check it.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, " ");
        assertFalse(((Map<?, ?>) call("getAndroidInstallInfo", null)).containsKey("installSource"));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        assertEquals("com.android.vending", ((Map<?, ?>) call("getAndroidInstallInfo", null)).get("installSource"));
    }

    @Test
    public void openAndroidStoreOpensUrlInGivenPackage() {
        // The padded URL is opened trimmed, and the package name limits the intent to that app.
        assertEquals(true, openStore(" market://details?id=vip.bzdingshe.travel ", "com.android.vending"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=vip.bzdingshe.travel", opened.getDataString());
        assertEquals("com.android.vending", opened.getPackage());

        // A blank package name leaves the intent unrestricted, so the system may pick any handler.
        assertEquals(true, openStore("https://app.example/", " "));
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void openAndroidStoreRepliesFalseForBlankUrlOrNoApp() {
        assertEquals(false, openStore(" ", null));
        // Null arguments, and with them a null url, also give false without a crash.
        assertEquals(false, call("openAndroidStore", null));
        // Neither failed call started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // the handler turns that into a false reply.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, openStore("market://details?id=vip.bzdingshe.travel", "com.android.vending"));
    }

    @Test
    public void unknownMethodRepliesNotImplemented() {
        // The channel has a handler, so this notImplemented comes from the handler turning away an
        // unknown method name.
        assertEquals("notImplemented", call("checkUpdate", null));
    }
}
