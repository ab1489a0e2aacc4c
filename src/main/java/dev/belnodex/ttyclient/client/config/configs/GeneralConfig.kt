/*
 * Holds the command prefix, which CommandManager reads on every use, not once.
 */
package dev.belnodex.ttyclient.client.config.configs

import dev.belnodex.ttyclient.client.config.Comment

/** `config/general.jsonc`. */
class GeneralConfig {
    @Comment("Chat lines starting with this run a client command instead of being sent")
    var prefix: String = "."
}
