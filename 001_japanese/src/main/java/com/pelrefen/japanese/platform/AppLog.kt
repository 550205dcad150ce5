/*
 * The app's log: one line per call on standard error with the level letter, tag and message,
 * followed by the stack trace when a throwable is given.
 */
package com.pelrefen.japanese.platform

object AppLog {
    fun i(tag: String, msg: String) = log('I', tag, msg, null)

    fun w(tag: String, msg: String, t: Throwable? = null) = log('W', tag, msg, t)

    fun e(tag: String, msg: String, t: Throwable? = null) = log('E', tag, msg, t)

    private fun log(level: Char, tag: String, msg: String, t: Throwable?) {
        System.err.println("$level/$tag: $msg")
        t?.printStackTrace()
    }
}
