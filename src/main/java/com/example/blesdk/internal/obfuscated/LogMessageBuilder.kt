package com.example.blesdk.internal.obfuscated

/** Joins log message parts into one string. */
object LogMessageBuilder {
    @JvmStatic
    fun build(vararg parts: Any?): String = parts.joinToString("")
}
