/*
 * Hands out the activity's default ViewModelProvider.Factory each time it is invoked, as a
 * zero-argument function.
 */
package com.belvetec.ang.onebuck

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
