/*
 * Checks that an exception escaping any thread is recorded in logs/errors.log under Game.base,
 * along with the thread's name, the exception class and its message.
 */
package dev.belnodex.ttyclient.client.logging

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class CrashRecordTest {
    @Test
    fun `an uncaught exception on a thread is appended to errors log`() {
        val log = File(Game.base, "logs/errors.log")
        // nanoTime makes the marker unique, so lines left in the log by earlier runs can't satisfy
        // the check.
        val marker = "CrashRecordTest ${System.nanoTime()}"
        // The handler runs on the dying thread before join returns.
        Thread({ throw IllegalStateException(marker) }, "CrashRecordTest").apply { start(); join() }
        val text = log.readText()
        assertTrue(text.contains("Uncaught on 'CrashRecordTest': java.lang.IllegalStateException: $marker"), text)
    }
}
