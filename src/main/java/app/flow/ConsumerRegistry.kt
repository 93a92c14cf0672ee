/*
 * Runs each registered consumer's flow collection on that consumer's own executor. The job map is
 * keyed by consumer, so a consumer is subscribed at most once. One lock guards every access to the
 * job map.
 */
package app.flow

import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class ConsumerRegistry {

    private val lock = ReentrantLock()
    // One collecting job per registered consumer.
    private val jobs = mutableMapOf<Consumer<Any>, Job>()

    fun subscribe(executor: Executor, consumer: Consumer<Any>, flow: Flow<Any>) = lock.withLock {
        // A repeated subscribe is ignored, even if it passes a different flow.
        if (consumer !in jobs) {
            val scope = CoroutineScope(executor.asCoroutineDispatcher())
            val job = scope.launch { flow.collect { consumer.accept(it) } }
            jobs[consumer] = job
        }
    }

    fun unsubscribe(consumer: Consumer<Any>): Unit = lock.withLock {
        // An unknown consumer is a no-op.
        jobs[consumer]?.cancel()
        jobs.remove(consumer)
    }
}
