/*
 * Renders a scrollable screen of Japanese sayings with their reading, Chinese rendering and
 * attribution, split into four category tabs. One fixed in-file list feeds two things: a
 * day-of-year pick shown in a highlighted card, and a tab-filtered list below it. Two pieces of
 * state drive the screen. The selected tab index rebuilds the filtered list, and a nullable index
 * into that filtered list shows a detail overlay when set and hides it when cleared. Tapping a
 * tab, a row or its play button only updates that state, and the overlay's backdrop and close
 * button set the index back to null.
 */
package com.pelrefen.japanese.ui.quote

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.components.DailyQuote
import com.pelrefen.japanese.ui.components.readableWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.time.LocalDate

/**
 * Fixed data for the screen. Each DailyQuote is built from four strings, which the screen reads as
 * japanese, kana, chinese and source. The list holds 33 entries, and its size is the divisor for
 * the daily pick, so adding or removing entries shifts which quote each day shows. The proverb tab
 * compares source exactly against "ことわざ", so an entry counts as a proverb only when its source is
 * that string with nothing around it.
 */
private val allQuotes = listOf(
    DailyQuote("千里の道も一歩から", "せんりのみちもいっぽから", "千里之行，始于足下", "ことわざ"),
    DailyQuote("継続は力なり", "けいぞくはちからなり", "坚持就是力量", "ことわざ"),
    DailyQuote("七転び八起き", "ななころびやおき", "七次跌倒八次站起", "ことわざ"),
    DailyQuote("石の上にも三年", "いしのうえにもさんねん", "在石头上也要坐三年（持之以恒）", "ことわざ"),
    DailyQuote("急がば回れ", "いそがばまわれ", "欲速则不达", "ことわざ"),
    DailyQuote("塵も積もれば山となる", "ちりもつもればやまとなる", "积少成多", "ことわざ"),
    DailyQuote("花より団子", "はなよりだんご", "实惠胜过风雅", "ことわざ"),
    DailyQuote("猿も木から落ちる", "さるもきからおちる", "智者千虑必有一失", "ことわざ"),
    DailyQuote("雨降って地固まる", "あめふってじかたまる", "不经风雨不见彩虹", "ことわざ"),
    DailyQuote("百聞は一見に如かず", "ひゃくぶんはいっけんにしかず", "百闻不如一见", "ことわざ"),
    DailyQuote("井の中の蛙大海を知らず", "いのなかのかわずたいかいをしらず", "井底之蛙不知大海", "ことわざ"),
    DailyQuote("転ばぬ先の杖", "ころばぬさきのつえ", "未雨绸缪", "ことわざ"),
    DailyQuote("初心忘るべからず", "しょしんわするべからず", "不忘初心", "世阿弥"),

    DailyQuote("夢は逃げない、逃げるのはいつも自分だ", "ゆめはにげない、にげるのはいつもじぶんだ", "梦想不会逃跑，逃跑的永远是自己", "高橋歩"),
    DailyQuote("為せば成る、為さねば成らぬ何事も", "なせばなる、なさねばならぬなにごとも", "有志者事竟成", "上杉鷹山"),
    DailyQuote("人生に失敗がないと、人生を失敗する", "じんせいにしっぱいがないと、じんせいをしっぱいする", "人生中没有失败，就会失败人生", "斎藤茂太"),
    DailyQuote("明日は明日の風が吹く", "あしたはあしたのかぜがふく", "明天自有明天的风", "日本格言"),
    DailyQuote("一期一会", "いちごいちえ", "一生只有一次的相遇，要珍惜当下", "千利休"),
    DailyQuote("人の振り見て我が振り直せ", "ひとのふりみてわがふりなおせ", "以人为镜，可以明得失", "日本格言"),
    DailyQuote("天才とは努力する凡才のことである", "てんさいとはどりょくするぼんさいのことである", "天才就是努力的凡人", "アインシュタイン"),
    DailyQuote("勝って兜の緒を締めよ", "かってかぶとのおをしめよ", "胜不骄，戒骄戒躁", "北条氏綱"),
    DailyQuote("知識は力なり", "ちしきはちからなり", "知识就是力量", "フランシス・ベーコン"),
    DailyQuote("志を立てるのに遅すぎるということはない", "こころざしをたてるのにおそすぎるということはない", "立志永远不会太迟", "ボールドウィン"),
    DailyQuote("諦めたらそこで試合終了ですよ", "あきらめたらそこでしあいしゅうりょうですよ", "一旦放弃，比赛就结束了", "スラムダンク・安西先生"),

    DailyQuote("海賊王に俺はなる！", "かいぞくおうにおれはなる！", "我要成为海贼王！", "ワンピース・ルフィ"),
    DailyQuote("真実はいつもひとつ！", "しんじつはいつもひとつ！", "真相永远只有一个！", "名探偵コナン・江戸川コナン"),
    DailyQuote("痛みを知らない者に本当の平和は分からない", "いたみをしらないものにほんとうのへいわはわからない", "不知痛苦的人无法理解真正的和平", "NARUTO・ペイン"),
    DailyQuote("人は心に闇がなければ生きていけない", "ひとはこころにやみがなければいきていけない", "人若心中没有黑暗便无法活下去", "東京喰種・金木研"),
    DailyQuote("前へ進め。そうすれば見えてくるものがある", "まえへすすめ。そうすればみえてくるものがある", "向前走，这样就能看见新的事物", "進撃の巨人・エルヴィン"),
    DailyQuote("人は誰かに必要とされて生きていける", "ひとはだれかにひつようとされていきていける", "人因被他人需要而得以存活", "鬼滅の刃・竈門炭治郎"),
    DailyQuote("人間の値打ちは、失敗にどう対応するかだ", "にんげんのねうちは、しっぱいにどうたいおうするかだ", "人的价值在于如何面对失败", "宮崎駿"),
    DailyQuote("世界は美しい。それを見る目を持っていればね", "せかいはうつくしい。それをみるめをもっていればね", "世界是美丽的，只要你有发现美的眼睛", "夏目漱石"),
    DailyQuote("大切なものは目に見えない", "たいせつなものはめにみえない", "最重要的东西用眼睛是看不见的", "星の王子さま"),
)

