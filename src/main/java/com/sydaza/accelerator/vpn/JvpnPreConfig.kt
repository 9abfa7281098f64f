/*
 * Serializable settings for one VPN session, built elsewhere and passed to JvpnService as an
 * Intent extra under JVPN_PRE_CONFIG. mgmtPort, dns and lineId have no defaults, so every caller
 * must supply them.
 */
package com.sydaza.accelerator.vpn

import java.io.Serializable

class JvpnPreConfig(var mgmtIp: String = "",
                         var mgmtPort: Int,
                         var dns: String,
                         var lineId: Long,
                         var sn: String = "",
                         var token: String = "",
                         var androidPackage:String = "",
                         var androidScheme:String = "",
                         var routerTable:String = "",
                         var dlrate: Int = 0,
                         var uprate: Int = 0,
                         var use: Int = 1,
                        var pingIp: String? = ""
) : Serializable
