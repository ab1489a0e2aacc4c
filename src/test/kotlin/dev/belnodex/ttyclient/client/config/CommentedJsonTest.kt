/*
 * Checks the JSONC text written for config trees. CommentedJsonWriter turns a Gson tree into text,
 * putting each field's @Comment lines above its key and a trailing OUTDATED marker on keys named
 * by dotted path. CommentPreserver.preserveComments then merges a user's edited text into freshly
 * generated text. The second test feeds the writer's output straight into the preserver, so both
 * tests depend on the writer's four-space indent and trailing newline.
 */
package dev.belnodex.ttyclient.client.config

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommentedJsonTest {
    class Inner {
        @Comment("inner note")
        var port: Int = 80
    }

    class Sample {
        /**
         * Two strings give two comment lines, in this order, above the key.
         */
        @Comment("first line", "second line")
        var name: String = "a"
        var size: Int = 1
        var inner = Inner()
    }

    private val gson = Gson()
    private val writer = CommentedJsonWriter(gson)

    @Test
    fun `comments come from the annotation and outdated keys are marked at their dotted path`() {
        val tree = gson.toJsonTree(Sample()).asJsonObject
        // Inner has no field named old, so only its dotted path inner.old in the outdated set gets
        // it marked.
        tree.getAsJsonObject("inner").addProperty("old", 1)
        tree.addProperty("gone", true)
        assertEquals(
            """
            {
                // first line
                // second line
                "name": "a",
                "size": 1,
                "inner": {
                    // inner note
                    "port": 80,
                    "old": 1   // OUTDATED
                },
                "gone": true   // OUTDATED
            }

            """.trimIndent(),
            writer.writeTree(Sample::class.java, tree, setOf("inner.old", "gone")),
        )
    }

    @Test
    fun `user comments stay on their key and orphans go before the last closing brace`() {
        val original = """
            {
                "name": "b",
                // on size
                "size": 2,
                /* on a key that is gone */
                "removed": 1,
                // on inner, next to size in the new text
                "inner": {
                    "port": 80
                }
                // trailing
            }
        """.trimIndent()
        // Generated from defaults, so the merged result takes its values from this text (name "a",
        // size 1) and keeps the comments from the original.
        val generated = writer.writeTree(Sample::class.java, gson.toJsonTree(Sample()).asJsonObject)
        assertEquals(
            """
            {
                // first line
                // second line
                "name": "a",
                // on size
                "size": 1,
                // on inner, next to size in the new text
                "inner": {
                    // inner note
                    "port": 80
                }
                // trailing
                /* on a key that is gone */
            }

            """.trimIndent(),
            CommentPreserver.preserveComments(original, generated),
        )
    }
}
