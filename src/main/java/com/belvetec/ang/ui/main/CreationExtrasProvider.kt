package com.belvetec.ang.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {
    /**
     * A null producer or no producer falls back to the activity's default extras.
     */
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras = this@CreationExtrasProvider.extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
