package com.pelrefen.japanese.ui.exam

/** 选项的视觉标记：
 *  - [NONE]：无标记
 *  - [CHOSEN]：已选中
 *  - [CORRECT]：正确答案
 *  - [WRONG]：答错
 */
enum class OptionMark { NONE, CHOSEN, CORRECT, WRONG }
