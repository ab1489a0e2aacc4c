/*
 * Checks the options command against the game's options.txt in Game.dir. Values are read back
 * through get, which takes the chat line "·» key = value" and keeps what follows " = ". Each test
 * notes the value it changes first and sets it back in finally, because all tests share one
 * running game.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class OptionsCommandTest {
    private val file = File(Game.dir, "options.txt")

    private fun get(key: String) = say(".options get $key").first { it.startsWith("·» $key = ") }.substringAfter(" = ")

    @Test
    fun `options set saves, get and list show it, export and import copy the options file`() {
        val fov = get("fov")
        try {
            assertTrue(say(".options set fov 90").any { "Set fov = 90" in it })
            // The file holds key:value lines, and the set value is already written there.
            assertTrue("fov:90" in file.readLines())
            assertEquals("90", get("fov"))
            assertTrue(say(".options list").any { it.trim() == "▸ fov: 90" })

            val copy = File(Game.dir, "OptionsCommandTest-export.txt")
            assertTrue(say(".options export $copy").any { "Exported options to $copy" in it })
            assertEquals(file.readText(), copy.readText())
            // Changing the copy to 80 and importing it shows that import reads the given path, not
            // options.txt.
            copy.writeText(copy.readText().replace("fov:90", "fov:80"))
            assertTrue(say(".options import $copy").any { "Imported options from $copy" in it })
            assertEquals("80", get("fov"))
        } finally {
            Game.run(".options set fov $fov")
        }
    }

    @Test
    fun `options set refuses unknown keys and bad values, and clamps volumes into 0 to 1`() {
        // The reply shows the key in lower case.
        assertTrue(say(".options set OptionsCommandTestKey 1").any { "Unknown option: optionscommandtestkey" in it })
        val fov = get("fov")
        val out = say(".options set fov abc")
        assertTrue(out.any { "An error occurred while trying to set option value." in it } && out.none { "Set fov" in it }, out.toString())
        // A value that fails to parse leaves the old one in place.
        assertEquals(fov, get("fov"))
        assertTrue(say(".options set particles lots").any { "Invalid particle value: lots" in it })

        val volume = get("master_volume")
        try {
            Game.run(".options set master_volume 1.5")
            // 1.5 is clamped to 1 and shown with two decimals.
            assertEquals("1.00", get("master_volume"))
        } finally {
            Game.run(".options set master_volume $volume")
        }
    }

    @Test
    fun `import keeps the old options file as a backup, export into a folder names the file`() {
        val fov = get("fov")
        Game.run(".options set fov $fov") // so that options.txt exists
        val old = file.readText()
        val source = File(Game.dir, "OptionsCommandTest-import.txt").apply { writeText(old.replace("fov:$fov", "fov:75")) }
        // The .missing suffix names a file that does not exist.
        assertTrue(say(".options import ${source.path}.missing").any { "File not found" in it })
        try {
            Game.run(".options import $source")
            // options.txt.old holds the contents from before the import, not the imported 75.
            assertEquals(old, File(Game.dir, "options.txt.old").readText())
            assertEquals("75", get("fov"))
        } finally {
            Game.run(".options set fov $fov")
        }

        val folder = File(Game.dir, "OptionsCommandTest-folder")
        Game.run(".options export $folder/") // not there yet: the slash makes it a folder
        // The export lands as options.txt inside the folder that the path names.
        assertEquals(file.readText(), File(folder, "options.txt").readText())
        File(folder, "options.txt").delete()
        Game.run(".options export $folder") // an existing folder
        assertEquals(file.readText(), File(folder, "options.txt").readText())
    }
}
