/*
 * Shows one word and its related words as a radial graph that the user can zoom, pan, tap and
 * expand. WordNetworkScreen loads a WordDetail for the given id. buildGraphNodes then places that
 * word at the origin and its related words on a circle, all in dp units, and the canvas turns
 * these into pixels around its own centre. A double tap fetches the tapped word's detail, and
 * expandGraphNodes appends its not-yet-shown relations on a smaller circle around it. The result
 * replaces the shared node-list state, which redraws the graph. The canvas draws edges, then
 * circles, then word text, then relation labels, while the legend and hint sit above it as Compose
 * elements.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordRelation
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.platform.drawTextAt
import com.pelrefen.japanese.ui.platform.measureTextWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppIcons
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Accepts both the English key and the Chinese label for each relation type. Anything else,
 * including the "related" default used by the node builders, gets the fallback colour. The bottom
 * legend repeats these colours by hand, so the two must be changed together.
 */
private fun relationColor(type: String): Color = when (type) {
    "synonym", "同义" -> Color(0xFF3B82F6)
    "antonym", "反义" -> Color(0xFFEF4444)
    "compound", "复合" -> Color(0xFF8B5CF6)
    "pair", "自他对" -> Color(0xFFF59E0B)
    else -> Color(0xFF6B7280)
}

/**
 * Normalises English or Chinese relation keys to the Chinese label drawn on edges. Unknown types
 * fall back to the generic label, matching the fallback colour in relationColor.
 */
private fun relationLabel(type: String): String = when (type) {
    "synonym", "同义" -> "同义"
    "antonym", "反义" -> "反义"
    "compound", "复合" -> "复合"
    "pair", "自他对" -> "自他对"
    else -> "相关"
}

// ===== 主屏幕 =====

