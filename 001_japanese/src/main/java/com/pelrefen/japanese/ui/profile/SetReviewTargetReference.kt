/*
 * Wraps a profile view model as a function that forwards each review target number to it.
 */
package com.pelrefen.japanese.ui.profile

private class SetReviewTargetReference(
    private val viewModel: ProfileViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setReviewTarget(value)
    }
}
