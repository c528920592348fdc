package com.mivero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val DISCLAIMER =
    "Story Tape shows public information for research only. It is not financial advice; tokens are highly " +
        "volatile and you can lose everything you trade. Always check the sources yourself."

@Composable
fun SectionHeader(title: String) {
    Text(
        title.uppercase(),
        color = TextMuted,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

@Composable
fun FullScreenLoading(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Primary)
        Spacer(Modifier.height(12.dp))
        Text(message, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ErrorBanner(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(RiskContainer)
            .padding(16.dp),
    ) {
        Text(message, color = Risk, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Risk, contentColor = OnPrimary),
        ) { Text("Retry", fontWeight = FontWeight.Bold) }
    }
}

/** Small rounded label; the chips below differ only in text and colours. */
@Composable
private fun Chip(text: String, background: Color, content: Color) {
    Text(
        text,
        color = content,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
fun SourceTypeChip(type: String?) {
    Chip(type?.takeIf { it.isNotBlank() }?.uppercase() ?: "OTHER", MutedChipBg, MutedChipText)
}

@Composable
fun RiskChip(riskLabel: String) {
    // Unknown labels get the neutral chip rather than a risk colour they may not deserve.
    val (background, content) = when (riskLabel.lowercase()) {
        "low" -> LiveContainer to Live
        "medium" -> PrimaryContainer to Primary
        "high" -> RiskContainer to Risk
        else -> MutedChipBg to MutedChipText
    }
    Chip("${riskLabel.uppercase()} RISK", background, content)
}
