// Stand-in for Flutter's messenger: it keeps each channel's handler and delivers a call from the
// Dart side to it, without encoding the call to bytes.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side on channel; a channel with no handler replies notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler before send returns, unlike Flutter's asynchronous, byte-encoded
            // messaging.
            handler.onMethodCall(call, result);
        }
    }
}
