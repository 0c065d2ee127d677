/*
 * Holds coroutine and value helpers. The file suppresses visibility checks so it can use the
 * standard library's internal continuation classes. createCoroutineUnintercepted turns a suspend
 * lambda with a receiver into a continuation that is started by resuming it.
 * handleCoroutineException sends an error to the context's handler, or else to
 * dispatchUncaughtException. intercepted and lazy hand off to the standard versions. The remaining
 * functions build an accumulating list and turn Entity trees or plain Kotlin values into Value
 * objects.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import coroutinesupport.dispatchUncaughtException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted as interceptedContinuation
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlinx.coroutines.CoroutineExceptionHandler
import values.ArrayValue
import values.BooleanValue
import values.Entity
import values.MapValue
import values.NamedListValue
import values.NumberValue
import values.StringValue
import values.Value

/**
 * Builds a continuation that runs the block with the receiver when first resumed. Blocks that are
 * already BaseContinuationImpl use their own create; others are wrapped in a two-step state
 * machine.
 */
@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Compiled suspend lambdas are BaseContinuationImpl and can build their own continuation; any
    // other function type needs a hand-made wrapper.
    return when (this) {
        !is BaseContinuationImpl -> {
            // The wrapper takes the completion's context, so it runs under the same context as its
            // caller.
            val context = completion.context
            // An empty context uses RestrictedContinuationImpl; any other context is kept by
            // ContinuationImpl.
            if (context === EmptyCoroutineContext) {
                // The restricted base is used only with the empty context, since it carries no
                // context of its own.
                object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
                    /**
                     * 0 means not started, 1 means the block has been invoked, and 2 means the
                     * result has been delivered.
                     */
                    var label = 0

                    // label 0 starts the block, label 1 passes the block's result through
                    override fun invokeSuspend(result: Result<Any?>): Any? {
                        if (label != 0) {
                            if (label != 1) {
                                // A third resume throws.
                                throw IllegalStateException("This coroutine had already completed")
                            }
                            // The second resume carries the block's final result after a
                            // suspension and passes it on to the completion.
                            label = 2
                            return result.getOrThrow()
                        }
                        // label is set before the block is invoked. If the block suspends and
                        // later resumes this continuation, the call takes the label 1 path.
                        label = 1
                        // A failure passed to the first resume is rethrown here, before the block
                        // runs.
                        result.getOrThrow()
                        // The block is called with this continuation. It either returns its result
                        // or returns the suspended marker and resumes this continuation later.
                        return (this@createCoroutineUnintercepted as (R, Continuation<T>) -> Any?)
                            .invoke(receiver, this as Continuation<T>)
                    }
                }
            } else {
                // Same state machine as above, but carrying the completion's context.
                object : ContinuationImpl(completion as Continuation<Any?>, context) {
                    var label = 0

                    /**
                     * Same label steps as the restricted version: 0 invokes the block, 1 returns
                     * its result, and anything else throws.
                     */
                    override fun invokeSuspend(result: Result<Any?>): Any? {
                        if (label != 0) {
                            if (label != 1) {
                                throw IllegalStateException("This coroutine had already completed")
                            }
                            label = 2
                            return result.getOrThrow()
                        }
                        label = 1
                        result.getOrThrow()
                        return (this@createCoroutineUnintercepted as (R, Continuation<T>) -> Any?)
                            .invoke(receiver, this as Continuation<T>)
                    }
                }
            }
        }

        else -> {
            // The lambda's compiled create binds the receiver and completion itself.
            create(receiver, completion)
        }
    }
}

/**
 * Uses the context's CoroutineExceptionHandler when present; with none, or if the handler throws,
 * the exception goes to dispatchUncaughtException.
 */
public fun CoroutineContext.handleCoroutineException(exception: Throwable) {
    // The try covers both looking up the handler and calling it.
    try {
        val handler = this[CoroutineExceptionHandler]
        if (handler != null) {
            handler.handleException(this, exception)
            // A handler that returns normally has taken the exception, so it goes no further.
            return
        }
    } catch (handlerException: Throwable) {
        // A handler that rethrows the same exception passes it on unchanged; any other handler
        // error is wrapped, with the original added as suppressed.
        dispatchUncaughtException(this,
            if (exception === handlerException)
                exception
            else
                RuntimeException(
                    "Exception while trying to handle coroutine exception",
                    handlerException
                ).apply { addSuppressed(exception) })
        // Returns so the exception is not dispatched a second time below.
        return
    }
    // Reached only when the context has no CoroutineExceptionHandler.
    dispatchUncaughtException(this, exception)
}

