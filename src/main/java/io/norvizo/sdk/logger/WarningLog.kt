/*
 * Warning-level log message, with prebuilt instances for a missing camera permission and for NFC
 * being off or absent, printed through logWarning.
 */
package io.norvizo.sdk.logger

import android.Manifest

class WarningLog(override val message: String) : VerifyLog {

    companion object {
        internal val cameraPermissionNotGranted = WarningLog("${Manifest.permission.CAMERA} was not Granted")
        internal val nfcIsNotAvailable =
            WarningLog("This device does not have NFC support. NFC feature will be skipped.")
    }
}
