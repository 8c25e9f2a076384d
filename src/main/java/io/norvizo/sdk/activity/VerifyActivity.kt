/*
 * Hosts the verification web view for one session. onCreate inflates the layout, then gives the
 * web view a pending intent back to this activity and the permission launcher before launching the
 * session, so both exist when the page asks for NFC or the camera. Tag intents later return
 * through onNewIntent and go to the same web view, and the session's end finishes the activity.
 */
package io.norvizo.sdk.activity

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import io.norvizo.sdk.core.VerifyLang
import io.norvizo.sdk.databinding.ActivityVerifyBinding
import io.norvizo.sdk.logger.WarningLog
import io.norvizo.sdk.logger.logWarning

/**
 * Verification screen: runs the session named by the "sessionId" and "lang" extras in a
 * [io.norvizo.sdk.webview.VerifyWebView], the same way as the VerifyView composable.
 */
class VerifyActivity : ComponentActivity() {
    private lateinit var binding: ActivityVerifyBinding

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires. The page is told true only when every requested permission was granted: camera
     * denied with NFC granted logs a warning and sends false.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        if (isGranted[Manifest.permission.CAMERA] != true) {
            logWarning(WarningLog.cameraPermissionNotGranted)
        }
        binding.webview.sendPermission(isGranted.values.all { it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVerifyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // SINGLE_TOP brings tag intents back to this activity through onNewIntent. MUTABLE lets
        // the system add the tag extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )
        binding.webview.prepare(this, pendingIntent, permissionLauncher)
        // The sessionId extra is required, and !! throws without it; lang may be absent.
        binding.webview.launch(
            intent.getStringExtra("sessionId")!!,
            IntentCompat.getSerializableExtra(intent, "lang", VerifyLang::class.java),
            onFinish = ::finish
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the two tag actions are handled, and an intent without a tag extra is ignored.
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
        ) {
            IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)
                ?.let { binding.webview.receiveTag(it) }
        }
    }
}
