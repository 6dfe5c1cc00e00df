/*
 * Wraps a native data track stream and exposes its frames as a single Flow. drainItems pulls
 * frames through next until it returns null, brackets them with Started and Ended, and shares that
 * pull loop in a scope owned by this object. flow turns Ended, a restarted upstream or a call to
 * close into a null, which ends collection. close marks the stream closed, closes the scope and
 * closes impl when it is AutoCloseable.
 */
package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

class DataTrackStream internal constructor(
    private val impl: DataTrackStreamInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    private sealed interface DrainItem {
        object Started : DrainItem

        class Frame(val frame: DataTrackFrame) : DrainItem

        object Ended : DrainItem
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope.
     */
    private val coroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())
    private val closed = MutableStateFlow(false)
    private val drainItems =
        flow {
        emit(DrainItem.Started)

        var frame = next()
        while (frame != null) {
            emit(DrainItem.Frame(frame))
            frame = next()
        }

        emit(DrainItem.Ended)
    }.shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    val flow: Flow<DataTrackFrame> =
        merge(
            drainItems
                .withIndex()
                .transform<IndexedValue<DrainItem>, DataTrackFrame?> { (index, itemData) ->
                    // A null ends the merged flow; a later Started means the upstream was restarted.
                    when (itemData) {
                        // Index 0 Started is the normal beginning and emits nothing.
                        DrainItem.Started -> if (index != 0) emit(null)
                        is DrainItem.Frame -> emit(itemData.frame)
                        DrainItem.Ended -> emit(null)
                    }
                },
            closed.filter { it }.map { null },
        )
            .takeWhile { it != null }
            .filterNotNull()

    /**
     * A null from impl marks the end of the native stream.
     */
    suspend fun next(): DataTrackFrame? = impl.next()?.let(::DataTrackFrame)

    override fun close() {
        closed.value = true
        coroutineScope.close()
        (impl as? AutoCloseable)?.close()
    }
}
