/*
 * Checks that a watch script hears each game event the client forwards, in the order the test
 * provokes them. It also checks that sendChat and sendCommand handlers can keep a line from going
 * out by setting the global cancelled. Each provoked event is awaited before the next, so a lost
 * event fails at its own step. Leaving the server both fires disconnect and stops the watch
 * script.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScriptEventsTest {
    @Test
    fun `a watch script hears the game's events and cancels outgoing lines, and leaving stops it`() {
        // Not connected at the start (joining while connected would disconnect and stop the script),
        // full health and an empty slot 20.
        for (line in listOf(":leave", ":respawn", ":give minecraft:air 1 20")) Game.run(line)
        Game.script("T2Evt.lua", """
            -- tty, type=watch
            local function say(...) tty.chat(table.concat({ "T2Evt", ... }, " ")) end
            local once = {}
            local function first(name) if not once[name] then once[name] = true say(name) end end
            for _, name in ipairs({ "join", "disconnect", "death", "respawn", "attack", "interact", "effectRemove" }) do
                tty.on(name, function(...) say(name, ...) end)
            end
            tty.on("chat", function(m) say("chat", m) end)
            tty.on("key", "ctrl+k", function() say("key") end)
            tty.on("damage", function(lost, hp) say("damage", lost, hp) end)
            tty.on("itemPickup", function(id, n, slot) say("itemPickup", id, n, slot) end)
            tty.on("effectAdd", function(id, amp) say("effectAdd", id, amp) end)
            tty.on("sendChat", function(m) say("sendChat", m) cancelled = m == "T2Evt secret" end)
            tty.on("sendCommand", function(c) say("sendCommand", c) cancelled = c == "t2evt" end)
            -- Last, so a tick heard means every handler is in place.
            tty.on("tick", function() first("tick") end)
            tty.on("tick", 2, function() first("tick:2") end)
        """)
        // From here on, awaits search only the lines after this mark.
        val from = Game.mark()
        Game.run(".script run T2Evt")
        // Each pair is a console line and the words the script must chat back. For example, :hurt
        // 20 from full health gives "damage 20 0", and the next tick brings death.
        for ((line, heard) in listOf(
            ":tick 1" to "tick", ":tick 2" to "tick:2", ":say T2 hi" to "chat <T2> hi", ":join" to "join",
            ":key ctrl+k" to "key", ":hurt 20" to "damage 20 0", ":tick 1" to "death", ":respawn" to "respawn",
            ":give minecraft:diamond 3 20" to "itemPickup minecraft:diamond 3 21",
            ":effect minecraft:speed 1" to "effectAdd minecraft:speed 1", ":uneffect minecraft:speed" to "effectRemove minecraft:speed",
            ":mouse attack" to "attack", ":mouse use" to "interact",
        )) {
            // Awaiting each reply before the next line keeps the events in order and ties each one
            // to its cause.
            Game.run(line)
            Game.await(from) { it == "[CHAT] T2Evt $heard" }
        }

        // A handler that sets `cancelled` keeps the line from being sent.
        val secret = Game.run("T2Evt secret")
        assertTrue(secret.contains("[CHAT] T2Evt sendChat T2Evt secret"), secret.toString())
        assertFalse(secret.any { it.startsWith("[SEND CHAT]") }, secret.toString())
        // The handler receives the command without its slash and cancels only the exact text
        // t2evt.
        val command = Game.run("/t2evt")
        assertTrue(command.contains("[CHAT] T2Evt sendCommand t2evt"), command.toString())
        assertFalse(command.any { it.startsWith("[SEND COMMAND]") }, command.toString())
        // "t2evt go" differs from the cancelled text, so it is sent.
        assertTrue(Game.run("/t2evt go").contains("[SEND COMMAND] /t2evt go"))

        // The root script (written by Game) hears the one join once.
        assertEquals(1, Game.since(from).count { it == "[CHAT] tty.lua join" })

        // Leaving fires disconnect and then stops the watch script; the two awaits check that
        // order.
        Game.run(":leave")
        Game.await(from) { it == "[CHAT] T2Evt disconnect" }
        Game.await(from) { it.startsWith("[CHAT]") && it.endsWith("T2Evt.lua: Stopped.") }
        // Clears slot 20, where the diamonds were given; the script saw that slot as 21.
        Game.run(":give minecraft:air 1 20")
    }
}
