/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper layers one base context at a
 * time, and throws IllegalStateException when the chain ends without one.
 */
package io.norvizo.sdk.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the [ContextWrapper] chain to find the hosting [Activity].
 */
internal fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    error("VerifyWebView should be in the context of an Activity")
}
