/*
 * Names a traffic destination by address, protocol label and port. Equality and hashing use all
 * three fields, so repeated packets to one endpoint become a single set entry.
 */
package com.sydaza.accelerator.vpn

data class DestIp(
    var ip: String,
    var type: String,
    var port: Int,
) {
    override fun hashCode(): Int {
        return ip.hashCode() + type.hashCode() + port.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is DestIp && ip == other.ip && type == other.type && port == other.port
    }
}
