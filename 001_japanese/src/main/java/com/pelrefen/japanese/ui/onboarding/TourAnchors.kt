/*
 * Pairs a tour state with a snapshot-observable map from tour step to screen rectangle, so readers
 * recompose when bounds change.
 */
package com.pelrefen.japanese.ui.onboarding

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

import com.pelrefen.japanese.service.AppTourState
import com.pelrefen.japanese.service.AppTourStep

/**
 * App 引导里各步骤对应元素的屏幕位置注册表。
 */
class TourAnchors(val tour: AppTourState) {
    val bounds = mutableStateMapOf<AppTourStep, Rect>()
}
