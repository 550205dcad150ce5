/*
 * Renders a scrollable terms-of-service page: a top bar with a localized title and a back button,
 * then a caption followed by ten titled sections. Every section is drawn by the private
 * TermsSection helper, so all sections share the same heading and body styling and spacing. All
 * visible text is read from string resources, so wording changes belong in the resources and not
 * here. The back button pops the supplied NavController's back stack.
 */
package com.pelrefen.japanese.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.pelrefen.japanese.R
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The opt-in is required because the Material3 TopAppBar is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermsOfServiceScreen(navController: NavController) {
    // The modifier order in the content matters: innerPadding comes before verticalScroll so the
    // scroll viewport starts below the top bar, while the lg padding comes after it so that margin
    // scrolls along with the text; swapping them would let text slide under the bar or pin the
    // margin in place.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.profile_legal_terms),
                        style = AppFont.heading,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.profile_back_content_desc),
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                        },
                    )
                },
            )
        },
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(PaddingValues(AppSpacing.lg)),
                content = {
                    Text(
                        text = stringResource(R.string.legal_terms_updated),
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(AppSpacing.xxl))

                    TermsSection(
                        title = stringResource(R.string.legal_terms_s1_title),
                        content = stringResource(R.string.legal_terms_s1_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s2_title),
                        content = stringResource(R.string.legal_terms_s2_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s3_title),
                        content = stringResource(R.string.legal_terms_s3_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s4_title),
                        content = stringResource(R.string.legal_terms_s4_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s5_title),
                        content = stringResource(R.string.legal_terms_s5_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s6_title),
                        content = stringResource(R.string.legal_terms_s6_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s7_title),
                        content = stringResource(R.string.legal_terms_s7_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s8_title),
                        content = stringResource(R.string.legal_terms_s8_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s9_title),
                        content = stringResource(R.string.legal_terms_s9_body),
                    )
                    TermsSection(
                        title = stringResource(R.string.legal_terms_s10_title),
                        content = stringResource(R.string.legal_terms_s10_body),
                    )
                },
            )
        },
    )
}

/**
 * The helper emits its title, body and spacers directly into the caller's Column with no wrapping
 * layout, so it stacks correctly only inside a vertical parent like the one above.
 */
@Composable
private fun TermsSection(title: String, content: String) {
    Text(
        text = title,
        style = AppFont.heading,
        color = MaterialTheme.colorScheme.onSurface,
    )
    // This small gap keeps each heading visually tied to its own body rather than to the previous
    // section.
    Spacer(Modifier.height(AppSpacing.sm))
    // Line height is set to 1.6 times the body font size; for example, a 14.sp body would get
    // 22.4.sp lines. Multiplying the TextUnit keeps the sp unit, so spacing follows the user's
    // font scale.
    Text(
        text = content,
        style = AppFont.body,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = AppFont.body.fontSize * 1.6,
    )
    // Every section, including the last, ends with this larger gap, which also leaves breathing
    // room at the bottom of the scroll.
    Spacer(Modifier.height(AppSpacing.xl))
}
