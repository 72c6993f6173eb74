/*
 * Toasts success for a share result of zero and failure for any other value.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.extension.toastSuccess

fun MainActivity.showShareResultToast(result: Int) {
    if (result == 0) {
        toastSuccess(R.string.toast_success)
    } else {
        toastError(R.string.toast_failure)
    }
}
