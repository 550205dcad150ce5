/*
 * Wraps a profile view model as a function that forwards each JLPT target string to it.
 */
package com.pelrefen.japanese.ui.profile

private class SetJlptTargetReference(
    private val viewModel: ProfileViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setJlptTarget(value)
    }
}
