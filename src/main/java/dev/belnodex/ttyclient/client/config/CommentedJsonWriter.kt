/*
 * Renders a Gson JSON tree as indented text, writing each field's Comment annotation as // lines
 * above its key and adding a trailing OUTDATED marker to keys whose dotted path is in the given
 * set. Both write and writeTree hand off to writeObject, which matches the class's declared fields
 * by serialized name and recurses through writeValue, passing each nested field's class so deeper
 * comments are found.
 */
package dev.belnodex.ttyclient.client.config

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class CommentedJsonWriter(private val gson: Gson) {

    fun write(obj: Any): String {
        val out = StringBuilder()
        val tree = gson.toJsonTree(obj)
        if (tree is JsonObject) {
            // Only an object root gets comments; any other root is written in compact toString
            // form.
            writeObject(obj.javaClass, tree, out, "", emptySet(), "")
        } else {
            out.append(tree.toString())
        }
        out.append("\n")
        return out.toString()
    }

    /**
     * outdatedKeys holds dotted paths from the root, e.g. "display.scale" for the key scale inside
     * display.
     */
    fun writeTree(type: Class<*>, tree: JsonObject, outdatedKeys: Set<String> = emptySet()): String {
        val out = StringBuilder()
        writeObject(type, tree, out, "", outdatedKeys, "")
        out.append("\n")
        return out.toString()
    }

    private fun writeObject(type: Class<*>?, obj: JsonObject, out: StringBuilder, indent: String, outdatedKeys: Set<String>, currentPath: String) {
        val inner = "$indent    "
        val meta = mutableMapOf<String, FieldMeta>()
        if (type != null) {
            // declaredFields leaves out inherited fields, so comments on superclass fields are not
            // found.
            for (f in type.declaredFields) {
                f.isAccessible = true
                val name = f.getAnnotation(SerializedName::class.java)?.value ?: f.name
                // Only non-primitive, non-String field types are kept for nested object lookup
                meta[name] = FieldMeta(f.getAnnotation(Comment::class.java),
                    f.type.takeIf { !it.isPrimitive && it != String::class.java })
            }
        }
        out.append("{\n")
        val entries = obj.entrySet().toList()
        entries.forEachIndexed { idx, (key, value) ->
            val field = meta[key] ?: FieldMeta(null, null)
            val path = if (currentPath.isEmpty()) key else "$currentPath.$key"
            val isOutdated = outdatedKeys.contains(path)

            val comment = field.comment
            // A blank line sets off a commented entry from the one before, except for the first
            // entry.
            if (comment != null && idx > 0) out.append("\n")
            if (comment != null) comment.lines.forEach { line -> out.append("$inner// $line\n") }
            out.append("$inner${gson.toJson(key)}: ")
            // Only an object value gets the field's class, so a nested object is matched to its
            // own fields.
            writeValue(if (value is JsonObject) field.type else null, value, out, inner, outdatedKeys, path)
            if (idx < entries.size - 1) out.append(",")
            // The marker goes after the comma, so the comma stays part of the JSON text.
            if (isOutdated) out.append("   // OUTDATED")
            out.append("\n")
        }
        out.append("$indent}")
    }

    private fun writeValue(type: Class<*>?, elem: JsonElement, out: StringBuilder, indent: String, outdatedKeys: Set<String>, currentPath: String) {
        when (elem) {
            is JsonObject -> writeObject(type, elem, out, indent, outdatedKeys, currentPath)
            is JsonArray -> {
                val r = elem.toList()
                if (r.isEmpty()) out.append("[]")
                else {
                    val inner = "$indent    "
                    out.append("[\n")
                    // Array elements keep the array's path and get a null class, so objects inside
                    // arrays get no comments.
                    r.forEachIndexed { i, x -> out.append(inner); writeValue(null, x, out, inner, outdatedKeys, currentPath); if (i < r.size - 1) out.append(","); out.append("\n") }
                    out.append("$indent]")
                }
            }
            else -> out.append(elem.toString())
        }
    }

    private data class FieldMeta(val comment: Comment?, val type: Class<*>?)
}
