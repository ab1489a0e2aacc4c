package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game

/** The chat lines among printed console lines, without their "[CHAT] " mark. */
internal fun chat(printed: List<String>) = printed.filter { it.startsWith("[CHAT] ") }.map { it.removePrefix("[CHAT] ") }

/** Types [line] and returns the chat lines printed meanwhile. */
internal fun say(line: String) = chat(Game.run(line))

/** Prints frames (`:screen` or `:hud`) until one matches, bounded like Game.await; each takes a tick. */
internal fun frameUntil(verb: String = ":screen", match: (List<String>) -> Boolean): List<String> {
    var frame = emptyList<String>()
    repeat(200) {
        frame = Game.run(verb)
        if (match(frame)) return frame
    }
    throw AssertionError("no frame matched; last:\n" + frame.joinToString("\n"))
}
