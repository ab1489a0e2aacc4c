/*
 * Holds the notifications on/off switch, on by default; NotificationsModule's enabled property
 * reads and writes it.
 */
package dev.belnodex.ttyclient.client.modules.notifications

import dev.belnodex.ttyclient.client.config.Comment

class NotificationsConfig {
    @Comment("Show notifications (tty.alert) on the HUD")
    var enabled: Boolean = true
}
