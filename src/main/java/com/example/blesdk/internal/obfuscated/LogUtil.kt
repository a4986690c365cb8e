package com.example.blesdk.internal.obfuscated

import android.util.Log

/**
 * The SDK's log. log(level, tag, message parts...) joins the parts into one line; an array among
 * the arguments counts as its elements, and a single argument is logged under "RWSDK".
 */
object LogUtil {
    const val DEFAULT = Log.DEBUG
    const val INFO = Log.INFO
    const val ERROR = Log.ERROR

    /** The level of the engine's and the scanner's own lines. */
    @JvmField
    var level = DEFAULT

    @JvmStatic
    fun log(level: Int, vararg args: Any?) {
        val parts = args.flatMap { if (it is Array<*>) it.asList() else listOf(it) }
        if (parts.size < 2) {
            Log.println(level, "RWSDK", parts.firstOrNull().toString())
        } else {
            Log.println(level, parts[0].toString(), LogMessageBuilder.build(*parts.drop(1).toTypedArray()))
        }
    }
}
