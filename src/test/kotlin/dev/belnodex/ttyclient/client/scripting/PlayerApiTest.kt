/*
 * Runs one Lua run script against the live client to check the player table and the tty input
 * calls: player reads, inventory reads, look changes, held keys and walking. The script reports
 * through chat lines prefixed T2Player, which the test checks in order. The test then sends :say
 * lines, and the script's chat handlers react to them by starting walks. A walk counts as ended
 * when a tick sees x (or z) unchanged from the last tick but different from where it started.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.Game
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlayerApiTest {
    @Test
    fun `the player table reads the player, acts, reads the inventory, drives the keys and walks N blocks`() {
        // Respawning first gives the position and full health that the expected "at" line names.
        Game.run(":respawn")
        // Slot 2 here is slot 3 in the script: selectSlot(3), getSlot(3), find and getSelected all
        // give 3, while :player later prints slot=2.
        Game.run(":give minecraft:torch 4 2")
        Game.script("T2Player.lua", """
            -- tty, type=run
            local function say(...) tty.chat(table.concat({ "T2Player", ... }, " ")) end
            tty.selectSlot(3)
            say("at", player.getX(), player.y(), player.getZ(), player.health(), player.getName(), player.dimension(),
                player.handItem())
            local s = player.inventory.getSlot(3)
            say("inv", s.id, s.count, player.inventory.find("torch"), player.inventory.getSelected())
            player.setPitch(10)
            tty.setYaw(90)
            say("look", player.yaw(), player.getPitch())
            tty.sneak(true)
            tty.sprint(true)
            tty.jump()
            tty.onStop(function() tty.selectSlot(1) end)
            local x0, z0, last, walking, airborne
            tty.on("chat", function(m)
                if not m:find("T2Player walk") then return end
                tty.sneak(false)
                tty.sprint(false)
                x0, z0, walking = player.x(), player.z(), true
                -- The second walk replaces the first, which lets go of its key.
                tty.walk("left", 1)
                tty.walk("forwards", 3)
            end)
            tty.on("tick", function()
                if not airborne and not player.onGround() then airborne = true say("airborne") end
                local x = player.x()
                if walking and x == last and x ~= x0 then
                    walking = false
                    say("walked", x0 - x, player.z() - z0)
                end
                last = x
            end)
            local lastz, zwalking
            tty.on("chat", function(m)
                if m:find("T2Player zwalk") then z0, zwalking = player.z(), true tty.walk("forwards", 1) end
            end)
            tty.on("tick", function()
                local z = player.z()
                if zwalking and z == lastz and z ~= z0 then zwalking = false say("zwalked", z - z0) end
                lastz = z
            end)
            say("acted")
        """)
        // Marked before the run, so await and since see only this run's lines.
        val from = Game.mark()
        Game.run(".script run T2Player")
        try {
            Game.await(from) { it == "[CHAT] T2Player acted" }
            val seen = Game.since(from).filter { it.startsWith("[CHAT] T2Player ") }
            // The "at" line holds x 0.5, y 64, z 0.5 and health 20, and it shows the torch in hand
            // because slot 3 was selected before it.
            assertEquals(listOf("[CHAT] T2Player at 0.5 64 0.5 20 Player minecraft:overworld minecraft:torch",
                "[CHAT] T2Player inv minecraft:torch 4 3 3", "[CHAT] T2Player look 90 10", "[CHAT] T2Player acted"), seen)

            // The held keys reach the player on the next ticks: in the air from the jump, sneaking.
            Game.await(from) { it == "[CHAT] T2Player airborne" }
            val state = Game.run(":player").single { it.startsWith("[PLAYER]") }
            for (part in listOf("yaw=90.0", "pitch=10.0", "slot=2", "sneaking=true")) assertTrue(state.contains(part), state)
            // Sprint is checked on the key binding itself, since the :player line is only checked
            // for sneaking.
            assertTrue(Minecraft.getInstance().options.keySprint.isDown)

            // Yaw 90 faces -x: the walk ends about 3 blocks that way.
            Game.run(":say T2 T2Player walk")
            // The walked line ends with x0 - x and z - z0, so its last two words are the distance
            // moved toward -x and the change along z.
            val (dx, dz) = Game.await(from) { it.startsWith("[CHAT] T2Player walked") }.split(" ").takeLast(2).map { it.toDouble() }
            // The bound of 3.6 leaves room for movement past the third block before the stop is
            // seen, and z must not change at all.
            assertTrue(dx in 3.0..3.6 && dz == 0.0, "$dx $dz")

            // Yaw 0 faces +z: a walk forwards ends about 1 block that way.
            Game.run(":set yaw 0")
            Game.run(":say T2 T2Player zwalk")
            val forward = Game.await(from) { it.startsWith("[CHAT] T2Player zwalked") }.split(" ").last().toDouble()
            assertTrue(forward in 1.0..1.6, "$forward")
        } finally {
            Game.run(".script stop T2Player")
            // Air into slot 2 clears the torches, then yaw, pitch and the player are reset for
            // later tests.
            for (line in listOf(":give minecraft:air 1 2", ":set yaw 0", ":set pitch 0", ":respawn")) Game.run(line)
        }
    }
}
