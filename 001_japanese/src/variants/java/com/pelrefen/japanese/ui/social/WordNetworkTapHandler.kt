/*
 * Turns taps on a panned, zoomed word graph into actions. Each gesture maps the screen point into
 * graph coordinates, finds the node there and ignores the center node. A single tap opens that
 * word's page. A double tap loads the word's detail in a coroutine and merges the expanded nodes
 * into the shared graph state, marking the node as expanding meanwhile.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WordNetworkTapHandler(
    private val positionedNodes: List<GraphNode>,
    private val scope: CoroutineScope,
    private val offset: MutableState<Offset>,
    private val scale: MutableFloatState,
    private val graphNodes: MutableState<List<GraphNode>>,
    private val app: AppContainer,
    private val expandingNodeId: MutableState<Long?>,
    private val navController: NavController
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Screen to graph coordinates undo the pan, then the zoom: a tap at x=300 with offset
        // x=100 and scale 2 gives graph x=100.
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                val adjustedX = (tapOffset.x - offset.value.x) / scale.floatValue
                val adjustedY = (tapOffset.y - offset.value.y) / scale.floatValue
                val tapped = findTappedNode(positionedNodes, adjustedX, adjustedY)
                if (tapped != null && !tapped.isCenter) {
                    // The hit test uses positionedNodes, but expansion needs the matching entry
                    // from the current graph state; without one, nothing happens.
                    val rawNode = graphNodes.value.find { it.wordId == tapped.wordId }
                    if (rawNode != null) {
                        scope.launch {
                            // Set before the load and cleared after it, whether or not a detail
                            // came back.
                            expandingNodeId.value = tapped.wordId
                            val detail = app.wordRepository.getWordDetail(tapped.wordId)
                            if (detail != null) {
                                // Reads graphNodes.value after the suspension, so expansion builds
                                // on the latest list.
                                val newNodes = expandGraphNodes(graphNodes.value, rawNode, detail)
                                graphNodes.value = newNodes
                            }
                            expandingNodeId.value = null
                        }
                    }
                }
            },
            onTap = { tapOffset ->
                val adjustedX = (tapOffset.x - offset.value.x) / scale.floatValue
                val adjustedY = (tapOffset.y - offset.value.y) / scale.floatValue
                val tapped = findTappedNode(positionedNodes, adjustedX, adjustedY)
                if (tapped != null && !tapped.isCenter) {
                    navController.navigate("word/${tapped.wordId}")
                }
            }
        )
    }
}
