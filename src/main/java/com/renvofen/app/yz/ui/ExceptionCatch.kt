/*
 * Creating an instance installs it as the process-wide default crash handler; each uncaught
 * exception is printed, passed to the previous handler, and then the process is killed.
 */
package com.renvofen.app.yz.ui

import android.os.Process

class ExceptionCatch(private val logName: String) : Thread.UncaughtExceptionHandler {
    private val exceptionHandler =
        Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        e.printStackTrace()
        exceptionHandler.uncaughtException(t, e)
        Process.killProcess(Process.myPid())
    }
}
