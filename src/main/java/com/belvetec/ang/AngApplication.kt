package com.belvetec.ang

import android.app.Application
import com.tencent.mmkv.MMKV

/** Sets up storage before any screen, service or receiver reads it. */
class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