/**
 * Substrings searched for in each quote's source to decide the fourth tab. A source counts when it
 * contains any one of them, so a source written as a title, a dot and a character name matches
 * through its title.
 */
private val animeKeywords = listOf(
    "スラムダンク", "ワンピース", "名探偵コナン", "NARUTO", "東京喰種",
    "進撃の巨人", "鬼滅の刃", "宮崎駿", "星の王子さま", "夏目漱石",
    "ジブリ", "ドラゴンボール", "エヴァンゲリオン", "鋼の錬金術師",
    "アニメ", "漫画", "マンガ", "ラノベ", "小説",
)

/**
 * Tab labels in display order. Their positions are the values selectedTab takes, and the filter
 * relies on 0 meaning all, 1 proverbs, 2 named sayings and 3 anime or literature.
 */
private val categoryTabs = listOf("全部", "ことわざ", "名人名言", "動漫/文学")

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuoteListScreen(navController: NavController) {
    // Index into categoryTabs. It starts at 0, so the screen opens on the full list.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Position of the overlay's quote within filteredQuotes, not within allQuotes. Null means no
    // overlay is shown.
    val selectedQuoteIndexState = remember { mutableStateOf<Int?>(null) }
    var selectedQuoteIndex by selectedQuoteIndexState

    // Keyed on selectedTab, so the filter runs again only when the tab changes, not on every
    // recomposition. With the current data the three named tabs split all 33 quotes with no
    // overlap: 12 proverbs, 11 named sayings and 10 anime or literature. Tab 2 excludes everything
    // tabs 1 and 3 accept.
    val filteredQuotes = remember(selectedTab) {
        when (selectedTab) {
            1 -> allQuotes.filter { it.source == "ことわざ" }
            // A quote is kept when its source is neither the proverb marker nor contains any
            // keyword. For example "日本格言" lands here, while any source containing a keyword goes
            // only to tab 3.
            2 -> allQuotes.filter { it.source != "ことわざ" && !animeKeywords.any { k -> it.source.contains(k) } }
            3 -> allQuotes.filter { q -> animeKeywords.any { q.source.contains(it) } }
            else -> allQuotes
        }
    }

    // Picked once per composition from the day of the year
    val todayQuote = remember {
        // dayOfYear runs from 1 to 366, and the modulo wraps it onto the list. Day 34 gives 34 %
        // 33 = 1, the second quote, and day 33 gives index 0. The pick draws from allQuotes, so it
        // does not follow the selected tab.
        val dayOfYear = LocalDate.now().dayOfYear
        allQuotes[dayOfYear % allQuotes.size]
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "フレーズ",
                        style = AppFont.heading.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The back arrow pops the navigation back stack and leaves this screen; no
                        // tab or selection state is kept.
                        Icon(Icons.Default.ArrowBack, contentDescription = "戻る")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // One LazyColumn holds the tabs, the daily card, the header and the rows as separate
            // items, so they all scroll together. The enclosing Box aligns it to the top centre
            // whenever it is narrower than the available width.
            LazyColumn(
                modifier = Modifier.readableWidth().fillMaxHeight().padding(horizontal = AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // ── Category tabs ──
                item {
                    Spacer(Modifier.height(AppSpacing.sm))
                    // A horizontally scrolling row nested inside a column item, so the tabs can
                    // slide sideways when they don't fit the width.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        items(categoryTabs.size) { index ->
                            val selected = selectedTab == index
                            // Each tab animates its own colours toward the selected or unselected
                            // pair whenever selectedTab changes, so the old tab fades out as the
                            // new one fades in. The labels only name the animations.
                            val bgColor by animateColorAsState(
                                if (selected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant,
                                label = "tabBg",
                            )
                            val textColor by animateColorAsState(
                                if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                                label = "tabText",
                            )
                            // Tapping writes this tab's index, which re-runs the remembered filter
                            // and updates the header text and count.
                            Surface(
                                modifier = Modifier.clickable { selectedTab = index },
                                shape = RoundedCornerShape(AppRadius.full),
                                color = bgColor,
                            ) {
                                Text(
                                    categoryTabs[index],
                                    Modifier.padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                                    color = textColor,
                                    style = AppFont.caption.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                                )
                            }
                        }
                    }
                }

                // ── Today's quote card ──
                item {
                    Spacer(Modifier.height(AppSpacing.sm))
                    // The daily card depends only on todayQuote, so switching tabs leaves it
                    // unchanged.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(AppRadius.md),
                        shadowElevation = 8.dp,
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    androidx.compose.ui.graphics.Brush.linearGradient(
                                        listOf(Color(0xFF2A2520), Color(0xFF1C1916)),
                                    ),
                                )
                                .padding(AppSpacing.xl),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                                Text(
                                    "今日金句",
                                    style = AppFont.caption.copy(color = Color(0xFFC4B5FD), fontWeight = androidx.compose.ui.text.font.FontWeight.Medium, letterSpacing = 3.sp),
                                )

                                Spacer(Modifier.height(AppSpacing.lg))

                                // The Japanese text is wrapped in corner brackets inside one
                                // string here. The overlay instead draws the brackets as separate,
                                // larger Text elements.
                                Text(
                                    "「${todayQuote.japanese}」",
                                    style = AppFont.jpKana.copy(color = Color.White, fontSize = 20.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                                    textAlign = TextAlign.Center,
                                )

                                Spacer(Modifier.height(AppSpacing.sm))

                                Text(
                                    todayQuote.kana,
                                    style = AppFont.caption.copy(color = Color(0xFFC4B5FD).copy(alpha = 0.7f)),
                                    textAlign = TextAlign.Center,
                                )

                                Spacer(Modifier.height(AppSpacing.md))

                                Box(Modifier.width(36.dp).height(2.dp).clip(RoundedCornerShape(1.dp)).background(Color(0xFFA78BFA).copy(alpha = 0.35f)))

                                Spacer(Modifier.height(AppSpacing.md))

                                Text(
                                    todayQuote.chinese,
                                    style = AppFont.body.copy(color = Color.White),
                                    textAlign = TextAlign.Center,
                                )

                                // The attribution line is drawn only when the source has
                                // non-whitespace text. The same check guards the row tag and the
                                // overlay's attribution.
                                if (todayQuote.source.isNotBlank()) {
                                    Spacer(Modifier.height(AppSpacing.sm))
                                    Text(
                                        "— ${todayQuote.source}",
                                        style = AppFont.caption.copy(color = Color(0xFFC4B5FD).copy(alpha = 0.6f)),
                                    )
                                }
                            }
                        }
                    }
                }

                // ── Full list header ──
                item {
                    Spacer(Modifier.height(AppSpacing.sm))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Tab 0 gets its own heading; every other tab reuses its tab label.
                        Text(
                            if (selectedTab == 0) "全部金句" else categoryTabs[selectedTab],
                            color = MaterialTheme.colorScheme.onSurface,
                            style = AppFont.heading,
                        )
                        // Number of rows currently listed, for example "12 句" on the proverb tab.
                        Text(
                            "${filteredQuotes.size} 句",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppFont.caption,
                        )
                    }
                }

                // ── Quote list ──
                itemsIndexed(filteredQuotes) { index, quote ->
                    Spacer(Modifier.height(AppSpacing.sm))
                    // Tapping anywhere on the row stores its position in the filtered list, which
                    // opens the overlay for that quote.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember(index) { QuoteSelectAction(index, selectedQuoteIndexState) }),
                        shape = RoundedCornerShape(AppRadius.md),
                        tonalElevation = 8.dp,
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(AppSpacing.base),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                        ) {
                            // Index badge
                            Box(
                                Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when (index % 4) {
                                            // Badge backgrounds cycle through four fixed colours
                                            // by index % 4, so index 5 takes the second one. The
                                            // text colour below uses the same index, so each
                                            // background gets its matching foreground.
                                            0 -> Color(0xFFFFE4E6)
                                            1 -> Color(0xFFE0E7FF)
                                            2 -> Color(0xFFD1FAE5)
                                            else -> Color(0xFFFEF3C7)
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Shows the one-based position within the current tab, so
                                // numbering restarts at 1 after every tab switch.
                                Text(
                                    "${index + 1}",
                                    color = when (index % 4) {
                                        0 -> Color(0xFFE11D48)
                                        1 -> Color(0xFF4F46E5)
                                        2 -> Color(0xFF059669)
                                        else -> Color(0xFFD97706)
                                    },
                                    style = AppFont.caption.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
                                )
                            }

                            // weight(1f) gives the text column all width left over after the badge
                            // and play button. Long quotes wrap instead of pushing the button off
                            // the row.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "「${quote.japanese}」",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = AppFont.jpKana.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
                                )

                                Spacer(Modifier.height(AppSpacing.xs))

                                Text(
                                    quote.kana,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = AppFont.caption,
                                )

                                Spacer(Modifier.height(AppSpacing.xs))

                                Text(
                                    quote.chinese,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = AppFont.body,
                                )

                                // The source tag uses a corner radius far larger than its height,
                                // and Compose caps corners at half the size, so the tag's ends
                                // come out fully rounded.
                                if (quote.source.isNotBlank()) {
                                    Spacer(Modifier.height(AppSpacing.xs))
                                    Surface(
                                        shape = RoundedCornerShape(999.dp),
                                        color = Color(0xFF7C5CBF).copy(alpha = 0.15f),
                                    ) {
                                        Text(
                                            quote.source,
                                            Modifier.padding(horizontal = AppSpacing.sm, vertical = 2.dp),
                                            color = Color(0xFF7C5CBF),
                                            style = AppFont.caption,
                                        )
                                    }
                                }
                            }

                            // Play button
                            Surface(
                                shape = CircleShape,
                                color = Color(0xFF7C5CBF).copy(alpha = 0.08f),
                            ) {
                                // Does the same as tapping the row: it only sets
                                // selectedQuoteIndex, so its effect here is opening the detail
                                // overlay.
                                IconButton(
                                    onClick = remember(index) { QuoteSelectAction(index, selectedQuoteIndexState) },
                                    modifier = Modifier.size(28.dp),
                                ) {
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = "播放",
                                        Modifier.size(14.dp),
                                        tint = Color(0xFF7C5CBF),
                                    )
                                }
                            }
                        }
                    }
                }

                // A trailing spacer leaves a gap below the last row.
                item { Spacer(Modifier.height(AppSpacing.sm)) }
            }
        }
    }

    // ── Quote detail dialog overlay ──
    selectedQuoteIndex?.let { idx ->
        val quote = filteredQuotes[idx]
        // The stored index is resolved against the filtered list as it is at this moment.
        // onDismiss clears the index, which removes the overlay on the next composition.
        QuoteDetailOverlay(quote = quote, onDismiss = { selectedQuoteIndex = null })
    }
}

