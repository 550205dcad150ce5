/*
 * Turns a dictionary Word into Japanese verb conjugations for display. verbGroup reads the
 * part-of-speech tag to choose a VerbGroup, and both public entry points pass through
 * conjugateForm. conjugateForm builds a Chinese meaning label from formMeaningSuffix and sends the
 * word to the godan, ichidan or irregular builder. Each builder returns a ConjugationResult
 * holding kana, optional kanji, meaning text and a rule string that explains the change. A word
 * that is not a verb gives an empty list or null. The only shared state is immutable lookup
 * tables.
 */
package com.pelrefen.japanese.domain.algorithm

import com.pelrefen.japanese.data.db.entity.Word

object ConjugationEngine {

    /**
     * The 形動 check must run first, because an adjectival tag also contains 動 and could otherwise
     * be misread as a verb. After that the first branch that matches wins, in the order 3, 2, 1.
     * For example, "他動2" contains "動2" and gives ICHIDAN, and a tag with no digit gives null.
     */
    fun verbGroup(partOfSpeech: String): VerbGroup? {
        if (partOfSpeech.contains("形動")) return null
        return when {
            partOfSpeech.contains("動3") || partOfSpeech.contains("他動3") || partOfSpeech.contains("自動3") -> VerbGroup.IRREGULAR
            partOfSpeech.contains("動2") || partOfSpeech.contains("他動2") || partOfSpeech.contains("自動2") -> VerbGroup.ICHIDAN
            partOfSpeech.contains("動1") || partOfSpeech.contains("他動1") || partOfSpeech.contains("自動1") -> VerbGroup.GODAN
            else -> null
        }
    }

    /**
     * Gives one result per ConjugationForm entry, in the enum's order. A word that verbGroup does
     * not recognise gives an empty list rather than failing.
     */
    fun conjugate(word: Word): List<ConjugationResult> {
        val group = verbGroup(word.partOfSpeech) ?: return emptyList()
        val meaning = word.primaryMeaning
        return ConjugationForm.entries.map { form ->
            conjugateForm(word.kana, word.kanji, meaning, group, form)
        }
    }

    /**
     * Returns null, not an empty result, when the word's tag is not a recognised verb group.
     */
    fun conjugateSingleForm(word: Word, form: ConjugationForm): ConjugationResult? {
        val group = verbGroup(word.partOfSpeech) ?: return null
        return conjugateForm(word.kana, word.kanji, word.primaryMeaning, group, form)
    }

    private fun conjugateForm(
        kana: String, kanji: String?, meaning: String,
        group: VerbGroup, form: ConjugationForm
    ): ConjugationResult {
        // A form missing from the table gets no suffix. For example, meaning "吃" with TA becomes
        // "吃(过去)", while DICTIONARY adds nothing.
        val suffix = formMeaningSuffix[form] ?: ""
        val meaningZh = meaning + suffix
        return when (group) {
            VerbGroup.GODAN -> conjugateGodan(kana, kanji, meaning, form, meaningZh)
            VerbGroup.ICHIDAN -> conjugateIchidan(kana, kanji, meaning, form, meaningZh)
            VerbGroup.IRREGULAR -> conjugateIrregular(kana, kanji, meaning, form, meaningZh)
        }
    }

    // ─── 五段动词 ───

    private val godanTable = mapOf(
        "う" to GodanRow("い", "わ", "え", "お", "って", "った"),
        "く" to GodanRow("き", "か", "け", "こ", "いて", "いた"),
        "ぐ" to GodanRow("ぎ", "が", "げ", "ご", "いで", "いだ"),
        "す" to GodanRow("し", "さ", "せ", "そ", "して", "した"),
        "つ" to GodanRow("ち", "た", "て", "と", "って", "った"),
        "ぬ" to GodanRow("に", "な", "ね", "の", "んで", "んだ"),
        "ぶ" to GodanRow("び", "ば", "べ", "ぼ", "んで", "んだ"),
        "む" to GodanRow("み", "ま", "め", "も", "んで", "んだ"),
        "る" to GodanRow("り", "ら", "れ", "ろ", "って", "った")
    )

