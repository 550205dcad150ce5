/*
 * Lists the tour steps in the order start presents them. Each step names the route to show, plus
 * the heading and body text for that step.
 */
package com.pelrefen.japanese.service

enum class AppTourStep(val route: String, val title: String, val body: String) {
    HOME_PLAN("home", "每天，从这里开始", "主按钮会按当前等级安排今天的学习，到期复习和新词都在计划里。想改变今天的节奏，点「调整今日计划」；切换等级用卡片上的「切换」。"),
    HOME_PRACTICE("home", "想练哪一项，都能找到入口", "点「练习」进入已开放的专项训练，按需要练词汇、语法、听力等内容。先按计划学，再针对薄弱处练习。"),
    LIBRARY_SEARCH("library", "遇到生词，先查一查", "输入汉字、假名或中文都可以查词。点开一个词，继续看释义、例句，以及它的中文陷阱和记忆钩子。"),
    LIBRARY_COLLECTIONS("library", "把要学的词，放到一起", "JLPT 按等级学，词包按主题学；收藏留住想回看的词，错词集中补弱项。还可以在「词单」整理自己的学习内容。"),
    LIBRARY_IMPORT("library", "把现实里的日语，留下来学", "粘贴一段日文或导入图片，挑出值得记的生词。支持本机语音识别的设备还可以导入日语录音和视频。"),
    /**
     * The only step that start can filter out, and the one that removeUnavailableListen drops
     * while a tour is running.
     */
    LISTEN("listen", "让日语听得见，也读得下去", "按当前开放的内容，选择跟读素材或共读图书，把听、说、读连在一起练。"),
    STATS("stats", "看见进步，也知道该复习什么", "这里能看已学习的词、预计牢固掌握的词，以及近期学习趋势。往下还有打卡日历、周趋势等记录；可点击的词数还能展开看具体单词。"),
    PROFILE_ACCOUNT("profile", "这里，是你的学习档案", "头像、昵称、等级和连续学习记录，都在这里。登录后可管理账号；重看功能介绍，进入页面底部的「使用指南」。"),
    PROFILE_SETTINGS("profile", "把银妆调成适合你的样子", "在学习设置里调整目标等级、每日词量和学习方式；继续往下可调字号、发音与提醒。设置随时能改。")
}
