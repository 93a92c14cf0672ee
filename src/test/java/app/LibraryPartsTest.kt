/*
 * Unit tests for three library helpers: ConsumerRegistry delivering flow values through an
 * executor, ThrowableSuppressor attaching suppressed exceptions and making a Random, and
 * createCoroutineUnintercepted with intercepted. The coroutine test uses the top-level later
 * extension. later suspends and parks its continuation in suspended, so the test can resume it by
 * hand.
 */
package app

import androidx.core.util.Consumer
import app.flow.ConsumerRegistry
import app.suppression.ThrowableSuppressor
import coroutine.intrinsics.createCoroutineUnintercepted
import coroutine.intrinsics.intercepted
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.suspendCoroutine

/**
 * Each run of later overwrites this with its newest continuation.
 */
private var suspended: Continuation<String>? = null

private suspend fun String.later(): String = this + suspendCoroutine<String> { suspended = it }

class LibraryPartsTest {
    @Test
    fun consumerRegistryDeliversOnTheExecutorUntilUnsubscribed() {
        val received = mutableListOf<Any>()
        var executed = 0
        val executor = Executor { executed++; it.run() }
        val consumer = Consumer<Any> { received += it }
        val flow = MutableStateFlow<Any>(1)
        val registry = ConsumerRegistry()
        registry.subscribe(executor, consumer, flow)
        // The expected list lacks "ignored", so a second subscription of the same consumer must
        // not deliver.
        registry.subscribe(executor, consumer, flowOf("ignored"))
        flow.value = 2
        registry.unsubscribe(consumer)
        // After unsubscribing, 3 must not arrive.
        flow.value = 3
        assertEquals(listOf<Any>(1, 2), received)
        // Each delivery must go through the executor, at least for the values 1 and 2.
        assertTrue(executed >= 2)
    }

    @Test
    fun throwableSuppressorAttachesAndMakesARandom() {
        val suppressor = object : ThrowableSuppressor() {}
        val cause = IllegalStateException("cause")
        val original = RuntimeException("original")
        suppressor.addSuppressedSafely(cause, original)
        assertSame(original, cause.suppressed.single())
        val random = suppressor.createStrategy()
        assertTrue((1..50).map { random.nextInt(3) }.toSet().all { it in 0..2 })
        // The range from 5 up to 6 holds only 5, so the result is fixed.
        assertEquals(5, random.nextInt(5, 6))
    }

    @Test
    fun uninterceptedCoroutineRunsOnceAndPassesTheResultThrough() {
        for (context in listOf(EmptyCoroutineContext, CoroutineName("with a context"))) {
            val results = mutableListOf<Result<String>>()
            val block: suspend String.() -> String = String::later
            val coroutine = block.createCoroutineUnintercepted("Sai ", Continuation(context) { results += it })
            // Neither context holds an interceptor, so intercepted must hand back the same object.
            assertSame(coroutine, coroutine.intercepted())
            coroutine.resumeWith(Result.success(Unit))
            // The first resume runs only up to suspendCoroutine, so the completion has not fired
            // yet.
            assertTrue(results.isEmpty())
            suspended!!.resumeWith(Result.success("Ram"))
            assertEquals("Sai Ram", results.single().getOrThrow())
        }
        // Without a context, a further resume reaches the completion as a failure.
        val results = mutableListOf<Result<String>>()
        val coroutine = (String::later).createCoroutineUnintercepted("Om", Continuation(EmptyCoroutineContext) { results += it })
        coroutine.resumeWith(Result.success(Unit))
        suspended!!.resumeWith(Result.success(""))
        // The first entry is the successful "Om"; this extra resume must produce the second entry,
        // a failure.
        coroutine.resumeWith(Result.success(Unit))
        assertTrue(results[1].exceptionOrNull() is IllegalStateException)
    }
}