    private fun conjugateGodan(
        kana: String, kanji: String?, meaning: String,
        form: ConjugationForm, meaningZh: String
    ): ConjugationResult {
        // The dictionary form keeps the plain meaning and the original spellings, so it skips the
        // table lookup.
        if (form == ConjugationForm.DICTIONARY) {
            return ConjugationResult(form, kana, kanji, meaning, "辞書形")
        }

        // kana must not be empty, because last() throws on an empty string. The final kana picks
        // the godan row, and the stem is everything before it.
        val lastChar = kana.last().toString()
        val stem = kana.dropLast(1)
        // This assumes the kanji spelling ends with the same kana as the reading, as in 書く, which
        // becomes 書.
        val kanjiStem = kanji?.dropLast(1)
        // An ending that is not in the table comes back unchanged, with rule 不明 and the labelled
        // meaning.
        val row = godanTable[lastChar] ?: return ConjugationResult(form, kana, kanji, meaningZh, "不明")

        // The 行く exception applies only to TE, TA and TARA, and either spelling is enough to
        // trigger it.
        val isIku = kana == "いく" || kanji == "行く"

        val (conjugatedKana, conjugatedKanji, rule) = when (form) {
            ConjugationForm.MASU -> {
                // Example: for かく, the last kana く gives iRow き, so かく becomes かきます and 書く becomes
                // 書きます.
                Triple(stem + row.iRow + "ます", kanjiStem?.let { it + row.iRow + "ます" }, "去${lastChar} + ${row.iRow}ます")
            }
            ConjugationForm.NAI -> {
                Triple(stem + row.aRow + "ない", kanjiStem?.let { it + row.aRow + "ない" }, "去${lastChar} + ${row.aRow}ない")
            }
            ConjugationForm.TE -> {
                // The kanji stem 行 plus って gives 行って. This replaces the regular く row, which would
                // give いいて.
                if (isIku) Triple("いって", kanjiStem?.let { it + "って" }, "行く → 行って (特殊)")
                else Triple(stem + row.teForm, kanjiStem?.let { it + row.teForm }, "去${lastChar} + ${row.teForm}")
            }
            ConjugationForm.TA -> {
                if (isIku) Triple("いった", kanjiStem?.let { it + "った" }, "行く → 行った (特殊)")
                else Triple(stem + row.taForm, kanjiStem?.let { it + row.taForm }, "去${lastChar} + ${row.taForm}")
            }
            ConjugationForm.TAI -> Triple(stem + row.iRow + "たい", kanjiStem?.let { it + row.iRow + "たい" }, "去${lastChar} + ${row.iRow}たい")
            // Example: for よむ, eRow め gives よめる.
            ConjugationForm.POTENTIAL -> Triple(stem + row.eRow + "る", kanjiStem?.let { it + row.eRow + "る" }, "去${lastChar} + ${row.eRow}る")
            ConjugationForm.PASSIVE -> Triple(stem + row.aRow + "れる", kanjiStem?.let { it + row.aRow + "れる" }, "去${lastChar} + ${row.aRow}れる")
            ConjugationForm.CAUSATIVE -> Triple(stem + row.aRow + "せる", kanjiStem?.let { it + row.aRow + "せる" }, "去${lastChar} + ${row.aRow}せる")
            ConjugationForm.IMPERATIVE -> Triple(stem + row.eRow, kanjiStem?.let { it + row.eRow }, "去${lastChar} + ${row.eRow}")
            // Example: for まつ, oRow と gives まとう.
            ConjugationForm.VOLITIONAL -> Triple(stem + row.oRow + "う", kanjiStem?.let { it + row.oRow + "う" }, "去${lastChar} + ${row.oRow}う")
            ConjugationForm.BA -> Triple(stem + row.eRow + "ば", kanjiStem?.let { it + row.eRow + "ば" }, "去${lastChar} + ${row.eRow}ば")
            ConjugationForm.TARA -> {
                // TARA reuses the ta-form and adds ら, so すむ becomes すんだら.
                if (isIku) Triple("いったら", kanjiStem?.let { it + "ったら" }, "行く → 行ったら (特殊)")
                else Triple(stem + row.taForm + "ら", kanjiStem?.let { it + row.taForm + "ら" }, "去${lastChar} + ${row.taForm}ら")
            }
            // Example: for かく, aRow か gives かかせられる.
            ConjugationForm.CAUSATIVE_PASSIVE -> Triple(stem + row.aRow + "せられる", kanjiStem?.let { it + row.aRow + "せられる" }, "去${lastChar} + ${row.aRow}せられる")
            else -> Triple(kana, kanji, "辞書形")
        }

        return ConjugationResult(form, conjugatedKana, conjugatedKanji, meaningZh, rule)
    }

