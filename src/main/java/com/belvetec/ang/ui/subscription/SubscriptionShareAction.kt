/*
 * Lists the ways a subscription can be shared, each with its string-resource label.
 */
package com.belvetec.ang.ui.subscription

import com.belvetec.ang.R

internal enum class SubscriptionShareAction(val labelRes: Int) {
    QRCode(R.string.share_subscription_qrcode),
    Clipboard(R.string.share_subscription_clipboard)
}
