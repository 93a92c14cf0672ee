@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted as interceptedByLibrary
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates a coroutine for this suspending block without interception.
 *
 * A block compiled as [BaseContinuationImpl] creates its own continuation. Any other block is
 * wrapped in a continuation that invokes the block on the first resume and passes the result
 * through on the second one.
 */
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Every branch hands on the probed completion, not the original.
    val probeCompletion = probeCoroutineCreated(completion)
    // A compiled suspend lambda builds its own fresh continuation bound to the receiver.
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        val context = probeCompletion.context
        // without a context the lighter restricted continuation is enough
        if (context === EmptyCoroutineContext)
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // State 0 runs the block once. The label moves to 1 first, so that when
                        // the block suspends and later resumes this continuation, its value is
                        // passed through instead of the block running again.
                        0 -> {
                            label = 1
                            // A failure passed to the first resume is rethrown here, so the block
                            // never starts.
                            result.getOrThrow()
                            (this@createCoroutineUnintercepted as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            // State 2 makes any further resume throw.
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        else
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                /**
                 * Same state machine as above. This variant keeps the context so the continuation
                 * can be intercepted.
                 */
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutineUnintercepted as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
    }
}


/**
 * Returns the continuation intercepted through its context when it is a [ContinuationImpl],
 * otherwise the continuation itself. The member is reached through the library's own extension:
 * from outside the library it does not win over this extension, which would call itself.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.interceptedByLibrary() as Continuation<T>? ?: this
