/*
 * Holds the tunnel address, mask and data endpoint that the native layer returns on connect.
 */
package com.sydaza.accelerator.vpn

import java.io.Serializable

data class JvpnConfig(
    var mVpnIp: String,
    var mDataIp: String,
    var mDataPort: Int,
    var mMask: String,
    var mMaskLen: Int,
): Serializable