@Composable
fun WordNetworkScreen(
    wordId: Long,
    navController: NavController
) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()

    var wordDetail by remember { mutableStateOf<WordDetail?>(null) }
    // Holds node positions in dp relative to the centre word, not pixels. Double-tap expansion
    // reads and replaces this list, so it is the single source of truth for the graph's shape.
    val graphNodesState = remember { mutableStateOf<List<GraphNode>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // 视角变换
    val expandingNodeIdState = remember { mutableStateOf<Long?>(null) }
    val scaleState = remember { mutableFloatStateOf(1f) }
    val offsetState = remember { mutableStateOf(Offset.Zero) }

    // 多点触控缩放 + 平移手势
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        scaleState.floatValue = (scaleState.floatValue * zoomChange).coerceIn(0.5f, 3f)
        // Pan deltas accumulate into the translation applied by graphicsLayer below.
        offsetState.value += panChange
    }

    // 加载词汇详情
    LaunchedEffect(wordId) {
        isLoading = true
        val detail = app.wordRepository.getWordDetail(wordId)
        wordDetail = detail
        // A failed lookup leaves an empty node list, and the when below then shows the
        // load-failure text.
        graphNodesState.value = if (detail != null) {
            buildGraphNodes(detail.word, detail.relations, detail.relatedWords)
        } else emptyList()
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("词汇关联网络", style = AppFont.heading)
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(AppIcons.Back, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(onClick = { navController.navigate(Screen.RelationTable.route) }) {
                        Icon(AppIcons.MenuBook, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(AppSpacing.xs))
                        Text("关联表", style = AppFont.caption)
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The branches are checked in order: the spinner while loading, the error when detail
            // is null, the empty state when there are no related words, and otherwise the graph.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = AppColors.primary
                    )
                }

                wordDetail == null -> {
                    Text(
                        text = "词汇数据加载失败",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppFont.body
                    )
                }

                // The previous branch has already excluded null. Delegated state properties cannot
                // be smart-cast, hence the !!.
                wordDetail!!.relatedWords.isEmpty() -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "暂无关联词汇数据",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppFont.heading
                        )
                        Spacer(modifier = Modifier.height(AppSpacing.sm))
                        Text(
                            text = "该词汇尚未建立关联关系",
                            color = AppColors.textPlaceholder,
                            style = AppFont.body
                        )
                    }
                }

                else -> {
                    val wd = wordDetail!!
                    val centerWord = wd.word
                    val relations = wd.relations
                    val relatedWords = wd.relatedWords
                    val density = LocalDensity.current

                    // Falls back to building the nodes directly if the state list is still empty.
                    // Such fallback nodes are not in graphNodesState, so a double tap on them
                    // finds no parent to expand.
                    val roots = graphNodesState.value.ifEmpty {
                        buildGraphNodes(centerWord, relations, relatedWords)
                    }

                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxSize()
                            .transformable(state = transformableState)
                    ) {
                        val layoutWidthPx = with(density) { maxWidth.toPx() }
                        val layoutHeightPx = with(density) { maxHeight.toPx() }
                        val centerX = layoutWidthPx / 2f
                        val centerY = layoutHeightPx / 2f
                        val dp = density.density

                        // 以画布中心为原点，把 dp 坐标换算成像素
                        val currentNodes = remember(roots, layoutWidthPx, layoutHeightPx, dp) {
                            roots.map { node ->
                                node.copy(
                                    x = centerX + node.x * dp,
                                    y = centerY + node.y * dp,
                                    radius = node.radius * dp
                                )
                            }
                        }

                        val textMeasurer = rememberTextMeasurer()

                        // 将 scale/offset 作为变换应用到整个 canvas
                        val transformModifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer(
                                scaleX = scaleState.floatValue,
                                scaleY = scaleState.floatValue,
                                translationX = offsetState.value.x,
                                translationY = offsetState.value.y
                            )

                        Canvas(
                            modifier = transformModifier.pointerInput(
                                currentNodes,
                                scaleState.floatValue,
                                offsetState.value
                            ) {
                                detectTapGestures(
                                    onTap = { tap ->
                                        currentNodes.findTappedNode(tap.x, tap.y)?.let { tapped ->
                                            navController.navigate(Screen.WordDetail.createRoute(tapped.wordId))
                                        }
                                    },
                                    onDoubleTap = { tap ->
                                        currentNodes.findTappedNode(tap.x, tap.y)?.let { tapped ->
                                            expandingNodeIdState.value = tapped.wordId
                                            // Runs the load in the composition scope, so it
                                            // outlives the gesture handler that started it.
                                            scope.launch {
                                                val detail = app.wordRepository.getWordDetail(tapped.wordId)
                                                if (detail != null) {
                                                    val baseNodes = graphNodesState.value
                                                    // Looks up the parent in the dp-space state list,
                                                    // not the pixel list, so new children are positioned
                                                    // in the same units as the rest of the graph.
                                                    val parent = baseNodes.firstOrNull { it.wordId == tapped.wordId }
                                                    if (parent != null) {
                                                        graphNodesState.value =
                                                            expandGraphNodes(baseNodes, parent, detail)
                                                    }
                                                }
                                                // The highlight is cleared whether or not the lookup
                                                // or expansion succeeded.
                                                expandingNodeIdState.value = null
                                            }
                                        }
                                    }
                                )
                            }
                        ) {
                            // buildGraphNodes always adds exactly one centre node, so this lookup
                            // finds it.
                            val centerNode = currentNodes.first { it.isCenter }
                            val connectedNodes = currentNodes.filter { !it.isCenter }

                            // 1) 绘制关联线（边）
                            connectedNodes.forEach { node ->
                                val parent = currentNodes.find { it.wordId == node.parentId }
                                    ?: centerNode
                                val rType = node.relationType ?: "related"
                                drawLine(
                                    color = relationColor(rType).copy(alpha = 0.4f),
                                    start = Offset(parent.x, parent.y),
                                    end = Offset(node.x, node.y),
                                    strokeWidth = 2f * dp
                                )
                            }

                            // 2) 绘制节点圆圈
                            currentNodes.forEach { node ->
                                drawNodeCircle(node, expandingNodeIdState.value == node.wordId, dp)
                            }

                            // 3) 绘制节点文字（优先显示汉字/假名，辅以一行短意思）
                            currentNodes.forEach { node ->
                                val textColor = if (node.isCenter) Color.White else Color(0xFF1E2033)
                                // The centre word uses larger text than the other nodes, scaled by
                                // density like every other size here.
                                val fontSize = if (node.isCenter) 18f * dp else 13f * dp
                                val compactMeaning = shortNodeText(node.primaryMeaning)
                                // Without a meaning, the word alone is shifted down by a third of
                                // its size from the node centre. With a meaning, the word moves
                                // slightly up and the meaning goes below it.
                                if (compactMeaning.isBlank()) {
                                    drawTextAt(
                                        measurer = textMeasurer,
                                        text = node.displayText,
                                        x = node.x,
                                        baselineY = node.y + fontSize / 3f,
                                        sizePx = fontSize,
                                        color = textColor,
                                        bold = true,
                                        centered = true
                                    )
                                } else {
                                    drawTextAt(
                                        measurer = textMeasurer,
                                        text = node.displayText,
                                        x = node.x,
                                        baselineY = node.y - 2f * dp,
                                        sizePx = fontSize,
                                        color = textColor,
                                        bold = true,
                                        centered = true
                                    )
                                    val meaningColor = if (node.isCenter) {
                                        Color.White.copy(alpha = 0.8627451f)
                                    } else {
                                        Color(0xFF6B7280)
                                    }
                                    val meaningSize = if (node.isCenter) 10f * dp else 9f * dp
                                    drawTextAt(
                                        measurer = textMeasurer,
                                        text = compactMeaning,
                                        x = node.x,
                                        baselineY = node.y + 14f * dp,
                                        sizePx = meaningSize,
                                        color = meaningColor,
                                        centered = true
                                    )
                                }
                            }

                            // 4) 绘制关系类型标签——背景色块 + 文字
                            connectedNodes.forEach { node ->
                                val parent = currentNodes.find { it.wordId == node.parentId }
                                    ?: centerNode
                                val midX = (parent.x + node.x) / 2f
                                val midY = (parent.y + node.y) / 2f
                                val rType = node.relationType ?: "related"
                                val label = relationLabel(rType)
                                val labelColor = relationColor(rType)

                                // 标签文字大小
                                val labelSize = 10f * dp
                                // The measured width sizes the background so that it hugs the
                                // label. For example, text 40 px wide with padH = 6 dp at density
                                // 2 gives a box 64 px wide, centred on the midpoint.
                                val textWidth =
                                    measureTextWidth(textMeasurer, label, labelSize, bold = true)
                                val padH = 6f * dp
                                val padV = 3f * dp
                                val bgRadius = 4f * dp

                                // 绘制圆角矩形背景色块
                                drawRoundRect(
                                    color = labelColor.copy(alpha = labelColor.alpha * 0.15f),
                                    topLeft = Offset(
                                        midX - textWidth / 2f - padH,
                                        midY - labelSize / 2f - padV
                                    ),
                                    size = Size(
                                        width = textWidth + padH * 2f,
                                        height = labelSize + padV * 2f
                                    ),
                                    cornerRadius = CornerRadius(bgRadius)
                                )

                                // 绘制文字
                                drawTextAt(
                                    measurer = textMeasurer,
                                    text = label,
                                    x = midX,
                                    baselineY = midY + labelSize / 3f,
                                    sizePx = labelSize,
                                    color = labelColor.copy(alpha = 1f),
                                    bold = true,
                                    centered = true
                                )
                            }
                        }
                    }

                    // 底部图例（Compose 层，始终位于画布上方）
                    val legendItems = listOf(
                        "同义" to Color(0xFF3B82F6),
                        "反义" to Color(0xFFEF4444),
                        "复合" to Color(0xFF8B5CF6),
                        "自他对" to Color(0xFFF59E0B),
                        "相关" to Color(0xFF6B7280)
                    )
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = AppSpacing.xl)
                            .background(
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                                RoundedCornerShape(AppRadius.full)
                            )
                            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        legendItems.forEach { (label, color) ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    modifier = Modifier.size(8.dp),
                                    shape = RoundedCornerShape(4.dp),
                                    color = color
                                ) {}
                                Text(
                                    text = label,
                                    style = AppFont.badge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    // 顶部提示文字
                    Text(
                        text = "点按进详情 · 双击展开 · 双指缩放",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(AppSpacing.md)
                            .background(
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
                                RoundedCornerShape(AppRadius.full)
                            )
                            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.xs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppFont.badge
                    )
                }
            }
        }
    }
}