/**
 * Detail view for one quote: a dimmed full-size backdrop holding a centred card that shows the
 * quote at larger sizes. It keeps no state of its own. Dismissal always goes through onDismiss,
 * which both the backdrop tap and the close button call.
 */
@Composable
private fun QuoteDetailOverlay(quote: DailyQuote, onDismiss: () -> Unit) {
    val purple = Color(0xFFA78BFA)
    val lightPurple = Color(0xFFC4B5FD)

    // The backdrop fills all the space it is given, and tapping it calls onDismiss. indication =
    // null suppresses the ripple. This clickable overload also takes the interaction source, which
    // is remembered so it survives recomposition.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The horizontal padding keeps a margin of backdrop visible on both sides of the card, and
        // taps there still dismiss.
        Surface(
            modifier = Modifier
                .padding(horizontal = AppSpacing.xxl)
                // Consume clicks on the card so they don't dismiss the overlay
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            shape = RoundedCornerShape(24.dp),
            shadowElevation = 20.dp,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xFF0B1026), Color(0xFF151540))))
                    .padding(AppSpacing.xl),
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(top = AppSpacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "金 句 详 情",
                        style = AppFont.caption.copy(color = lightPurple, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 4.sp),
                    )

                    Spacer(Modifier.height(AppSpacing.xxl))

                    // The opening and closing brackets are separate Text elements above and below
                    // the quote. The quote text therefore wraps and centres on its own,
                    // independent of the brackets.
                    Text(
                        "「",
                        style = AppFont.jpTitle.copy(color = purple.copy(alpha = 0.6f), fontSize = 36.sp, fontWeight = FontWeight.Thin),
                    )

                    Text(
                        quote.japanese,
                        style = AppFont.jpTitle.copy(color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                    )

                    Text(
                        "」",
                        style = AppFont.jpTitle.copy(color = purple.copy(alpha = 0.6f), fontSize = 36.sp, fontWeight = FontWeight.Thin),
                    )

                    Spacer(Modifier.height(AppSpacing.sm))

                    Text(
                        quote.kana,
                        style = AppFont.body.copy(color = lightPurple.copy(alpha = 0.7f), fontSize = 14.sp),
                        textAlign = TextAlign.Center,
                    )

                    Spacer(Modifier.height(AppSpacing.lg))

                    Box(Modifier.width(36.dp).height(2.dp).clip(RoundedCornerShape(1.dp)).background(purple.copy(alpha = 0.35f)))

                    Spacer(Modifier.height(AppSpacing.lg))

                    Text(
                        quote.chinese,
                        style = AppFont.body.copy(color = Color.White, fontSize = 16.sp),
                        textAlign = TextAlign.Center,
                    )

                    if (quote.source.isNotBlank()) {
                        Spacer(Modifier.height(AppSpacing.md))
                        Text(
                            "— ${quote.source}",
                            style = AppFont.caption.copy(color = lightPurple.copy(alpha = 0.6f), fontSize = 12.sp),
                        )
                    }

                    Spacer(Modifier.height(AppSpacing.xl))

                    // The close button calls the same onDismiss as the backdrop, so both paths
                    // clear the selection the same way.
                    Button(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(AppRadius.full),
                        colors = ButtonDefaults.buttonColors(containerColor = purple),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        Text("关闭", color = Color.White, style = AppFont.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold))
                    }

                    Spacer(Modifier.height(AppSpacing.md))
                }
            }
        }
    }
}
