/*
 * Application that stores itself in inst at onCreate, so code without a Context can reach the
 * shared destination set.
 */
package com.sydaza.accelerator

import android.app.Application
import com.sydaza.accelerator.vpn.DestIp
import java.util.concurrent.ConcurrentHashMap

class MyApp : Application() {
    /**
     * Destinations seen by the VPN relay thread; a concurrent set, since that thread adds to it.
     */
    val ipSet: MutableSet<DestIp> = ConcurrentHashMap.newKeySet()

    override fun onCreate() {
        super.onCreate()
        inst = this
    }

    companion object {
        /**
         * Reading it before onCreate has run throws.
         */
        lateinit var inst: MyApp
    }
}