// ===== 节点构建 =====

private fun buildGraphNodes(
    centerWord: Word,
    relations: List<WordRelation>,
    relatedWords: List<Word>
): List<GraphNode> {
    val nodes = mutableListOf<GraphNode>()
    // 中心节点
    nodes.add(
        GraphNode(
            wordId = centerWord.id,
            displayText = centerWord.kanji ?: centerWord.kana,
            primaryMeaning = centerWord.primaryMeaning,
            isCenter = true, x = 0f, y = 0f, radius = 45f
        )
    )

    // If several relations point to the same word, associateBy keeps the last one. A word with no
    // matching relation falls back to "related".
    val relMap = relations.associateBy { it.relatedWordId }
    // Keeps the divisor at least one. The loop does not run at all for an empty list.
    val count = maxOf(relatedWords.size, 1)
    // Up to four neighbours sit on a 150 dp ring, and more use 180 dp to give them room.
    val radius = if (relatedWords.size <= 4) 150f else 180f

    relatedWords.forEachIndexed { i, word ->
        val angle = 2.0 * PI * i / count - PI / 2.0
        val nx = (radius * cos(angle)).toFloat()
        val ny = (radius * sin(angle)).toFloat()
        val rel = relMap[word.id]
        nodes.add(
            GraphNode(
                wordId = word.id,
                displayText = word.kanji ?: word.kana,
                primaryMeaning = word.primaryMeaning,
                relationType = rel?.relationType ?: "related",
                parentId = centerWord.id,
                x = nx, y = ny, radius = 36f, depth = 1
            )
        )
    }

    return nodes
}

