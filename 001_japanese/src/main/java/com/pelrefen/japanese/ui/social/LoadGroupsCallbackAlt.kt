/*
 * Because it is private to its file, this same-named reload callback can share the package.
 */
package com.pelrefen.japanese.ui.social

private fun loadGroupsCallback(viewModel: StudyGroupViewModel): () -> Unit = viewModel::loadGroups
