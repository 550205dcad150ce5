/*
 * Renders a 40 × 30 px red Box off screen with ImageComposeScene, then asks the CaptureController
 * attached through captureTarget for a bitmap of it. Density 1 makes 40.dp equal 40 pixels, so the
 * bitmap size can be compared with the scene size directly, and the centre pixel (20, 15) must be
 * red.
 */
package com.pelrefen.japanese.ui.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class CaptureTest {
    @Test
    fun captureOfASmallComposableHasItsSize() {
        var controller: CaptureController? = null
        val scene = ImageComposeScene(width = 40, height = 30, density = Density(1f)) {
            val c = rememberCaptureController()
            controller = c
            Box(Modifier.size(40.dp, 30.dp).captureTarget(c).background(Color.Red))
        }
        // The controller is assigned only during composition, so it stays null until render() has
        // run.
        scene.render()
        val bitmap = runBlocking { controller!!.capture() }
        scene.close()
        assertEquals(40 to 30, bitmap.width to bitmap.height)
        assertEquals(Color.Red, bitmap.toPixelMap()[20, 15])
    }
}
