package com.pelrefen.japanese.ui.announcement

/** 一个公告动作点完后，公告要不要立刻关掉。 */
enum class AfterAction { STAY, CLOSE }
