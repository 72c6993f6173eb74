package com.belvetec.ang.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.util.LogUtil
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a QR code from a picked image and returns its text as RESULT_OK with "SCAN_RESULT";
 * RESULT_CANCELED when nothing was picked or no code was found.
 */
class ScannerActivity : ComponentActivity() {

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val text = uri?.let { decode(it) }
        if (text != null) {
            setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        } else {
            if (uri != null) toastError(R.string.toast_failure)
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) pickImage.launch("image/*")
    }

    private fun decode(uri: Uri): String? = runCatching {
        val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }.onFailure { LogUtil.e("com.example.vpn", "No QR code in the picked image", it) }.getOrNull()
}
