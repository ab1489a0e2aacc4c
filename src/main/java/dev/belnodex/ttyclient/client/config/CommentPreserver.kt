package dev.belnodex.ttyclient.client.config

object CommentPreserver {

    private val commentKeyRegex = Regex("^\\s*\"([^\"]+)\"\\s*:")

    // Carries comment lines from the original text over to the matching keys in the regenerated text;
    // comments whose key no longer exists are placed before the last closing brace.
    fun preserveComments(original: String, newText: String): String {
        val originalLines = original.lines()
        val keyComments = mutableMapOf<String, MutableList<String>>()
        val orphanComments = mutableListOf<String>()
        val pending = mutableListOf<String>()
        var inBlock = false

        for (line in originalLines) {
            val trimmed = line.trim()
            when {
                // A block comment that doesn't close on its line takes the lines up to the one that does.
                inBlock || (trimmed.startsWith("/*") && !trimmed.contains("*/")) -> {
                    pending.add(line)
                    inBlock = !trimmed.contains("*/")
                }
                trimmed.startsWith("//") || trimmed.startsWith("/*") -> pending.add(line)
                commentKeyRegex.find(trimmed) != null -> {
                    val key = commentKeyRegex.find(trimmed)!!.groupValues[1]
                    if (pending.isNotEmpty()) {
                        // Keys are matched by name only, so same-named keys at different depths
                        // share one list, which the first matching line in the new text takes
                        // whole.
                        keyComments.getOrPut(key) { mutableListOf() }.addAll(pending)
                        pending.clear()
                    }
                }
                // Blank, comma and brace lines keep pending comments; any other non-key line drops
                // them.
                trimmed.isNotEmpty() && trimmed != "," && !trimmed.startsWith("{") && !trimmed.startsWith("}") -> pending.clear()
            }
        }
        if (pending.isNotEmpty()) orphanComments.addAll(pending)

        if (keyComments.isEmpty() && orphanComments.isEmpty()) return newText

        val newLines = newText.lines().toMutableList()
        for (i in newLines.indices) {
            val trimmed = newLines[i].trim()
            val m = commentKeyRegex.find(trimmed)
            if (m != null) {
                val key = m.groupValues[1]
                val comments = keyComments.remove(key) ?: continue
                // Skip keys that already have a comment directly above them
                // (only an element's last line counts: one above may hold comments placed before its key)
                var j = i - 1
                while (j >= 0 && newLines[j].isBlank()) j--
                if (j >= 0 && newLines[j].lines().last().trim().startsWith("//")) continue
                val indent = newLines[i].takeWhile { it == ' ' }
                val block = comments.joinToString("\n") { "$indent${it.trim()}" }
                // The block is joined into one element so indices of newLines stay stable during
                // the loop.
                newLines[i] = "$block\n${newLines[i]}"
            }
        }

        orphanComments.addAll(keyComments.values.flatten())
        if (orphanComments.isNotEmpty()) {
            // With no line that is just "}", orphan comments are discarded.
            val lastBrace = newLines.indexOfLast { it.trim() == "}" }
            if (lastBrace >= 0) {
                val indent = if (lastBrace > 0) newLines[lastBrace - 1].takeWhile { it == ' ' } else ""
                val block = orphanComments.joinToString("\n") { "$indent${it.trim()}" }
                newLines.add(lastBrace, block)
            }
        }

        return newLines.joinToString("\n")
    }
}
