/*
 * Toast helpers: success messages show briefly, error messages for longer.
 */
package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast

fun Context.toastSuccess(resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

fun Context.toastError(resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
}
