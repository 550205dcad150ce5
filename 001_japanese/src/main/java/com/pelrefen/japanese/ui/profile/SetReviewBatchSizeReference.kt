/*
 * Wraps a profile view model as a function that forwards each review batch size to it.
 */
package com.pelrefen.japanese.ui.profile

private class SetReviewBatchSizeReference(
    private val viewModel: ProfileViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setReviewBatchSize(value)
    }
}
