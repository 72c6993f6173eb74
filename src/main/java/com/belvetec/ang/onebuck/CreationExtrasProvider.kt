/*
 * Returns the producer's CreationExtras when the producer exists and gives a non-null value, and
 * otherwise the activity's default ViewModel creation extras.
 */
package com.belvetec.ang.onebuck

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
