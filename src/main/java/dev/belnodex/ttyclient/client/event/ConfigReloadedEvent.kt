package dev.belnodex.ttyclient.client.event

/** A config file was read again; [path] is relative to the client's folder, e.g. "config/theme.jsonc". */
class ConfigReloadedEvent(val path: String)
