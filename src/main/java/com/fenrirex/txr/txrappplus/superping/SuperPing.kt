/*
 * Runs the system ping command for a host and returns the whole-millisecond part of the average
 * round-trip time, read from the summary line of the output.
 */
package com.fenrirex.txr.txrappplus.superping

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 获取ping的延迟
 */
object SuperPing {
    fun ping(ip: String?, count: Int): String? {
        // 以参数数组执行，避免地址中的空格被拆成额外参数
        val p = Runtime.getRuntime().exec(arrayOf("ping", "-c", count.toString(), "$ip"))
        val reader = BufferedReader(InputStreamReader(p.inputStream))
        var result: String = ""
        var pingTime: String
        // readLines blocks until ping closes its output, so the call lasts about count probe
        // intervals.
        for (pingLine in reader.readLines()) {
            if (pingLine.contains("avg")) {
                // Searching from index 20 skips the slashes in the label, so from "10.1/20.4/30.9"
                // the slice is "20".
                val start = pingLine.indexOf("/", 20)
                val end = pingLine.indexOf(".", start)
                pingTime = "延迟:${pingLine.substring(start + 1, end)}"
                // 截取平均时延，打印出来
                println(pingTime)
                result = pingLine.substring(start + 1, end)
            }
        }
        p.destroy()
        // Empty when no line contains "avg".
        return result
    }
}
