package dev.belnodex.ttyclient.client.modules.notifications

import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.client.modules.ClientModule

/** HUD notifications, shown by [NotificationManager]; config in `config/modules/notifications.jsonc`. */
object NotificationsModule : ClientModule("notifications", "config/modules/notifications.jsonc") {
    /** Defaults until [load] reads the file. */
    var config = NotificationsConfig()
        private set

    override var enabled: Boolean
        get() = config.enabled
        set(value) { config.enabled = value }

    override fun load() {
        config = ConfigManager.loadFile(configPath, NotificationsConfig::class.java)
    }

    /** Shows a sample, so the user can see where and for how long notifications appear. */
    override fun trigger() {
        NotificationManager.show("Notifications", "This is a test notification.")
    }
}
