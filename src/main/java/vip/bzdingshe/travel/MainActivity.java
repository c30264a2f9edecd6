/*
 * Exposes two Android capabilities to Dart over one MethodChannel registered when the Flutter
 * engine is configured. getAndroidInstallInfo returns a map of installer package, manufacturer,
 * model and OS release, all read fresh on each call; openAndroidStore fires an ACTION_VIEW intent,
 * optionally limited to one package, and reports whether an activity was started. Any other method
 * name gets notImplemented. The exceptions these methods catch become a missing map entry or false
 * instead of an error on the channel.
 */
package vip.bzdingshe.travel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter 宿主入口
 *
 * {@link #configureFlutterEngine} 注册 MethodChannel，
 * 向 Dart 侧提供两项 Android 侧能力：
 * - 收集当前安装渠道、厂商、机型和系统版本等信息；
 * - 调用 `Intent.ACTION_VIEW` 拉起目标商店或链接页面，返回是否成功拉起。
 *
 * 所有安装信息都在每次调用时动态读取。
 */
public class MainActivity extends FlutterActivity {
    /**
     * The Dart side must open a channel with exactly this name to reach the handler below.
     */
    public static final String APP_UPDATE_CHANNEL = "vip.bzdingshe.travel/app_update";

    /*
     * 1. 从 Binary Messenger 创建 MethodChannel
     * 2. 根据 call.method 将 Flutter 侧调用交由 Android 侧执行
     * 3. 执行结果通过 result.success(data) 返回
     * 4. 未知方法返回 result.notImplemented()
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The superclass call runs first so plugin setup is done before this channel is added to
        // the same engine's messenger.
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), APP_UPDATE_CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getAndroidInstallInfo":
                    result.success(collectInstallInfo());
                    break;
                case "openAndroidStore":
                    // Arguments are read by key from the call; a missing key gives null, which
                    // openAppStore treats as no URL or no package restriction.
                    result.success(openAppStore(
                            call.argument("url"),
                            call.argument("packageName")
                    ));
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    public final Map<String, Object> collectInstallInfo() {
        Map<String, Object> result = new HashMap<>();
        String installSource = getInstallSource();
        // installSource is left out entirely when null or blank, so Dart must treat that key as
        // optional; the other three keys are always put.
        if (installSource != null && !installSource.trim().isEmpty()) {
            result.put("installSource", installSource);
        }
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("deviceModel", Build.MODEL);
        result.put("osVersion", Build.VERSION.RELEASE);
        return result;
    }

    public final String getInstallSource() {
        try {
            PackageManager packageManager = getPackageManager();
            // API 30 and later use getInstallSourceInfo, older releases getInstallerPackageName;
            // either can return null when no installer was recorded, which collectInstallInfo then
            // drops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return packageManager.getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            }
            return packageManager.getInstallerPackageName(getPackageName());
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return null;
        }
    }

    /*
     * setPackage("PACKAGE") 将这个 Intent 限制在指定 APP；
     * 目标无法打开时 startActivity() 抛出异常，此处捕捉后返回 false。
     */
    public final boolean openAppStore(String url, String packageName) {
        // A null or blank URL returns false before any intent is built.
        if (url == null || url.trim().isEmpty()) return false;

        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url.trim())
            );

            // A blank package name leaves the intent open to any handler, such as a browser; a
            // non-blank one limits it to that app, and if that app cannot handle it startActivity
            // throws ActivityNotFoundException, giving false.
            if (packageName != null && !packageName.trim().isEmpty()) {
                intent.setPackage(packageName.trim());
            }

            startActivity(intent);
            // true means only that an activity was launched, not that the target page loaded.
            return true;

        } catch (
                ActivityNotFoundException |
                SecurityException |
                IllegalArgumentException ignored) {
            return false;
        }
    }
}
