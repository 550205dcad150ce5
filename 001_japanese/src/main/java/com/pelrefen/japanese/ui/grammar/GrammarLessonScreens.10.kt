/*
 * Private composables that lay out parts of a grammar lesson: a contrast section and three
 * explanation sections for meaning, usage and mistakes. Each reads fields of one GrammarLesson and
 * emits a small caption followed by text or labeled rows. Optional string fields that are empty
 * are skipped, so no blank rows appear. Being ColumnScope extensions, they only render inside a
 * caller's Column, in the order that caller invokes them.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLesson

@Composable
private fun ColumnScope.ContrastBody(lesson: GrammarLesson) {
    // The shared-trait line shows only when clusterCommon is non-empty; the contrast cards below
    // still render without it.
    if (lesson.clusterCommon.isNotEmpty()) {
        Text(
            text = "这一组的共同点：${lesson.clusterCommon}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }

    // Builds one card per relation, in list order, each pairing this lesson's nameJa with the
    // related name; an empty list yields no cards.
    lesson.contrasts.forEach { relation ->
        DistinctionCard(
            left = lesson.nameJa,
            right = relation.relatedName,
            dimension = relation.dimension,
            difference = relation.difference,
        )
    }
}

@Composable
private fun ColumnScope.ExplanationMeaning(lesson: GrammarLesson) {
    Text(
        text = "它的意思",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    Text(
        text = lesson.explanation,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
        lineHeight = 25.sp,
    )
    if (lesson.connection.isNotEmpty()) {
        Labeled("接续", lesson.connection)
    }
}

@Composable
private fun ColumnScope.ExplanationUsage(lesson: GrammarLesson) {
    Text(
        text = "怎么用",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    // Each usage row is checked on its own, so if all five fields are empty only the heading is
    // shown.
    if (lesson.nuance.isNotEmpty()) {
        Labeled("语感", lesson.nuance)
    }
    if (lesson.constraintSubject.isNotEmpty()) {
        Labeled("主语", lesson.constraintSubject)
    }
    if (lesson.constraintPredicate.isNotEmpty()) {
        Labeled("后半句", lesson.constraintPredicate)
    }
    if (lesson.register.isNotEmpty()) {
        Labeled("语体", lesson.register)
    }
    if (lesson.collocation.isNotEmpty()) {
        Labeled("常见搭配", lesson.collocation)
    }
}

@Composable
private fun ColumnScope.ExplanationMistakes(lesson: GrammarLesson) {
    Text(
        text = "容易错在哪",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    // Unlike the other sections, mistakes has no emptiness check, so its heading and body always
    // render.
    Text(
        text = lesson.mistakes,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

/**
 * Meant as a semantics block; every receiver it runs on gets the same fixed description.
 */
private fun SemanticsPropertyReceiver.speakDescription() {
    contentDescription = "朗读这句"
}
