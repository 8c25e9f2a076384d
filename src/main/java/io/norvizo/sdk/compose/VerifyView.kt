package io.norvizo.sdk.compose

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.IntentCompat
import androidx.navigation.compose.rememberNavController
import io.norvizo.sdk.core.VerifyLang
import io.norvizo.sdk.extension.findActivity
import io.norvizo.sdk.logger.WarningLog
import io.norvizo.sdk.logger.logWarning
import io.norvizo.sdk.webview.VerifyWebView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Composable view for a verification session, built on [VerifyWebView].
 *
 * Creates a [VerifyWebView], permission launcher, and NFC tag listener.
 * On update, forwards the latest NFC tag (if any) to the webview.
 *
 * @param sessionId session ID.
 * @param lang UI language. One of [VerifyLang] variants, or `null`.
 * @param tier optional verification tier.
 * @param queryItems optional query parameters passed on to the webview.
 * @param onReady optional callback when the view is loaded and ready to be used.
 * @param onFinish optional callback when the user has finished the process.
 */
@Composable
fun VerifyView(
    sessionId: String,
    lang: VerifyLang? = null,
    tier: String? = null,
    queryItems: Map<String, List<String>>? = null,
    onReady: (() -> Unit)? = null,
    onFinish: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Precondition: the context must resolve to a ComponentActivity, or this cast throws. The
    // new-intent listener and the pending intent both need it.
    val activity = context.findActivity() as ComponentActivity
    val navController = rememberNavController()
    var nfcTag by remember { mutableStateOf<Tag?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Has no replay, so a result emitted while no collector is active is dropped.
    val permissionSharedFlow = remember { MutableSharedFlow<Boolean>() }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { isGranted ->
            if (isGranted[Manifest.permission.CAMERA] != true) {
                logWarning(WarningLog.cameraPermissionNotGranted)
            }
            coroutineScope.launch {
                // An empty result map counts as granted, because all() on no entries is true. A
                // missing camera grant only logs; this aggregate is what the webview receives.
                permissionSharedFlow.emit(isGranted.values.all { it })
            }
        }
    )
    AndroidView(
        factory = { ctx ->
            VerifyWebView(ctx).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                // SINGLE_TOP brings tag intents back to the running activity through onNewIntent,
                // where the listener below picks them up. MUTABLE lets the system add the tag
                // extras.
                val pendingIntent = PendingIntent.getActivity(
                    activity, 0,
                    Intent(activity, activity.javaClass).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ), PendingIntent.FLAG_MUTABLE
                )
                prepare(
                    activity, pendingIntent, permissionLauncher
                )
                // Tied to the composition scope, so collection stops when VerifyView leaves
                // composition.
                coroutineScope.launch {
                    permissionSharedFlow.collect { isGranted ->
                        this@apply.sendPermission(isGranted)
                    }
                }
                launch(sessionId, lang, tier, queryItems, onReady, onFinish)
            }
        },
        update = { view ->
            nfcTag?.let { view.receiveTag(it) }
        }
    )

    // navController is remembered, so the listener is registered once and removed on dispose.
    // Otherwise it would keep the activity reachable.
    DisposableEffect(navController) {
        val listener = androidx.core.util.Consumer<Intent> { intent ->
            if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED ||
                intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
            ) {
                // Tag intents without a Tag extra are ignored. Setting nfcTag reruns update, which
                // forwards the tag.
                IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)
                    ?.let { tag ->
                        nfcTag = tag
                    }
            }
        }
        activity.addOnNewIntentListener(listener)
        onDispose {
            activity.removeOnNewIntentListener(listener)
        }
    }
}
