/*
 * A bound reference turns the group reload into a no-argument callback.
 */
package com.pelrefen.japanese.ui.social

private fun loadGroupsCallback(viewModel: StudyGroupViewModel): () -> Unit = viewModel::loadGroups
