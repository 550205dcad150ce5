/*
 * Defines a small 14 dp close icon tinted with the placeholder text color, whose content
 * description tells accessibility services that it hides the onboarding tasks.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppColors

@Composable
fun DismissOnboardingIcon() {
	Icon(
		imageVector = Icons.Filled.Close,
		contentDescription = "不再显示新手任务",
		modifier = Modifier.size(14.dp),
		tint = AppColors.textPlaceholder,
	)
}
