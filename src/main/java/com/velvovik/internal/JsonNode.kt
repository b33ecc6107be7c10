package com.velvovik.internal

import org.json.JSONException
import org.json.JSONObject

/**
 * Writes JSON text as it goes, in the manner of org.json's JSONStringer. The stack holds a scope
 * for each open array or object: 1 empty array, 2 non-empty array, 3 empty object, 4 a key that
 * waits for its value, 5 non-empty object. Every call returns this node.
 */
class JsonNode {
    @JvmField
    val out = StringBuilder()

    @JvmField
    val stack: MutableList<Int> = ArrayList()

    /**
     * Opens an array or object with the given empty scope and bracket.
     */
    fun open(scope: Int, bracket: String): JsonNode {
        // Only one top-level value is allowed. Once something is written and every scope is
        // closed, opening another array or object is refused.
        if (stack.isEmpty() && out.isNotEmpty()) {
            throw JSONException("Nesting problem")
        }
        // Counts the new array or object as a value of its parent, adding the comma or colon it
        // needs.
        beforeValue()
        stack.add(scope)
        out.append(bracket)
        return this
    }

    /**
     * Closes the innermost array or object, which must be in its empty or non-empty scope.
     */
    fun close(bracket: String, empty: Int, nonEmpty: Int): JsonNode {
        val scope = stack.lastOrNull()
        // Refuses to close while a key still waits for its value (4), or with the wrong kind of
        // bracket.
        if (scope != empty && scope != nonEmpty) {
            throw JSONException("Nesting problem")
        }
        stack.removeAt(stack.size - 1)
        out.append(bracket)
        return this
    }

    /**
     * Writes a key of the innermost object; its value follows.
     */
    fun property(name: String): JsonNode {
        when (stack.lastOrNull()) {
            // A comma goes before every key but the first.
            5 -> out.append(',')
            3 -> {}
            else -> throw JSONException("Nesting problem")
        }
        // Marks the key as waiting. The next value then writes the colon, and a second key in a
        // row is refused.
        stack[stack.size - 1] = 4
        out.append(JSONObject.quote(name))
        return this
    }

    /**
     * Writes a string, number, boolean or null as the next value.
     */
    fun value(v: Any?): JsonNode {
        // A bare value at top level is refused; it must sit in an array or object.
        if (stack.isEmpty()) {
            throw JSONException("Nesting problem")
        }
        beforeValue()
        when (v) {
            // Null and booleans are written as the words null, true and false.
            null, is Boolean -> out.append(v)
            is Number -> out.append(JSONObject.numberToString(v))
            else -> out.append(JSONObject.quote(v.toString()))
        }
        return this
    }

    /**
     * Moves the innermost scope on for a value: a comma between array items, a colon after a key.
     */
    fun beforeValue() {
        val last = stack.size - 1
        // An empty array moves from 1 to 2 with no comma, so [a,b] gets its comma only before b. A
        // value in an object without a key (3 or 5) is refused.
        when (stack.lastOrNull()) {
            null -> return
            1 -> stack[last] = 2
            2 -> out.append(',')
            4 -> {
                out.append(':')
                stack[last] = 5
            }
            else -> throw JSONException("Nesting problem")
        }
    }
}