    // ─── 一段动词 ───

    private fun conjugateIchidan(
        kana: String, kanji: String?, meaning: String,
        form: ConjugationForm, meaningZh: String
    ): ConjugationResult {
        if (form == ConjugationForm.DICTIONARY) {
            return ConjugationResult(form, kana, kanji, meaning, "辞書形")
        }

        // Ichidan verbs drop the final る and add a fixed suffix, so たべる becomes たべ plus ます, giving
        // たべます.
        val stem = kana.dropLast(1)
        val kanjiStem = kanji?.dropLast(1)

        val (suffix, rule) = when (form) {
            ConjugationForm.MASU -> "ます" to "去る + ます"
            ConjugationForm.NAI -> "ない" to "去る + ない"
            ConjugationForm.TE -> "て" to "去る + て"
            ConjugationForm.TA -> "た" to "去る + た"
            ConjugationForm.TAI -> "たい" to "去る + たい"
            // Potential and passive both use られる, so these two forms give the same text for
            // ichidan verbs.
            ConjugationForm.POTENTIAL -> "られる" to "去る + られる"
            ConjugationForm.PASSIVE -> "られる" to "去る + られる"
            ConjugationForm.CAUSATIVE -> "させる" to "去る + させる"
            ConjugationForm.IMPERATIVE -> "ろ" to "去る + ろ"
            ConjugationForm.VOLITIONAL -> "よう" to "去る + よう"
            ConjugationForm.BA -> "れば" to "去る + れば"
            ConjugationForm.TARA -> "たら" to "去る + たら"
            ConjugationForm.CAUSATIVE_PASSIVE -> "させられる" to "去る + させられる"
            else -> "" to "辞書形"
        }

        val conjugatedKana = stem + suffix
        val conjugatedKanji = kanjiStem?.let { it + suffix }
        return ConjugationResult(form, conjugatedKana, conjugatedKanji, meaningZh, rule)
    }

    // ─── 不规则动词 ───

    private fun conjugateIrregular(
        kana: String, kanji: String?, meaning: String,
        form: ConjugationForm, meaningZh: String
    ): ConjugationResult {
        // くる is checked before する, even though the two tests never overlap on kana.
        val isSuru = kana.endsWith("する")
        val isKuru = kana == "くる" || kanji == "来る"

        return when {
            isKuru -> conjugateKuru(form, meaning, meaningZh)
            isSuru -> conjugateSuru(kana, kanji, form, meaning, meaningZh)
            else -> {
                // An irregular word that is neither する nor くる, such as a noun like べんきょう, gets する
                // added. conjugateSuru can then always remove two characters.
                val suruKana = kana + "する"
                val suruKanji = kanji?.let { it + "する" }
                conjugateSuru(suruKana, suruKanji, form, meaning, meaningZh)
            }
        }
    }

    /**
     * A form missing from this map falls back to plain する when the suffix is looked up.
     */
    private val suruForms = mapOf(
        ConjugationForm.DICTIONARY to "する",
        ConjugationForm.MASU to "します",
        ConjugationForm.NAI to "しない",
        ConjugationForm.TE to "して",
        ConjugationForm.TA to "した",
        ConjugationForm.TAI to "したい",
        ConjugationForm.POTENTIAL to "できる",
        ConjugationForm.PASSIVE to "される",
        ConjugationForm.CAUSATIVE to "させる",
        ConjugationForm.IMPERATIVE to "しろ",
        ConjugationForm.VOLITIONAL to "しよう",
        ConjugationForm.BA to "すれば",
        ConjugationForm.TARA to "したら",
        ConjugationForm.CAUSATIVE_PASSIVE to "させられる"
    )

