/*
 * Stores the Application in a static field during onCreate so appContext works without a Context
 * at hand; calling appContext earlier throws.
 */
package com.elrinix.krishnastatus.utilsfile

import android.app.Application
import android.content.Context

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private var instance: MyApplication? = null

        fun appContext(): Context = instance!!.applicationContext
    }
}