/**
 * Only ContinuationImpl instances are intercepted; any other continuation is returned as is.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.interceptedContinuation() ?: this

/**
 * Hands straight to kotlin.lazy, so the default synchronized mode applies.
 */
public fun <T> lazy(initializer: () -> T): Lazy<T> =
    kotlin.lazy(initializer)

/**
 * Accumulates values: null plus "a" gives "a"; "a" plus "b" gives a new list [a, b]; an existing
 * ArrayList has the value appended and is returned.
 */
@Suppress("UNCHECKED_CAST")
public inline fun Any?.addToList(repsonse: Any?): Any? {
    // Example: starting from null, adding "a", "b" and "c" gives "a", then [a, b], then the same
    // list as [a, b, c]. A List that is not an ArrayList counts as one value and gets wrapped.
    return when (this) {
        null -> {
            repsonse
        }

        is ArrayList<*> -> {
            (this as? ArrayList<Any?>)?.add(repsonse)
            this
        }

        else -> {
            // Starts with room for four values.
            val arraylist = ArrayList<Any?>(4)
            arraylist.add(this)
            arraylist.add(repsonse)
            arraylist
        }
    }
}

/**
 * Null gives Value.ABSENT. Type numbers 2, 3, 4 and 5 map to string, number, boolean and named
 * list; anything else throws. A missing scalar becomes the default string or a null-wrapped number
 * or boolean.
 */
public fun Entity?.convertEntity(): Value {
    // A missing entity gives ABSENT, unlike a Kotlin null in toJsonValue, which gives NULL.
    if (this == null) {
        return Value.ABSENT
    }
    // the entity's type number minus one selects the kind of value
    return when (this.typeNumber() - 1) {
        // Example: a type number of 2 becomes 1 here and yields a string. A type number of 1
        // becomes 0 and throws.
        1 -> {
            // A string entity without a value gets DEFAULT_STRING, not a null-wrapped value.
            if (this.hasStringValue()) StringValue(this.stringValue()) else Value.DEFAULT_STRING
        }

        2 -> {
            // The kind stays number even when no value is set.
            if (this.hasNumberValue()) NumberValue(this.numberValue()) else NumberValue(null)
        }

        3 -> {
            if (this.hasBooleanValue()) BooleanValue(this.booleanValue()) else BooleanValue(null)
        }

        4 -> {
            // Children are converted one by one, so nested lists recurse once per level and keep
            // their order.
            val children = this.children()
            val jsonList = ArrayList<Value>()
            for (entity in children){
                jsonList.add(entity.convertEntity())
            }
            // The list keeps the entity's name alongside the converted children.
            NamedListValue(this.name(), jsonList)
        }
        else -> {
            // Reached for every type number except 2 to 5.
            throw IllegalArgumentException("Unknown type found. Cannot convert entity")
        }
    }
}

/**
 * Int and Long become doubles, so a Long beyond 2^53 can lose precision. Null map keys are
 * skipped, non-string keys use toString, and unsupported types throw.
 */
public fun Any?.toJsonValue(): Value {
    return when (this) {
        null -> {
            // A null inside a map or list also becomes NULL, so the container keeps that slot.
            Value.NULL
        }

        is String -> {
            StringValue(this)
        }

        is Double -> {
            NumberValue(this)
        }

        is Long -> {
            // Example: 9007199254740993 becomes 9007199254740992.0.
            NumberValue(this.toDouble())
        }

        is Int -> {
            // Every Int fits a double exactly.
            NumberValue(this.toDouble())
        }

        is Boolean -> {
            BooleanValue(this)
        }

        is Map<*, *> -> {
            val map = MapValue()
            for (key in this.keys) {
                // The value is converted before the key is checked, so an unsupported value throws
                // even when its key is null.
                val value = this[key].toJsonValue()
                key?.let {
                    // A non-string key is put under its text form, so the key 1 becomes "1".
                    map.put(
                        if (key is String)
                            key
                        else
                            key.toString(), value)
                }
            }
            map
        }

        is List<*> -> {
            // Each element is converted recursively, so nested lists and maps work the same way.
            val list = ArrayValue()
            for (o in this) {
                // Setting at length() appends, keeping the source order.
                list.set(list.length(), o.toJsonValue())
            }
            list
        }

        else -> {
            // Types not listed above throw, such as Float, Set or Array.
            throw IllegalArgumentException("Invalid value type")
        }
    }
}
