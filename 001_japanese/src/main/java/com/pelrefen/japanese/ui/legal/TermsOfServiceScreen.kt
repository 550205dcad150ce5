/*
 * Shows the 用户协议 page: a top bar whose back button pops the navigation back stack, and a
 * scrolling body of titled sections. The title, back icon and body are the composable slots kept
 * in TermsOfServiceScreenSingletons; every section is drawn by the private TermsSection helper.
 */
package com.pelrefen.japanese.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * TopAppBar is experimental in Material 3, so calling it requires this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermsOfServiceScreen(navController: NavController) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = TermsOfServiceScreenSingletons.title,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        TermsOfServiceScreenSingletons.navigationIcon()
                    }
                },
            )
        },
        content = TermsOfServiceScreenSingletons.content,
    )
}

/**
 * The helper emits its title, body and spacers directly into the caller's Column with no wrapping
 * layout, so it stacks correctly only inside a vertical parent like the one above.
 */
@Composable
private fun TermsSection(title: String, content: String) {
    Text(
        text = title,
        style = AppFont.heading,
        color = MaterialTheme.colorScheme.onSurface,
    )
    // This small gap keeps each heading visually tied to its own body rather than to the previous
    // section.
    Spacer(Modifier.height(AppSpacing.sm))
    // Line height is set to 1.6 times the body font size; for example, a 14.sp body would get
    // 22.4.sp lines. Multiplying the TextUnit keeps the sp unit, so spacing follows the user's
    // font scale.
    Text(
        text = content,
        style = AppFont.body,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = AppFont.body.fontSize * 1.6,
    )
    // Every section, including the last, ends with this larger gap, which also leaves breathing
    // room at the bottom of the scroll.
    Spacer(Modifier.height(AppSpacing.xl))
}

/**
 * The lambdas are created once, on the object's first access, and never reassigned. Passing them
 * as slot arguments therefore hands Compose the same instance on every recomposition.
 */
object TermsOfServiceScreenSingletons {
    // Top bar title
    val title: @Composable () -> Unit = @Composable {
        Text(text = "用户协议", style = AppFont.heading )
    }

    // Top bar back icon
    val navigationIcon: @Composable () -> Unit = @Composable {
        // Draws the arrow only; any back navigation has to come from whatever clickable container
        // the host places this icon in.
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
    }

