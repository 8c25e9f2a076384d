// Stand-in for the Flutter engine's method channel. A call comes as the list [method, arguments]
// in the standard codec; a success replies [result], a method not implemented an empty reply.
package io.flutter.plugin.common;

import java.util.Collections;
import java.util.List;

import androidx.annotation.NonNull;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
        messenger.setMessageHandler(name, (message, reply) -> {
            List<?> call = (List<?>) codec.decodeMessage(message);
            handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(codec.encodeMessage(Collections.singletonList(result)));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
