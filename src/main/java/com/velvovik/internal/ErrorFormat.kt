package com.velvovik.internal

/**
 * A null message is written as the text "null". Anything already in out stays in front and is part
 * of the returned text.
 */
object ErrorFormat {
    /**
     * Appends the exception's class simple name and message to out, and returns the text.
     */
    @JvmStatic
    fun format(e: Throwable, out: StringBuilder): String =
        out.append(e.javaClass.simpleName).append(": ").append(e.message).toString()
}
