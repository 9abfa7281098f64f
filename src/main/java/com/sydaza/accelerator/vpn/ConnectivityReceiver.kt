/*
 * Receives broadcasts that carry a connection state, logs that state and branches on four known
 * values; only the idle branch reads anything more, an error code that defaults to 0.
 */
package com.sydaza.accelerator.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context?, intent: Intent) {
        // toString() turns a missing extra into the text "null", which matches no branch.
        val state = intent.getSerializableExtra("connection_state").toString()
        Log.d("**************", state)
        when (state) {
            "CONNECTED" -> {}
            "CONNECTING" -> {}
            "DISCONNECTING" -> {}
            "IDLE" -> {
                val errorCode = intent.getIntExtra("err", 0)
            }
        }
    }
}
