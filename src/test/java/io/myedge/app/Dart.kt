package io.myedge.app

import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import org.robolectric.Robolectric

// Plays the Dart side: sends a message on a channel of the app's engine and returns the reply.
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.send(channel: String, message: Any?, codec: MessageCodec<Any> = StandardMessageCodec.INSTANCE): Any? {
    var reply: Any? = null
    flutterEngine.dartExecutor.send(channel, codec.encodeMessage(message)) { reply = codec.decodeMessage(it) }
    return reply
}