/**
 * Appends the fetched word's related words as children of parentNode, skipping any word id already
 * in the graph, so each word appears only once. When nothing is new it returns the same list
 * instance, so the pixel conversion is not redone. New nodes sit on a 90 dp ring around the
 * parent, measured in the same dp space as the input, and are one level deeper than the parent.
 * For example, a parent at (150, 0) with three new words gets children at about (150, −90), (228,
 * 45) and (72, 45).
 */
internal fun expandGraphNodes(
    currentNodes: List<GraphNode>,
    parentNode: GraphNode,
    detail: WordDetail
): List<GraphNode> {
    val existingIds = currentNodes.map { it.wordId }.toSet()
    val relMap = detail.relations.associateBy { it.relatedWordId }
    val newWords = detail.relatedWords.filter { it.id !in existingIds }
    if (newWords.isEmpty()) return currentNodes

    val count = maxOf(newWords.size, 1)
    val radius = 90f
    val newNodes = newWords.mapIndexed { i, word ->
        val angle = 2.0 * PI * i / count - PI / 2.0
        val nx = parentNode.x + (radius * cos(angle)).toFloat()
        val ny = parentNode.y + (radius * sin(angle)).toFloat()
        val rel = relMap[word.id]
        GraphNode(
            wordId = word.id,
            displayText = word.kanji ?: word.kana,
            primaryMeaning = word.primaryMeaning,
            relationType = rel?.relationType ?: "related",
            parentId = parentNode.wordId,
            x = nx, y = ny, radius = 32f, depth = parentNode.depth + 1
        )
    }
    // New nodes come after existing ones, so they are drawn on top and win hit tests first.
    return currentNodes + newNodes
}

// ===== 工具函数 =====

internal fun List<GraphNode>.findTappedNode(x: Float, y: Float): GraphNode? =
    this.asReversed().find { node ->
        val dx = x - node.x
        // Tests whether the point lies within the node's circle. The list is searched from the
        // end, so when circles overlap the node drawn last, and therefore on top, is the one
        // chosen.
        val dy = y - node.y
        val dist = sqrt(dx * dx + dy * dy)
        dist <= node.radius
    }

/**
 * Turns a meaning into one short line for a node. Newlines become spaces and anything longer than
 * 8 characters is cut to 8 plus an ellipsis. For example, "to eat; to live on" becomes "to eat;
 * …".
 */
private fun shortNodeText(text: String): String {
    val compact = text.trim().replace("\n", " ")
    return when {
        compact.isBlank() -> ""
        compact.length <= 8 -> compact
        else -> compact.take(8) + "…"
    }
}

/**
 * Draws up to three concentric circles from the outside in: the expansion highlight 9 dp beyond
 * the radius, then a faint relation-coloured ring 2 dp beyond it (not for the centre node), then
 * the filled node body on top.
 */
private fun DrawScope.drawNodeCircle(node: GraphNode, isExpanding: Boolean, dp: Float) {
    val color = if (node.isCenter) AppColors.primary else AppColors.bgCard

    // 正在展开的节点外圈高亮
    if (isExpanding) {
        drawCircle(
            color = AppColors.primary.copy(alpha = 0.18f),
            radius = node.radius + 9f * dp,
            center = Offset(node.x, node.y)
        )
    }

    // 关系类型外环（呈现：关系色带）
    if (!node.isCenter) {
        val rType = node.relationType ?: "related"
        val ringColor = relationColor(rType)
        drawCircle(
            color = ringColor.copy(alpha = 0.2f),
            radius = node.radius + 2f * dp,
            center = Offset(node.x, node.y)
        )
    }

    // 节点主圆形
    drawCircle(
        color = color,
        radius = node.radius,
        center = Offset(node.x, node.y)
    )
}
