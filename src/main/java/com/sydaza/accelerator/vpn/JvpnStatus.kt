/*
 * Immutable holder for a single integer status value.
 */
package com.sydaza.accelerator.vpn

data class JvpnStatus(val status: Int)
