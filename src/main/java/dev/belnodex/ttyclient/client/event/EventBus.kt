package dev.belnodex.ttyclient.client.event

import java.util.concurrent.ConcurrentHashMap

/**
 * The client's own events (config reloads, module toggles), delivered to the listeners of the
 * event's exact class. Listeners add themselves to [listeners] directly.
 */
object EventBus {
    val listeners: MutableMap<Class<*>, MutableList<(Any) -> Unit>> = ConcurrentHashMap()

    fun post(event: Any) {
        // A copy, so a listener may register another without upsetting the loop.
        listeners[event.javaClass]?.toList()?.forEach { it(event) }
    }
}
