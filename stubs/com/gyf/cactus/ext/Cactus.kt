// Stand-in for the keep-alive library com.gyf.cactus (no registry here serves it): cactus { … }
// plays the configured music every interval and calls the work callbacks each time, until
// cactusUnregister() stops it and calls the stop callbacks. The foreground notification that the
// settings describe is posted by the caller's own service, so it is only kept here.
package com.gyf.cactus.ext

import android.app.PendingIntent
import android.content.Context
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.util.Log

class CactusConfig {
    internal var notificationId = 0
    internal var notificationIntent: PendingIntent? = null
    internal var notificationTitle = ""
    internal var notificationIcon = 0
    internal var notificationContent = ""
    internal var music = 0
    internal var interval = 0L
    internal var debug = false
    internal val works = mutableListOf<(Int) -> Unit>()
    internal val stops = mutableListOf<() -> Unit>()

    fun setServiceId(id: Int) { notificationId = id }
    fun setPendingIntent(intent: PendingIntent) { notificationIntent = intent }
    fun setTitle(title: String) { notificationTitle = title }
    fun setSmallIcon(icon: Int) { notificationIcon = icon }
    fun setContent(content: String) { notificationContent = content }
    fun setMusicId(musicId: Int) { music = musicId }
    fun setMusicInterval(millis: Long) { interval = millis }
    fun isDebug(enabled: Boolean) { debug = enabled }

    /** work gets how many times the music has played so far; stop runs on cactusUnregister. */
    fun addCallback(stop: () -> Unit, work: (Int) -> Unit) {
        stops += stop
        works += work
    }
}

private class KeepAlive(context: Context, val config: CactusConfig) : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private val soundPool = SoundPool.Builder().setMaxStreams(1).build()
    private val sound = soundPool.load(context, config.music, 1)
    private var times = 0

    override fun run() {
        soundPool.play(sound, 1f, 1f, 0, 0, 1f)
        times++
        if (config.debug) Log.d("Cactus", "keep-alive music played $times times")
        config.works.forEach { it(times) }
        handler.postDelayed(this, config.interval)
    }

    fun start() = handler.post(this)

    fun stop() {
        handler.removeCallbacks(this)
        soundPool.release()
        config.stops.forEach { it() }
    }
}

private var keepAlive: KeepAlive? = null

fun Context.cactus(block: CactusConfig.() -> Unit) {
    cactusUnregister()
    keepAlive = KeepAlive(this, CactusConfig().apply(block)).also { it.start() }
}

fun Context.cactusUnregister() {
    keepAlive?.stop()
    keepAlive = null
}
