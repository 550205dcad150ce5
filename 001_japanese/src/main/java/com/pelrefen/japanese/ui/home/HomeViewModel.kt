/*
 * Builds the home screen's three daily task entries, for learning, review and study time, from
 * today's counts and targets.
 */
package com.pelrefen.japanese.ui.home

/**
 * [DailyTask] for the "复习" (review) task: the total is [done] plus [dueNow]; the target is the
 * user's goal [userTarget] capped at that total, or the total itself when no goal is set.
 */
fun reviewTask(done: Int, dueNow: Int, userTarget: Int): DailyTask {
    val total = done + dueNow
    // With nothing done or due, the task reports 0 of 0 and passes the extra text instead of a
    // real target.
    if (total == 0) return DailyTask("review", "复习", "refresh", 0, 0, DailyTaskAction.REVIEW, "今天没有")
    // Example: done 5 and due 10 give a total of 15. A goal of 8 gives target 8, a goal of 20
    // gives 15, and a goal of 0 gives 15.
    val target = if (userTarget > 0) minOf(userTarget, total) else total
    return DailyTask("review", "复习", "refresh", done, target, DailyTaskAction.REVIEW)
}

/**
 * Reviewed words count toward the learn task and are also the review task's done count.
 */
fun dailyTasksFor(
    wordsLearned: Int,
    wordsReviewed: Int,
    reviewCount: Int,
    studyMinutes: Int,
    dailyTarget: Int,
    reviewTarget: Int,
    minutesTarget: Int,
): List<DailyTask> = listOf(
    DailyTask("learn", "今日学习", "book", wordsLearned + wordsReviewed, dailyTarget, DailyTaskAction.STUDY),
    reviewTask(wordsReviewed, reviewCount, reviewTarget),
    DailyTask("time", "学习", "timer", studyMinutes, minutesTarget, DailyTaskAction.STATS),
)
