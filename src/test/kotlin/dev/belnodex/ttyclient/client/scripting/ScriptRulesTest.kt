/*
 * Checks which files count as scripts and how runs are set up. A file needs the tty header to be
 * listed or run, the type word is read in any case, and run timeouts have a default, can be turned
 * off with 0 and are clamped. The tests also check that running a name again in a different case
 * replaces the running entry. Damage and pickup events fire only on changes, and one click fires
 * attack only once.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScriptRulesTest {
    @Test
    fun `only files with a tty header are scripts, the type in any case, and run timeouts default, none or clamped`() {
        Game.script("T2Rule_caps.lua", """
            -- tty, type=WATCH
            tty.onStop(function() end)
        """)
        // No header line, so this .lua file is neither listed nor runnable.
        Game.script("T2Rule_plain.lua", """tty.chat("T2Rule plain ran")""")
        Game.script("T2Rule_keep.lua", """
            -- tty, type=run
            tty.onStop(function() end)
        """)
        val list = Game.run(".script list")
        assertTrue(list.any { it.contains("T2Rule_caps.lua (watch)") }, list.toString())
        assertTrue(list.none { it.contains("T2Rule_plain") }, list.toString())
        val refused = Game.run(".script run T2Rule_plain")
        assertTrue(refused.any { it.contains("No visible script T2Rule_plain") }, refused.toString())

        val watch = Game.run(".script run T2Rule_caps")
        // Stopped right away; the start message is already held in watch.
        Game.run(".script stop T2Rule_caps")
        assertTrue(watch.any { it.endsWith("T2Rule_caps.lua: Started (watch).") }, watch.toString())
        // No flag shows the default 5 minutes, 0 shows no timeout, and 100000 seconds is shown
        // clamped to 1440 minutes. Running the same name again replaces the entry, so the loop
        // needs no stop between runs.
        for ((flag, shown) in listOf("" to "run, timeout 5m", "--timeout 0" to "run", "--timeout 100000" to "run, timeout 1440m")) {
            val out = Game.run(".script run T2Rule_keep $flag")
            assertTrue(out.any { it.endsWith("T2Rule_keep.lua: Started ($shown).") }, out.toString())
        }
        Game.run(".script stop T2Rule_keep")
    }

    @Test
    fun `running a name again in another case replaces the running entry`() {
        // Two files whose names differ only in case.
        for (name in listOf("T2Rule_Dup.lua", "t2rule_dup.lua")) {
            Game.script(name, "-- tty, type=watch\ntty.onStop(function() end)")
        }
        Game.run(".script run T2Rule_Dup")
        // The lower-case name with .lua starts a script, and its reply shows the earlier
        // T2Rule_Dup.lua entry being stopped.
        val restart = Game.run(".script run t2rule_dup.lua")
        val running = Game.run(".script running")
        Game.run(".script stop t2rule_dup")
        assertTrue(restart.any { it.endsWith("T2Rule_Dup.lua: Stopped.") }, restart.toString())
        // Compared case-insensitively, only one running entry matches either spelling.
        assertEquals(1, running.count { it.contains("t2rule_dup.lua", ignoreCase = true) }, running.toString())
    }

    @Test
    fun `health and inventory events report changes only, and one click fires attack once`() {
        Game.run(":respawn")
        // Five bread are in slot 30 before the script starts, so only the later change to 8 counts
        // as a pickup.
        Game.run(":give minecraft:bread 5 30")
        Game.script("T2Rule_diff.lua", """
            -- tty, type=watch
            local function say(...) tty.chat(table.concat({ "T2Diff", ... }, " ")) end
            tty.on("damage", function(lost, hp) say("damage", lost, hp) end)
            tty.on("itemPickup", function(id, n, slot) say("pickup", id, n, slot) end)
            tty.on("attack", function() say("attack") end)
            say("ready")
        """)
        val from = Game.mark()
        Game.run(".script run T2Rule_diff")
        Game.await(from) { it == "[CHAT] T2Diff ready" }
        // Each change is followed by a tick, so the scripts' per-tick diff sees it on its own.
        for (line in listOf(":tick 2", ":give minecraft:bread 8 30", ":hurt 4", ":heal 4", ":mouse attack", ":tick 3")) {
            Game.run(line)
            Game.run(":tick 1")
        }
        Game.run(".script stop T2Rule_diff")
        Game.run(":give minecraft:air 1 30")
        val seen = Game.since(from).filter { it.startsWith("[CHAT] T2Diff ") }.map { it.removePrefix("[CHAT] T2Diff ") }
        // The pickup is 8 less 5 = 3, reported at slot 31, and damage 4 leaves 16 of 20. Attack
        // appears once for the single click.
        assertEquals(listOf("ready", "pickup minecraft:bread 3 31", "damage 4 16", "attack"), seen)
    }
}
