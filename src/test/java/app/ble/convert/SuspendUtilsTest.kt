/*
 * Runs runEachSuspending from a plain coroutine, with a source that calls its block once with "v".
 * The shared log records the order in which items and their cleanups run, and the test checks how
 * a cleanup failure is reported.
 */
package app.ble.convert

import N.SuspendSource
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuspendUtilsTest {
    private val log = mutableListOf<String>()

    /**
     * Each item logs its call with the value, then returns a cleanup that logs and throws the
     * given failure, if any.
     */
    private fun item(name: String, failure: Throwable? = null): suspend (String) -> suspend () -> Unit = {
        log += "$name $it"
        suspend { log += "$name cleaned"; failure?.let { throw it } }
    }

    private fun run(vararg items: Any?): Result<Unit> {
        var result: Result<Unit>? = null
        // Nothing in this chain ever suspends, so result is set before startCoroutine returns, and
        // the !! below holds.
        suspend { runEachSuspending(items.toList(), SuspendSource<String> { it("v") }) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!
    }

    @Test
    fun everyCleanupRunsAndTheFirstFailureIsThrown() {
        val first = IllegalStateException()
        val second = IllegalArgumentException()
        assertSame(first, run(item("a"), item("b", first), item("c", second)).exceptionOrNull())
        // The second failure is suppressed into the first, and only the first is rethrown.
        assertArrayEquals(arrayOf(second), first.suppressed)
        assertEquals(listOf("a v", "b v", "c v", "a cleaned", "b cleaned", "c cleaned"), log)

        assertTrue(run(item("d")).isSuccess)
        assertEquals("d cleaned", log.last())
    }
}
