/*
 * Starts ScannerActivity for a result and passes the scanned text to the callback given to launch.
 * It passes null instead when the result code is not RESULT_OK, then clears the callback.
 */
package com.belvetec.ang.helper

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.belvetec.ang.ui.ScannerActivity

class QRCodeScannerHelper(private val activity: ComponentActivity) {
    private var scanCallback: ((String?) -> Unit)? = null

    private val scanLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            scanCallback?.invoke(result.data?.getStringExtra("SCAN_RESULT"))
        } else {
            scanCallback?.invoke(null)
        }
        scanCallback = null
    }

    fun launch(onResult: (String?) -> Unit) {
        // Only one callback is held, so a second launch before a result arrives replaces the
        // first, which then never fires.
        scanCallback = onResult
        // Launch internal ScannerActivity
        scanLauncher.launch(Intent(activity, ScannerActivity::class.java))
    }
}
