/*
 * Enumerates the app surfaces, each carrying a dot-separated suffix that becomes part of its key.
 */
package com.pelrefen.japanese.data.listen

enum class Surface(val suffix: String) {
    TabListen("tab.listen"),
    ModuleShadow("module.shadow"),
    ModuleLibrary("module.library"),
    ModuleRecord("module.record"),
    ModuleVocabulary("module.vocabulary"),
    ModuleQbank("module.qbank"),
    ModuleAsk("module.ask"),
    ModuleWriting("module.writing"),
    ModuleGrammar("module.grammar"),
    ModuleGrammarSrs("module.grammar_srs"),
    ModuleScenePhrases("module.scene_phrases"),
    ModuleReport("module.report");

    /**
     * Prefixes the suffix with AppSurfaceRepository.clientType and a dot. For example, TabListen
     * ends in ".tab.listen".
     */
    val key: String
        get() = "${AppSurfaceRepository.clientType}.$suffix"
}
