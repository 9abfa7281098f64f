/*
 * Holds one circle menu entry; of its fields, the adapter reads icon and name.
 */
package com.fenrirex.txr.txrappplus.circlemenu

data class FuncBean(
        var icon:String = "",
        var name:String? = null,
        var type:String? = null,
        var status:Boolean? = true,
        var gameTools:Boolean? = false,
        var extra:String? = null,
        var badge:String? =null)
