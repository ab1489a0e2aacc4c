/*
 * Checks that the world and server tables report the level and the connection. The test reads them
 * once after joining a named host with the time and rain set, and once after leaving, when the
 * server reads give nil. The time at the start is read first and put back afterwards.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorldServerApiTest {
    /** Runs the script and returns what it printed after its name. */
    private fun report(): List<String> {
        val from = Game.mark()
        Game.run(".script run T2World")
        // The first two words are "[CHAT]" and "T2World", so dropping them leaves the values in
        // script order.
        return Game.await(from) { it.startsWith("[CHAT] T2World ") }.split(" ").drop(2)
    }

    @Test
    fun `the world and server tables read the level and the connection`() {
        // Saves the current time from the :player line so the finally block can restore it.
        val time = Regex("time=(\\d+)").find(Game.run(":player").joinToString())!!.groupValues[1]
        Game.script("T2World.lua", """
            -- tty, type=run
            local p = server.getPlayers()
            tty.chat(table.concat({ "T2World", world.getTime(), world.getDay(), tostring(world.isRaining()),
                tostring(world.isThundering()), world.getDifficulty(), world.getBlock(0, 63, 0),
                tostring(server.getAddress()), tostring(server.getName()), tostring(server.getPlayerCount()),
                tostring(p and p[1] and p[1].name) }, " "))
        """)
        for (line in listOf(":set time 50000", ":set rain true", ":join T2host.test")) Game.run(line)
        try {
            val joined = report()
            // The time can move on from 50000 before the script reads it, so the check allows 400
            // ticks of margin.
            assertTrue(joined[0].toLong() in 50000..50400, joined[0])
            assertEquals("2 true false normal minecraft:grass_block T2host.test T2host.test 1 Player", joined.drop(1).joinToString(" "))
        } finally {
            for (line in listOf(":set rain false", ":leave", ":set time $time")) Game.run(line)
        }
        // After leaving, time and day are skipped; the weather reads false and each server field
        // is nil.
        assertEquals("false false normal minecraft:grass_block nil nil nil nil", report().drop(2).joinToString(" "))
    }
}
