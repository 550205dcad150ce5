/*
 * Holds per-kind headings, placeholders and error messages for an issue report's two free-text
 * fields, and checks those fields: validate gets the set from of and returns the message for the
 * first field that fails.
 */
package com.pelrefen.japanese.data.report

/**
 * By-kind wording for the two guiding fields and their inline
 * validation.
 */
data class IssueFieldLabels(
	val action: String,
	val actionPlaceholder: String,
	val actionError: String,
	val result: String,
	val resultPlaceholder: String,
	val resultError: String,
) {
	companion object {
		const val MIN_LENGTH = 5
		const val MAX_LENGTH = 500

		/**
		 * The when has no else branch, so a new IssueKind must get its own label set here before
		 * the code compiles.
		 */
		fun of(kind: IssueKind): IssueFieldLabels = when (kind) {
			IssueKind.BUG -> IssueFieldLabels(
				action = "你做了什么",
				actionPlaceholder = "比如：在单词详情页点了播放按钮",
				actionError = "先说说你点了哪里、做了什么，我们才复现得出来",
				result = "结果是什么",
				resultPlaceholder = "比如：一直转圈，过一会儿提示网络错误",
				resultError = "再说说结果是什么，比如报了什么错、卡在哪一步",
			)

			IssueKind.IDEA -> IssueFieldLabels(
				action = "你希望能做什么",
				actionPlaceholder = "比如：背单词时能把例句一键加进跟读",
				actionError = "说说你希望多出个什么功能，或者哪里可以改得更好用",
				result = "为什么需要它",
				resultPlaceholder = "比如：现在得退出去搜一遍，回来还要重新找到那个词",
				resultError = "说说现在是怎么不方便的，这决定了我们能不能判断该不该做",
			)

			IssueKind.OTHER -> IssueFieldLabels(
				action = "说说是什么事",
				actionPlaceholder = "比如：某个页面的说明看不太懂",
				actionError = "说说具体是什么事",
				result = "你希望怎样",
				resultPlaceholder = "比如：能不能写清楚一点",
				resultError = "说说你希望它变成什么样",
			)
		}

		/**
		 * Returns the user-facing error for whichever trimmed field is
		 * still under [MIN_LENGTH], or `null` when the pair may be sent.
		 */
		fun validate(kind: IssueKind, action: String, result: String): String? {
			val labels = of(kind)
			return when {
				// Action is checked first, so when both fields are short only actionError is
				// returned; "  abc  " trims to 3 characters and fails.
				action.trim().length < MIN_LENGTH -> labels.actionError
				result.trim().length < MIN_LENGTH -> labels.resultError
				else -> null
			}
		}
	}
}
