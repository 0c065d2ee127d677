/*
 * Tests this package's coroutine helpers directly, without a dispatcher: starting a suspend block
 * with a receiver, interception, routing of uncaught exceptions, a single-or-list accumulator, and
 * conversion of entity trees and plain Kotlin values into the values model. Recorder takes the
 * place of a completion continuation and keeps every result, and uncaught swaps the thread's
 * exception handler to collect what escapes.
 */
package coroutines

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import values.ArrayValue
import values.BooleanValue
import values.Entity
import values.MapValue
import values.NamedListValue
import values.NumberValue
import values.StringValue
import values.Value
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

/**
 * A suspend extension used through a function reference, so starting is tested on a reference as
 * well as on a lambda.
 */
private suspend fun String.len() = length

class CoroutinesTest {
    private class Recorder(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        val results = ArrayList<Result<Any?>>()
        override fun resumeWith(result: Result<Any?>) { results += result }
    }

    @Test
    fun createCoroutineUninterceptedRunsBlockWithReceiver() {
        val lambda: suspend String.() -> Int = { length * 2 }
        val reference: suspend String.() -> Int = String::len
        val done = Recorder()
        // resume starts the block with "abc" as its receiver: 3 × 2 gives 6.
        lambda.createCoroutineUnintercepted("abc", done).resume(Unit)
        assertEquals(listOf(Result.success(6)), done.results)

        val empty = Recorder()
        val c = reference.createCoroutineUnintercepted("abcd", empty)
        c.resume(Unit)
        // Resuming after completion does not rerun the block: the test expects Unit next and then
        // an IllegalStateException.
        c.resume(Unit)
        c.resume(Unit)
        assertEquals(listOf<Result<Any?>>(Result.success(4), Result.success(Unit)), empty.results.take(2))
        assertTrue(empty.results[2].exceptionOrNull() is IllegalStateException)

        val named = Recorder(CoroutineName("n"))
        val n = reference.createCoroutineUnintercepted("ab", named)
        assertSame(named.context, n.context)
        n.resume(Unit)
        assertEquals(listOf(Result.success(2)), named.results)

        val failed = Recorder()
        val error = RuntimeException()
        // Starting with a failure skips the block and hands the error straight to the completion.
        reference.createCoroutineUnintercepted("ab", failed).resumeWith(Result.failure(error))
        assertEquals(listOf(Result.failure<Any?>(error)), failed.results)
    }

    @Test
    fun interceptedUsesTheContextInterceptor() {
        val plain = Recorder()
        assertSame(plain, plain.intercepted())
        val wrapped = Recorder()
        val interceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = wrapped
        }
        val block: suspend String.() -> Int = String::len
        // The interceptor's continuation comes back, even though the interceptor ignores the
        // continuation it is given.
        assertSame(wrapped, block.createCoroutineUnintercepted("a", Recorder(interceptor)).intercepted())
    }

    private fun uncaught(block: () -> Unit): List<Throwable> {
        val thread = Thread.currentThread()
        val saved = thread.uncaughtExceptionHandler
        val seen = ArrayList<Throwable>()
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> seen += e }
        // Restored in finally, so a failing block does not leave the collector on the thread for
        // later tests.
        try { block() } finally { thread.uncaughtExceptionHandler = saved }
        return seen
    }

    @Test
    fun handleCoroutineException() {
        val error = RuntimeException("e")
        val handled = ArrayList<Throwable>()
        // A handler that consumes the error keeps it off the thread; one that rethrows it, or no
        // handler at all, passes it on unchanged.
        assertEquals(emptyList<Throwable>(),
            uncaught { CoroutineExceptionHandler { _, e -> handled += e }.handleCoroutineException(error) })
        assertEquals(listOf(error), handled)
        assertEquals(listOf(error), uncaught { CoroutineExceptionHandler { _, e -> throw e }.handleCoroutineException(error) })
        assertEquals(listOf(error), uncaught { EmptyCoroutineContext.handleCoroutineException(error) })

        val boom = IllegalStateException("boom")
        // A handler that throws something else yields a new exception with that as its cause and
        // the original as suppressed.
        val wrapped = uncaught { CoroutineExceptionHandler { _, _ -> throw boom }.handleCoroutineException(error) }.single()
        assertSame(boom, wrapped.cause)
        assertEquals(listOf(error), wrapped.suppressed.toList())
    }

    @Test
    fun addToList() {
        // One element is kept bare; a second turns it into an ArrayList, which then grows in place
        // and is itself returned.
        assertEquals("a", null.addToList("a"))
        val list = "a".addToList("b")
        assertEquals(arrayListOf("a", "b"), list)
        assertSame(list, list.addToList("c"))
        assertEquals(arrayListOf("a", "b", "c"), list)
    }

    /**
     * The !! accessors fail when asked for a value that the matching has method denies, so
     * convertEntity must check before reading.
     */
    private class E(
        val type: Int, val s: String? = null, val n: Double? = null, val b: Boolean? = null,
        val name: String = "", val kids: List<Entity> = emptyList()
    ) : Entity {
        override fun typeNumber() = type
        override fun hasStringValue() = s != null
        override fun stringValue() = s!!
        override fun hasNumberValue() = n != null
        override fun numberValue() = n!!
        override fun hasBooleanValue() = b != null
        override fun booleanValue() = b!!
        override fun children() = kids
        override fun name() = name
    }

    @Test
    fun convertEntity() {
        // As asserted, type 2 gives strings, 3 numbers, 4 booleans and 5 named lists; missing
        // values become DEFAULT_STRING or a NumberValue or BooleanValue holding null.
        val tree = E(5, name = "root", kids = listOf(E(2, s = "x"), E(2), E(3, n = 1.5), E(3), E(4, b = true), E(4),
            E(5, name = "inner")))
        assertEquals(NamedListValue("root", listOf(StringValue("x"), Value.DEFAULT_STRING, NumberValue(1.5),
            NumberValue(null), BooleanValue(true), BooleanValue(null), NamedListValue("inner", emptyList()))),
            tree.convertEntity())
        assertSame(Value.ABSENT, (null as Entity?).convertEntity())
        assertThrows(IllegalArgumentException::class.java) { E(6).convertEntity() }
    }

    @Test
    fun toJsonValue() {
        // Keys become strings (7 to "7"), the entry with a null key is dropped, whole numbers turn
        // into doubles, null becomes Value.NULL and lists become indexed ArrayValues.
        val source = mapOf("s" to "x", "d" to 1.5, "l" to 2L, "b" to false, "n" to null,
            7 to listOf(1, mapOf(null to 1, "k" to emptyList<Any>())))
        val expected = MapValue().apply {
            put("s", StringValue("x")); put("d", NumberValue(1.5)); put("l", NumberValue(2.0))
            put("b", BooleanValue(false)); put("n", Value.NULL)
            put("7", ArrayValue().apply {
                set(0, NumberValue(1.0))
                set(1, MapValue().apply { put("k", ArrayValue()) })
            })
        }
        assertEquals(expected, source.toJsonValue())
        // A Float is refused, not widened like the other numbers.
        assertThrows(IllegalArgumentException::class.java) { listOf(1f).toJsonValue() }
    }
}
