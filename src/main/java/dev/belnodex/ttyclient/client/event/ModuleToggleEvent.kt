package dev.belnodex.ttyclient.client.event

import dev.belnodex.ttyclient.client.modules.ClientModule

/** [module] was switched on or off; [enabled] is the state asked for. */
class ModuleToggleEvent(val module: ClientModule, val enabled: Boolean)
