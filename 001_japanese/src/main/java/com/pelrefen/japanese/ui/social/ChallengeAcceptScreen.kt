/*
 * Shows the result of accepting a challenge by id. On entry the screen asks the view model to
 * accept the challenge, then renders one of three states from the view model's collected UI state:
 * a spinner while loading, a summary card once a challenge is present, or an error message
 * otherwise. The card's two callbacks navigate either into play for that challenge or to the
 * challenge list, trimming the back stack on the way. The private composables below only lay out
 * the card, its pills and the error view; they hold no state of their own.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun ChallengeAcceptScreen(
    challengeId: String,
    navController: NavController,
    viewModel: ChallengeAcceptViewModel = viewModel { ChallengeAcceptViewModel() }
) {
    // Collecting the flow as state makes every new emission from the view model recompose the
    // screen, so the branches below always reflect the latest loading, challenge and error values.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on challengeId, the acceptance call runs when the screen first enters composition and
    // again only if the id changes; ordinary recompositions do not repeat it.
    LaunchedEffect(challengeId) {
        viewModel.acceptChallenge(challengeId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("接受挑战") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(AppSpacing.base),
            contentAlignment = Alignment.Center
        ) {
            // Branch order matters: isLoading is checked first, so an old challenge or error is
            // hidden while a request is in flight. The else branch covers both an explicit error
            // and the case where loading ended with no challenge and no message.
            when {
                uiState.isLoading -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = AppColors.primary)
                        Text(
                            text = "正在接受挑战...",
                            style = AppFont.body,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                uiState.challenge != null -> {
                    // The delegated uiState property cannot be smart-cast, so the non-null check
                    // from the branch condition is restated here.
                    val challenge = uiState.challenge!!
                    ChallengeAcceptedCard(
                        challenge = challenge,
                        onStart = {
                            navController.navigate(Screen.ChallengePlay.createRoute(uiState.challenge!!.id)) {
                                // Entries above the challenge list route, this accept screen
                                // included, are popped before play is pushed, so going back from
                                // play returns to the list rather than to this screen.
                                popUpTo(Screen.Challenge.route) { inclusive = false }
                            }
                        },
                        onMyChallenges = {
                            navController.navigate(Screen.Challenge.route) {
                                // Non-inclusive popUpTo keeps Home on the stack beneath the
                                // challenge list, so back from the list goes to Home.
                                popUpTo(Screen.Home.route) { inclusive = false }
                            }
                        }
                    )
                }
                else -> {
                    // When the view model gives no error text, a fixed message is shown instead,
                    // so this view always has something to display.
                    ChallengeAcceptError(
                        message = uiState.errorMessage ?: "挑战不存在或已过期",
                        onBack = { navController.popBackStack() }
                    )
                }
            }
        }
    }
}

/**
 * Summary card for an accepted or pending challenge: a trophy badge, a status headline, three info
 * pills, the challenger line, and the start and list actions.
 */
@Composable
private fun ChallengeAcceptedCard(
    challenge: ChallengeUiItem,
    onStart: () -> Unit,
    onMyChallenges: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
        border = androidx.compose.foundation.BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(AppColors.primaryLight, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = AppColors.primary
                )
            }

            // The headline depends on status alone: PENDING gets the text saying the user started
            // the challenge, and every other status gets the accepted text.
            Text(
                text = if (challenge.status == ChallengeStatus.PENDING) "这是你发起的挑战" else "挑战已接受",
                style = AppFont.title,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The pills show the level, the word count with a 词 suffix (for example 20 becomes
                // "20词") and the status label, in that order.
                InfoPill(challenge.level)
                InfoPill("${challenge.wordCount}词")
                InfoPill(challenge.status.label)
            }

            Text(
                text = "${challenge.challengerName} 发起的词汇挑战",
                style = AppFont.body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            Button(
                onClick = onStart,
                modifier = Modifier.fillMaxWidth(),
                enabled = challenge.status == ChallengeStatus.ACCEPTED && challenge.myScore == null,
                shape = RoundedCornerShape(AppRadius.sm),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(AppSpacing.sm))
                // The label checks only myScore, so a PENDING challenge without a score shows the
                // start text on a disabled button.
                Text(
                    text = if (challenge.myScore == null) "开始挑战" else "你已完成挑战",
                    style = AppFont.heading.copy(color = androidx.compose.ui.graphics.Color.White, fontSize = 15.sp)
                )
            }

            TextButton(onClick = onMyChallenges) {
                Text("查看我的挑战")
            }
        }
    }
}

/**
 * Rounded badge drawn in the primary colours, used for each short fact in the card's info row.
 */
@Composable
private fun InfoPill(text: String) {
    Surface(
        shape = RoundedCornerShape(AppRadius.full),
        color = AppColors.primaryLight
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
            style = AppFont.badge.copy(color = AppColors.primary)
        )
    }
}

/**
 * Fallback view shown when no challenge is available: the message text above a button that runs
 * the caller's back action.
 */
@Composable
private fun ChallengeAcceptError(
    message: String,
    onBack: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center
        )
        TextButton(onClick = onBack) {
            Text("返回")
        }
    }
}
