/*
 * Function object that asks PlazaViewModel to load posts each time it is invoked.
 */
package com.pelrefen.japanese.ui.social

private class PlazaLoadPostsAction(private val viewModel: PlazaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadPosts()
    }
}
