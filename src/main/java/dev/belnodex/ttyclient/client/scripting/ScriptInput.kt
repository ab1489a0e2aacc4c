/*
 * Holds seven movement flags that scripts can turn on. merge ORs another set into this one, so a
 * flag stays true once any source sets it, and only reset clears the flags. Each flag is
 * @Volatile, so a write on one thread is visible to reads on another.
 */
package dev.belnodex.ttyclient.client.scripting

class ScriptInput {
    @Volatile var forward  = false
    @Volatile var backward = false
    @Volatile var left     = false
    @Volatile var right    = false
    @Volatile var jump     = false
    @Volatile var sneak    = false
    @Volatile var sprint   = false

    fun any() = forward || backward || left || right || jump || sneak || sprint

    /**
     * This only ever sets flags and never clears one; call reset first to rebuild the state from
     * fresh sources.
     */
    fun merge(other: ScriptInput) {
        forward  = forward  || other.forward
        backward = backward || other.backward
        left     = left     || other.left
        right    = right    || other.right
        jump     = jump     || other.jump
        sneak    = sneak    || other.sneak
        sprint   = sprint   || other.sprint
    }

    fun reset() {
        forward = false; backward = false; left = false; right = false
        jump = false; sneak = false; sprint = false
    }
}
