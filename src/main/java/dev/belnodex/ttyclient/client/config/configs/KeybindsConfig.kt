/*
 * Maps combo text to commands, which KeybindManager.load parses and registers as hotkeys.
 */
package dev.belnodex.ttyclient.client.config.configs

import dev.belnodex.ttyclient.client.config.Comment

/** `config/keybinds.jsonc`. */
class KeybindsConfig {
    @Comment(
        "Key combo -> client command, typed without the prefix",
        "Combos join ctrl, shift, alt and one key with '+', e.g. \"Ctrl+Shift+K\": \"wiki\"",
    )
    /**
     * A user's map replaces this one whole when merged.
     */
    var binds: MutableMap<String, String> = mutableMapOf()
}
