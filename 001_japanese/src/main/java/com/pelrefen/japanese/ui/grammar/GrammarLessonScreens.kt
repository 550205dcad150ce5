/*
 * Draws the current step of a grammar lesson as a scrolling content area above a pinned advance
 * button. All progress lives in GrammarStudyUi and the view model: the view reads lessonStep,
 * currentLessonQuestion and canAdvanceLesson from ui, and sends answer taps to answerSelected and
 * button taps to advanceLesson. The only local state is the translations toggle and the scroll
 * position, both keyed so they reset when the lesson or step changes. The screen moves forward
 * only when a new ui value arrives and recomposes it.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.ui.components.FuriganaSentence
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.components.appCardSmall
import com.pelrefen.japanese.ui.exam.OptionMark
import com.pelrefen.japanese.ui.exam.QbankOptionRow
import com.pelrefen.japanese.ui.listen.LevelBadge
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * Sequential study view for a grammar lesson:
 * intro -> contrast -> quiz questions.
 */
@Composable
fun GrammarLessonView(
    ui: GrammarStudyUi,
    lesson: GrammarLesson,
    viewModel: GrammarStudyViewModel
) {
    // Translations toggle; resets on every new lesson.
    val showTranslations = remember(lesson.grammarId) { mutableStateOf(false) }
    // Fresh scroll state per step so moving to the next section starts at the top
    // (otherwise a scrolled position carries over and pushes the new content off-screen).
    val scroll = key(lesson.grammarId, ui.lessonStep) { rememberScrollState() }

    // The inner column's weight gives it whatever height remains after the divider and button box
    // are measured, so a long step scrolls instead of pushing the button off the screen.
    Column(modifier = Modifier.fillMaxSize()) {
        // Lesson content scrolls; the advance button stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
        ) {
            LessonHeader(ui, lesson)

            // The step is bound to a local so the Question branch can read its index after the
            // smart cast.
            when (val step = ui.lessonStep) {
                LessonStep.Intro -> IntroStep(
                    lesson = lesson,
                    showTranslations = showTranslations.value,
                    onShowTranslations = { showTranslations.value = true }
                )

                LessonStep.Contrast -> ContrastStep(lesson)

                is LessonStep.Question -> {
                    val question = ui.currentLessonQuestion
                    // If ui has no current question while on a Question step, this branch draws
                    // nothing and only the header, spacer and button remain.
                    if (question != null) {
                        // The title is built from the step's index together with the lesson's
                        // total question count, both passed explicitly rather than read from the
                        // question.
                        val quizTitle = quizTitle(ui, step.index, lesson.questions.size)
                        LessonQuestionCard(
                            ui = ui,
                            question = question,
                            title = quizTitle,
                            onPick = { index -> viewModel.pickLessonOption(index) }
                        )
                    }
                }
            }

            // Trailing space so the last content does not sit flush against the divider when
            // scrolled to the bottom.
            Spacer(Modifier.height(AppSpacing.xl))
        }

        HorizontalDivider()
        // Advance / completion button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(AppSpacing.base)
        ) {
            // One flag drives both the colour and whether clicks are accepted, so a greyed button
            // never calls advanceLesson.
            val enabled = ui.canAdvanceLesson
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppRadius.md))
                    .background(if (enabled) AppColors.primary else AppColors.textSecondary)
                    .clickable(enabled = enabled) { viewModel.advanceLesson() }
                    .padding(vertical = AppSpacing.md),
                contentAlignment = Alignment.Center
            ) {
                // The label is derived from ui alone, so it follows the step without any state
                // held in this view.
                Text(
                    text = advanceLabel(ui),
                    color = Color.White,
                    fontSize = 16.sp
                )
            }
        }
    }
}

// ── from GrammarLessonScreens.2.kt ──
/*
 * Builds the Compose pieces of a grammar lesson: a header with level, cluster and progress, an
 * intro step whose example translations start hidden, and a contrast step. quizTitle and
 * advanceLabel turn GrammarStudyUi fields into the Chinese quiz heading and advance-button text.
 * The composables only read their inputs, and the translation toggle arrives as a flag plus
 * callback, so the caller owns and flips that state.
 */
/**
 * index is zero-based and shown plus one: index 2 with total 5 gives "小测 3 / 5", and once
 * lessonAnswered is above zero the lessonRight count is appended.
 */
private fun quizTitle(
    ui: GrammarStudyUi,
    index: Int,
    total: Int
): String {
    val base = "小测 ${index + 1} / ${total}"
    return if (ui.lessonAnswered > 0) {
        "$base · 已答对 ${ui.lessonRight}"
    } else {
        base
    }
}

