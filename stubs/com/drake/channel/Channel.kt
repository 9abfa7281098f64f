// Stand-in for the event bus com.drake.channel (no registry here serves it): sendEvent hands each
// event to every receiver registered in `receivers`, on the sending thread.
package com.drake.channel

import java.util.concurrent.CopyOnWriteArrayList

val receivers = CopyOnWriteArrayList<(Any) -> Unit>()

fun sendEvent(event: Any) {
    receivers.forEach { it(event) }
}