    private fun conjugateSuru(
        kana: String, kanji: String?, form: ConjugationForm,
        meaning: String, meaningZh: String
    ): ConjugationResult {
        if (form == ConjugationForm.DICTIONARY) {
            return ConjugationResult(form, kana, kanji, meaning, "辞書形")
        }

        // Removes the two characters of する, so べんきょうする becomes べんきょう plus します.
        val prefix = kana.dropLast(2)
        // Kanji output is made only when the kanji spelling itself ends with する. Otherwise
        // conjugatedKanji becomes null, even when the kana did end with する.
        val kanjiPrefix = if (kanji != null && kanji.endsWith("する")) {
            kanji.dropLast(2)
        } else null

        // The result's rule text shows the substitution, for example "する → します".
        val suruSuffix = suruForms[form] ?: "する"
        val conjugatedKana = prefix + suruSuffix
        val conjugatedKanji = kanjiPrefix?.let { it + suruSuffix }
        val rule = "する → $suruSuffix"

        return ConjugationResult(form, conjugatedKana, conjugatedKanji, meaningZh, rule)
    }

    /**
     * Pairs the kana form of 来る with its kanji form, because the kana of the stem changes between
     * き, こ and く.
     */
    private data class KuruForm(val kana: String, val kanjiForm: String)

    private val kuruForms = mapOf(
        ConjugationForm.DICTIONARY to KuruForm("くる", "来る"),
        ConjugationForm.MASU to KuruForm("きます", "来ます"),
        ConjugationForm.NAI to KuruForm("こない", "来ない"),
        ConjugationForm.TE to KuruForm("きて", "来て"),
        ConjugationForm.TA to KuruForm("きた", "来た"),
        ConjugationForm.TAI to KuruForm("きたい", "来たい"),
        ConjugationForm.POTENTIAL to KuruForm("こられる", "来られる"),
        ConjugationForm.PASSIVE to KuruForm("こられる", "来られる"),
        ConjugationForm.CAUSATIVE to KuruForm("こさせる", "来させる"),
        ConjugationForm.IMPERATIVE to KuruForm("こい", "来い"),
        ConjugationForm.VOLITIONAL to KuruForm("こよう", "来よう"),
        ConjugationForm.BA to KuruForm("くれば", "来れば"),
        ConjugationForm.TARA to KuruForm("きたら", "来たら"),
        ConjugationForm.CAUSATIVE_PASSIVE to KuruForm("こさせられる", "来させられる")
    )

    /**
     * Ignores the word's own spelling and always produces forms built on 来る. This matches how
     * conjugateIrregular chooses this path.
     */
    private fun conjugateKuru(
        form: ConjugationForm, meaning: String, meaningZh: String
    ): ConjugationResult {
        if (form == ConjugationForm.DICTIONARY) {
            return ConjugationResult(form, "くる", "来る", meaning, "辞書形")
        }

        /**
         * A form missing from kuruForms falls back to the dictionary spelling, with rule 不規則動詞 and
         * the labelled meaning.
         */
        val kuru = kuruForms[form] ?: return ConjugationResult(form, "くる", "来る", meaningZh, "不規則動詞")
        return ConjugationResult(form, kuru.kana, kuru.kanjiForm, meaningZh, "来る → ${kuru.kanjiForm}")
    }

    // ─── 形式含义标注 ───

    private val formMeaningSuffix = mapOf(
        ConjugationForm.DICTIONARY to "",
        ConjugationForm.MASU to "(礼貌体)",
        ConjugationForm.NAI to "(否定)",
        ConjugationForm.TE to "(て形)",
        ConjugationForm.TA to "(过去)",
        ConjugationForm.TAI to "(想要~)",
        ConjugationForm.POTENTIAL to "(能~)",
        ConjugationForm.PASSIVE to "(被~)",
        ConjugationForm.CAUSATIVE to "(使~)",
        ConjugationForm.IMPERATIVE to "(命令)",
        ConjugationForm.VOLITIONAL to "(意志)",
        ConjugationForm.BA to "(条件ば)",
        ConjugationForm.TARA to "(条件たら)",
        ConjugationForm.CAUSATIVE_PASSIVE to "(使役被动)"
    )
}
