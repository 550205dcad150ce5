/*
 * Asks the controller to load the study queue only while the window is visible.
 */
package com.pelrefen.japanese.desktop.mini

/** 窗口可见时才加载学习队列。 */
internal fun loadIfVisible(visible: Boolean, controller: MiniStudyController) {
    if (visible) controller.loadIfEmpty()
}
