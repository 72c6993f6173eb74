/*
 * Returns the given activity's ViewModelStore each time it is invoked, as a zero-argument
 * function.
 */
package com.belvetec.ang.onebuck

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
