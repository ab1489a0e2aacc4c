package dev.belnodex.ttyclient.client.scripting

/**
 * The fields are volatile, so a write on one thread is seen on the others. any() is true while at
 * least one flag is set.
 */
class ScriptInput {
    @Volatile var forward = false
    @Volatile var backward = false
    @Volatile var left = false
    @Volatile var right = false
    @Volatile var jump = false
    @Volatile var sneak = false
    @Volatile var sprint = false

    fun any(): Boolean = forward || backward || left || right || jump || sneak || sprint
    fun reset() {
        forward = false; backward = false; left = false; right = false
        jump = false; sneak = false; sprint = false
    }
}
