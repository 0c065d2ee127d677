/*
 * Routes a coroutine failure into the calling thread's own uncaught-exception handling; the
 * context parameter is accepted but never read.
 */
package coroutinesupport

import kotlin.coroutines.CoroutineContext

/**
 * Hands the exception to the current thread's uncaught exception handler.
 */
@Suppress("UNUSED_PARAMETER")
fun dispatchUncaughtException(context: CoroutineContext, exception: Throwable) {
    val thread = Thread.currentThread()
    thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
}
