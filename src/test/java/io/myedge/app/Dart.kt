package io.myedge.app

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import io.norvizo.sdk.activity.VerifyActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Plays the Dart side: sends a message on a channel of the app's engine and returns the reply.
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.send(channel: String, message: Any?, codec: MessageCodec<Any> = StandardMessageCodec.INSTANCE): Any? {
    var reply: Any? = null
    flutterEngine.dartExecutor.send(channel, codec.encodeMessage(message)) { reply = codec.decodeMessage(it) }
    return reply
}

// Opens the verification screen that callKyc starts, as Android would.
fun openVerifyScreen(sessionId: String): ActivityController<VerifyActivity> {
    startApp().apply { send("io.myedge.app/kyc_native", listOf("callKyc", sessionId)) }
    return Robolectric.buildActivity(VerifyActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
}

// Plays the page: calls a method of the bridge that the web view exposes to it.
fun WebView.page(method: String, vararg args: Any?) {
    val bridge = shadowOf(this).getJavascriptInterface("__verify_android_client")
    bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
}

// What the page was last told, once the web view has run what it posted.
fun WebView.told(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(this).lastEvaluatedJavascript
}

val Activity.webview: WebView
    get() = findViewById(io.norvizo.sdk.R.id.webview)!!