private fun advanceLabel(ui: GrammarStudyUi): String {
    // Branch order matters: canAdvanceLesson is checked first, so an unanswered last step still
    // asks for a choice, and the last-step check comes before Intro, so an intro that is also the
    // last step gets the finishing label.
    return when {
        !ui.canAdvanceLesson -> "先选一个"
        ui.isLastLessonStep -> {
            // In lessonOnly mode no practice follows, so the label only marks the lesson as
            // viewed.
            if (ui.lessonOnly) "看完了" else "学完了，开始练习"
        }
        ui.lessonStep == LessonStep.Intro -> "看懂了，继续"
        else -> "继续"
    }
}

@Composable
private fun LessonHeader(
    ui: GrammarStudyUi,
    lesson: GrammarLesson
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge is skipped for an empty level rather than showing a blank one.
        if (lesson.level.isNotEmpty()) {
            LevelBadge(level = lesson.level)
        }
        // weight(1f) gives this text the leftover width and maxLines = 1 keeps it on one line, so
        // the progress text on the right keeps its space.
        Text(
            text = "${lesson.functionName} · ${lesson.clusterName}",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1
        )
        // lessonIndex is zero-based: index 0 in a queue of 3 shows "1 / 3"; lessonOnly mode shows
        // a fixed label instead of a queue position.
        Text(
            text = if (ui.lessonOnly) {
                "这一课"
            } else {
                "新语法 ${ui.lessonIndex + 1} / ${ui.lessonQueue.size}"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

// ── from GrammarLessonScreens.3.kt ──
/*
 * Renders a full-width card that contrasts two terms on one row with a swap icon between them,
 * then shows an optional line naming the dimension they differ in, then the explanation of the
 * difference.
 */
@Composable
fun DistinctionCard(left: String, right: String, dimension: String, difference: String) {
    // Padding comes after appCardSmall in the chain, so the inset is applied inside whatever that
    // modifier adds rather than around it.
    Column(
        modifier = Modifier.fillMaxWidth().appCardSmall().padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The left term uses primaryDark while the right uses onSurface, so the two sides read
            // differently.
            Text(left, fontSize = 16.sp, color = AppColors.primaryDark)
            // Decorative only: the null description means accessibility services skip it.
            Icon(Icons.Filled.SwapHoriz, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(right, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
        }
        // An empty dimension drops this child entirely, so no extra gap is left behind.
        if (dimension.isNotEmpty()) Text("区别在：$dimension", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The 22sp line height spaces out explanations that wrap onto several lines.
        Text(difference, fontSize = 14.sp, lineHeight = 22.sp, color = MaterialTheme.colorScheme.onSurface)
    }
}

// ── from GrammarLessonScreens.4.kt ──
/*
 * Draws one grammar lesson question as a card with a title, the prompt, an optional hint and one
 * row per option, plus an explanation note once an answer is known. All state comes from
 * GrammarStudyUi: lessonPicked sets each option's mark through lessonMark and a flag passed to
 * every row, and lessonPickedCorrect decides whether the note shows.
 */
@Composable
private fun LessonQuestionCard(
    ui: GrammarStudyUi, question: GrammarLessonQuestion, title: String, onPick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(question.prompt, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, lineHeight = 26.sp)
        if (question.hint.isNotEmpty()) {
            Text(question.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Rows show index + 1 but report the zero-based index through onPick, so
            // question.correct and lessonPicked both use zero-based positions.
            question.options.forEachIndexed { index, option ->
                QbankOptionRow(
                    index + 1,
                    option,
                    lessonMark(ui.lessonPicked, index, question),
                    ui.lessonPicked == null,
                    optionLabel(index),
                    { onPick(index) },
                )
            }
        }
        // Null means no answer yet, so there is no note; a wrong pick still gets the why text,
        // with a line saying it is not scored.
        ui.lessonPickedCorrect?.let { ok ->
            AnswerNote(ok, if (ok) "答对了" else "没关系，这是在学，不记分", question.why)
        }
    }
}

/**
 * Options past the sixth fall back to their one-based number, so index 6 gives "7".
 */
fun optionLabel(index: Int): String = listOf("A", "B", "C", "D", "E", "F").getOrElse(index) { "${index + 1}" }

// Marks are only shown once something has been picked: the correct options always, the wrong pick as wrong.
fun lessonMark(picked: Int?, index: Int, question: GrammarLessonQuestion): OptionMark = when {
    picked == null -> OptionMark.NONE
    // This check comes before the picked check, so a correct pick is marked CORRECT rather than
    // WRONG.
    index in question.correct -> OptionMark.CORRECT
    index == picked -> OptionMark.WRONG
    else -> OptionMark.NONE
}

// ── from GrammarLessonScreens.5.kt ──
/*
 * Renders a rounded, inset feedback box for a graded answer: a check or cancel icon beside the
 * verdict text, with the explanation below it when that text is non-empty.
 */
// Draws the verdict line with its icon and, when given, an explanation below it.
@Composable
fun AnswerNote(correct: Boolean, verdict: String, why: String) {
    // The clip comes before the background so the inset fill takes the rounded corners, and the
    // padding comes after it so the padded margin is filled too; the 6 dp spacing only appears
    // when the explanation is shown.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(AppColors.bgInset)
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon alone carries correctness through shape and tint, and the null content
            // description leaves it decorative, so accessibility services read the verdict text
            // instead.
            Icon(
                if (correct) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                null,
                Modifier.size(18.dp),
                tint = if (correct) AppColors.rateGood else AppColors.rateAgain,
            )
            Spacer(Modifier.width(AppSpacing.sm))
            Text(
                verdict,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
            )
        }
        // An empty explanation emits no second child, so the box shrinks to the verdict row with
        // no trailing gap.
        if (why.isNotEmpty()) Text(
            why,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}

// ── from GrammarLessonScreens.6.kt ──
/*
 * Renders a grammar lesson's explanation as a vertical stack: meaning always, usage only when the
 * lesson's hasUsage flag is set, and mistakes only when that list is non-empty. One flag sets card
 * styling for every block.
 */
/**
 * Draws a full-width card holding a small muted title above the content the caller supplies.
 */
@Composable
private fun LessonSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard()
            .padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // Content runs in this column's scope, so its children get the same md spacing as the
        // title.
        content()
    }
}

/**
 * emphasizeMeaning feeds asCard for all three blocks, so false changes usage and mistakes too, not
 * only meaning.
 */
@Composable
fun GrammarExplanationView(
    lesson: GrammarLesson,
    emphasizeMeaning: Boolean = true
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        ExplanationBlock(asCard = emphasizeMeaning) {
            // Passes this block's receiver scope along so the helper emits into it.
            ExplanationMeaning(lesson)
        }

        if (lesson.hasUsage) {
            ExplanationBlock(asCard = emphasizeMeaning) {
                ExplanationUsage(lesson)
            }
        }

        // An empty mistakes list skips the block entirely and leaves no gap.
        if (lesson.mistakes.isNotEmpty()) {
            ExplanationBlock(asCard = emphasizeMeaning) {
                ExplanationMistakes(lesson)
            }
        }
    }
}

// ── from GrammarLessonScreens.7.kt ──
/*
 * Two private layout helpers for grammar lessons: one stacks explanation content in a full-width
 * column with small vertical gaps and can wrap it in card styling, the other draws one
 * label-and-text row for use inside such a block.
 */
/** Renders a grammar explanation block, optionally wrapped in a card. */
@Composable
private fun ExplanationBlock(asCard: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val base = Modifier.fillMaxWidth()
    // appCard comes before padding, so the lg inset sits inside the card; without a card there is
    // no inset and content stays flush with its surroundings.
    val modifier = if (asCard) base.appCard().padding(AppSpacing.lg) else base
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** A small dim label followed by body text. */
@Composable
private fun Labeled(label: String, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 56dp label width keeps body text in stacked rows starting at the same x; the 2dp
        // top padding nudges the smaller label down against the top-aligned body.
        Text(
            label,
            modifier = Modifier.width(56.dp).padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // Weight 1f gives the body all remaining row width, so long text wraps there.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}

// ── from GrammarLessonScreens.8.kt ──
/*
 * Shows a circular speaker button that, when tapped, passes its sentence to speakSentence in a
 * coroutine. Nothing is drawn until AppContainer reports it is initialized. A fixed 44dp tap area
 * holds a tinted disc of the given size, with an icon half that size.
 */
// Speak button for grammar sentences.

@Composable
fun GrammarSpeakButton(
    sentence: String,
    size: Int = 30,
) {
    // Skip rendering if AppContainer is not initialized yet.
    if (!AppContainer.isInitialized) return
    // The scope is tied to this composition, so coroutines it launches are cancelled when the
    // button leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on scope and sentence, so the click lambda is rebuilt only when the text changes, and
    // each tap starts its own coroutine.
    val speakAction = remember<() -> Unit>(scope, sentence) {
        { scope.launch { SpeakSentenceLambda(sentence)() } }
    }
    // The outer box stays 44dp whatever size is passed, and it carries the accessibility label.
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = speakAction)
                .semantics { speakDescription() },
        contentAlignment = Alignment.Center,
    ) {
        // This is the visible disc: with the default 30, a 30dp circle sits centred in the 44dp
        // area.
        Box(
            modifier =
                Modifier
                    .size(size.dp)
                    .clip(CircleShape)
                    .background(AppColors.primaryLight),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is half the disc (30 gives 15dp), and it has no description because the
            // outer box already has one.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size((size * 0.5f).dp),
                tint = AppColors.primary,
            )
        }
    }
}

// ── from GrammarLessonScreens.9.kt ──
/*
 * Renders the intro step of a grammar lesson inside the caller's Column: each example sentence
 * with a listen button, and its translation once the caller sets showTranslations. The flag is
 * owned by the caller; this composable only reads it and calls onShowTranslations when the pill is
 * tapped, and it offers no way to hide translations again.
 */
// Intro step content: the example sentences with their optional translations
// and the toggle that reveals the translations.
@Composable
private fun ColumnScope.IntroStepContent(
    lesson: GrammarLesson,
    showTranslations: Boolean,
    onShowTranslations: () -> Unit,
) {
    lesson.examples.forEach { ex ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // Weight gives the sentence all the width left after the speak button, so long
                // sentences wrap instead of pushing the button off the row.
                Box(Modifier.weight(1f)) {
                    GrammarSentence(ex.sentence, ex.reading, true, 17)
                }
                // Listen button — reads the full example sentence.
                GrammarSpeakButton(sentence = ex.sentence)
            }
            // The translation sits under its own sentence row, 4.dp below it, inside the same
            // per-example Column.
            if (showTranslations) {
                Text(
                    ex.translation,
                    fontSize = 13.sp,
                    color    = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The pill is shown only while translations are hidden, so it disappears once the caller flips
    // the flag.
    if (!showTranslations) {
        // Clip comes before clickable so the ripple follows the rounded shape, and padding comes
        // after it so the padded area is also tappable.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.full))
                .clickable(onClick = onShowTranslations)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description is given because the text beside the icon already labels the
            // action.
            Icon(Icons.Filled.Translate, null,
                modifier = Modifier.size(14.dp), tint = AppColors.primary)
            Spacer(Modifier.width(6.dp))
            Text("看译文", fontSize = 13.sp, color = AppColors.primary)
        }
    }
}

// ── from GrammarLessonScreens.10.kt ──
/*
 * Private composables that lay out parts of a grammar lesson: a contrast section and three
 * explanation sections for meaning, usage and mistakes. Each reads fields of one GrammarLesson and
 * emits a small caption followed by text or labeled rows. Optional string fields that are empty
 * are skipped, so no blank rows appear. Being ColumnScope extensions, they only render inside a
 * caller's Column, in the order that caller invokes them.
 */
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

// ── from SpeakSentenceLambda.kt ──
/*
 * Plays a sentence by fetching its audio URL from the local grammar database, then passing both to
 * the audio service.
 */
private class SpeakSentenceLambda(private val sentence: String) {
    suspend operator fun invoke() {
        val app = AppContainer.instance
        // Any lookup failure gives a null url instead of throwing.
        val url = runCatching { LocalGrammarSource(app.database).audioUrl(sentence) }.getOrNull()
        app.audioService.playSentence(sentence, url)
    }
}

// ── lesson steps: the frame of GrammarLessonScreens.2.kt around the consistent bodies
// IntroStepContent (.9) and ContrastBody (.10) ──
@Composable
private fun IntroStep(
    lesson: GrammarLesson,
    showTranslations: Boolean,
    onShowTranslations: () -> Unit
) {
    Text(
        text = lesson.nameJa,
        modifier = Modifier.padding(horizontal = AppSpacing.xs),
        color = AppColors.primaryDark,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold
    )

    // With no examples the whole section is left out, but the explanation below still renders.
    if (lesson.examples.isNotEmpty()) {
        LessonSection("先看两句，猜猜它是什么意思") {
            IntroStepContent(lesson, showTranslations, onShowTranslations)
        }
    }

    GrammarExplanationView(lesson = lesson)
}

@Composable
private fun ContrastStep(lesson: GrammarLesson) {
    LessonSection("和学过的比一比") {
        ContrastBody(lesson)
    }
}

/** An example sentence with furigana from its reading when one is given. */
@Composable
fun GrammarSentence(text: String, reading: String?, showRuby: Boolean, size: Int) {
    if (reading.isNullOrEmpty()) {
        Text(text, color = AppColors.bodyOnCard, fontSize = size.sp, lineHeight = (size * 1.5f).sp)
    } else {
        FuriganaSentence(text, reading, fontSize = size, color = AppColors.bodyOnCard, showFurigana = showRuby)
    }
}
