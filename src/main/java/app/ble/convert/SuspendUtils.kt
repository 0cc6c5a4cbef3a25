package app.ble.convert

import N.CollectLambda
import N.SuspendSource

/**
 * Lets [source] run its update with [items], collecting cleanup actions on the way,
 * then runs every cleanup. Failures are gathered (later ones suppressed into the
 * first) and the first is rethrown once all cleanups have run.
 */
internal suspend fun <T> runEachSuspending(
    items: List<Any?>,
    source: SuspendSource<T>,
) {
    val cleanUps = ArrayList<suspend () -> Unit>()
    source.update(CollectLambda(items, cleanUps))

    var failure: Throwable? = null
    // Cleanups run in the order they were added, and one failing does not stop the rest.
    for (cleanUp in cleanUps) {
        try {
            cleanUp()
        } catch (e: Throwable) {
            if (failure == null) {
                failure = e
            } else {
                failure.addSuppressed(e)
            }
        }
    }

    failure?.let { throw it }
}
