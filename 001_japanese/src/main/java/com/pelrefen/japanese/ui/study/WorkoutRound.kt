/*
 * Three training rounds in order, each carrying a title and accuracy label.
 */
package com.pelrefen.japanese.ui.study

/**
 * 训练的三轮：每轮带标题与分轮准确率的标签。
 */
enum class WorkoutRound(val title: String, val accuracyLabel: String) {
    RECOGNIZE("Round 1 · 认识", "翻卡认词（自评）"),
    LISTEN("Round 2 · 听力", "听音选义"),
    OUTPUT("Round 3 · 输出", "看义写假名"),
}
