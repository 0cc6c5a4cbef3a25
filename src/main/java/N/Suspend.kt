package N

fun interface SuspendSource<T> {
    suspend fun update(block: suspend (T) -> Unit)
}

/** Runs each item, a `suspend (T) -> suspend () -> Unit`, with the value and keeps its cleanup. */
class CollectLambda<T>(
    private val items: List<Any?>,
    private val cleanUps: MutableList<suspend () -> Unit>,
) : suspend (T) -> Unit {
    override suspend fun invoke(value: T) {
        for (item in items) {
            @Suppress("UNCHECKED_CAST")
            cleanUps += (item as suspend (T) -> suspend () -> Unit)(value)
        }
    }
}