    // Scrollable terms body
    val content: @Composable (PaddingValues) -> Unit = @Composable { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.base, vertical = AppSpacing.xl),
                ) {
                    // As in the privacy screen, the host padding sits outside verticalScroll and
                    // the base/xl padding inside it, so only the latter scrolls with the text. The
                    // date caption is a plain literal and is not derived from anything.
                    Text(
                        text = "最后更新日期：2025年3月15日",
                        color = AppColors.textPlaceholder,
                        style = AppFont.caption,
                    )
                    // Gap of AppSpacing.xl between the date caption and the first section.
                    Spacer(Modifier.height(AppSpacing.xl))

                    // The curly quotation marks are written as Unicode escapes inside the literal,
                    // and the two sentences are joined with + into one paragraph.
                    TermsSection("引言",
                        "欢迎使用银妆日语（以下简称\u201c本应用\u201d）。本用户协议（以下简称\u201c本协议\u201d）是您与本应用开发者之间关于使用本应用及相关服务的法律协议。" +
                        "下载、安装或使用本应用即表示您已阅读、理解并同意接受本协议的全部条款。"
                    )

                    // Items are separated by doubled newlines and carry their own numbers, so
                    // inserting one means renumbering the following items by hand.
                    TermsSection("一、服务说明",
                        "1. 本应用是一款日语词汇学习工具，提供 JLPT N5~N1 词汇学习、复习、测试等功能。\n\n" +
                        "2. 本应用提供免费版和 Pro 版两种使用方式。免费版可使用全部核心学习功能，Pro 版提供动词变形、死磕模式、个性化定制、导出与云端同步等增值服务。\n\n" +
                        "3. 我们会不断改进和更新应用功能，部分功能可能会被调整或下线。"
                    )

                    TermsSection("二、账户与数据",
                        "1. 您可以在不注册的情况下以游客模式使用本应用，学习数据存储在本设备。\n\n" +
                        "2. 注册用户可享受云端数据同步服务。您应妥善保管账户信息，因账户保管不当导致的损失由您自行承担。\n\n" +
                        "3. 您的学习数据（进度、收藏、笔记等）归您所有。我们不会将您的个人数据用于与本应用服务无关的用途。\n\n" +
                        "4. 卸载应用将永久删除本地数据，且无法恢复。如需保留数据，请在卸载前登录以同步至云端。"
                    )

                    TermsSection("三、应用内购买",
                        "1. Pro 版本通过 Google Play 应用内购买提供，购买和订阅管理遵循 Google 的相关条款。\n\n" +
                        "2. 所有购买均通过您的 Google 账户处理，我们不收集任何支付信息。\n\n" +
                        "3. 如需退款，请联系 Google Play 客服处理。\n\n" +
                        "4. 购买 Pro 版本后，您可在\u201c我的\u201d页面通过\u201c恢复购买\u201d功能在新设备上恢复购买状态。"
                    )

                    TermsSection("四、知识产权",
                        "1. 本应用的界面设计、代码、图标、动画等均受知识产权法保护。\n\n" +
                        "2. 应用中的词汇数据、例句、释义等内容经过编辑整理，仅供个人学习使用。\n\n" +
                        "3. 您不得对本应用进行反编译、反汇编、逆向工程或其他试图获取源代码的操作。\n\n" +
                        "4. 您通过本应用创建的个人学习笔记和自定义词单归您所有。"
                    )

                    // Unlike the other lists, these five items end with a single newline, so they
                    // stack on consecutive lines. Only the lead-in line is followed by a blank
                    // line.
                    TermsSection("五、用户行为规范",
                        "使用本应用时，您不得：\n\n" +
                        "1. 利用本应用从事违法违规活动。\n" +
                        "2. 干扰或破坏本应用的正常运行。\n" +
                        "3. 未经授权访问本应用的服务器或数据库。\n" +
                        "4. 在排行榜等社交功能中使用不当内容作为用户名或头像。\n" +
                        "5. 以任何方式批量抓取或下载本应用的词汇数据库内容。"
                    )

                    // Item 7 repeats the contact address given in the final section, so changing
                    // one means changing both.
                    TermsSection("六、用户生成内容与社区规范",
                        "本应用的打卡广场、排行榜、学习小组等功能会展示用户提交的内容（昵称、头像、打卡卡片、小组名称等）。对此我们采取零容忍政策：\n\n" +
                        "1. 严禁发布任何令人反感的内容，包括但不限于色情、暴力、血腥、歧视、仇恨言论、骚扰、欺凌、违法信息、虚假信息以及侵犯他人权利的内容。\n\n" +
                        "2. 严禁任何形式的骚扰、辱骂或针对其他用户的攻击行为。\n\n" +
                        "3. 您对自己发布的内容负全部责任，并保证拥有相应的权利。\n\n" +
                        "4. 举报与屏蔽：您可以在广场的任意内容上举报违规内容，也可以屏蔽特定用户，屏蔽后将不再看到该用户的任何内容。\n\n" +
                        "5. 处理时限：我们会在收到举报后的 24 小时内完成审核，对违规内容予以移除，并对发布者采取包括警告、限制功能、封禁账号在内的措施。\n\n" +
                        "6. 您可以随时删除自己发布的打卡内容。\n\n" +
                        "7. 如需举报或申诉，也可通过 feedback@app.example 联系我们。"
                    )

                    TermsSection("七、免责声明",
                        "1. 本应用的词汇数据和学习内容仅供参考，不保证完全准确无误。如发现错误，欢迎通过反馈功能告知我们。\n\n" +
                        "2. 本应用不保证服务不会中断。因网络状况、设备兼容性等原因导致的服务中断，我们不承担责任。\n\n" +
                        "3. 使用本应用的学习效果因人而异，我们不对学习效果做出任何保证。\n\n" +
                        "4. 因不可抗力（如自然灾害、政策法规变更等）导致的服务中止，我们不承担责任。"
                    )

                    TermsSection("八、协议变更",
                        "我们有权根据需要修改本协议。修改后的协议将在应用内更新，重大变更会通过应用内通知告知您。" +
                        "如果您在协议变更后继续使用本应用，即视为您已接受修改后的协议。"
                    )

                    // A single literal with no concatenation or newlines, so it renders as one
                    // paragraph.
                    TermsSection("九、适用法律与争议解决",
                        "本协议适用中华人民共和国法律。因本协议引起的争议，双方应友好协商解决；协商不成的，任何一方均可向本应用开发者所在地人民法院提起诉讼。"
                    )

                    // Attribution lines begin with a middle dot and end in a single newline,
                    // forming a tight list. The last one ends in a doubled newline to set the
                    // closing paragraph apart.
                    TermsSection("十、内容与数据来源",
                        "本应用使用了以下第三方数据，特此致谢并按其许可要求署名：\n\n" +
                        "· 部分日语发音由 VOICEVOX（No.7 / もち子さん）合成生成。Audio powered by VOICEVOX.\n" +
                        "· 笔顺数据来自 KanjiVG（© Max Mustermann，CC BY-SA 3.0），kanjivg.tagaini.net\n" +
                        "· 汉字读音数据来自 KANJIDIC2（© EDRDG，CC BY-SA 4.0），www.edrdg.org；逐字注音来自 JmdictFurigana（sampleuser，CC BY-SA 4.0）\n" +
                        "· 词频与词义参考 JMdict／EDICT（© 电子辞書研究開発グループ，CC BY-SA 4.0）\n" +
                        "· 声调数据来自 kanjium（MIT）\n" +
                        "· 日语分词使用 Kuromoji（Apache License 2.0）\n" +
                        "· JLPT 等级划分参考 Alex Sample「JLPT Resources」词表（CC BY），www.jlpt-lists.example/jlpt/\n" +
                        "· 汉字学年与音训数据来自 KANJIDIC2（© 电子辞書研究開発グループ，CC BY-SA 4.0）\n\n" +
                        "听读栏目的新闻文本与音频来自 NHK NEWS WEB EASY / NHK ラジオニュース，版权归日本放送協会（NHK）所有。本应用与 NHK 无隶属或合作关系。"
                    )

                    TermsSection("十一、联系方式",
                        "如果您对本协议有任何疑问，请通过以下方式联系我们：\n\n" +
                        "邮箱：feedback@app.example"
                    )

                    // The larger final gap leaves room below the last section when the page is
                    // scrolled fully down.
                    Spacer(Modifier.height(AppSpacing.xxxl))
                }
            }
}
