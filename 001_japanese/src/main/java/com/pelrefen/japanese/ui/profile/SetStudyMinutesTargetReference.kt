/*
 * Wraps a profile view model as a function that forwards each study-minutes target to it.
 */
package com.pelrefen.japanese.ui.profile

private class SetStudyMinutesTargetReference(
    private val viewModel: ProfileViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setStudyMinutesTarget(value)
    }
}
