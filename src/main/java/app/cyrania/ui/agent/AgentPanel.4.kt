package app.cyrania.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cyrania.agent.AgentTools
import app.cyrania.agent.PendingTool

/** Multi-step clarifying-question UI (matches [AgentTools.parseQuestion]). */
@Composable
private fun AgentQuestionStep(
    pending: List<PendingTool>,
    busy: Boolean,
    onAnswer: (List<String>) -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on pending, so a new batch re-parses and resets index, picks and custom text below;
    // the same batch keeps them across recompositions.
    val prompts = remember(pending) {
        pending.map { AgentTools.parseQuestion(it.call.function.arguments) }
    }
    var index by remember(pending) { mutableIntStateOf(0) }
    // One slot per question, in prompt order; each question starts with its first option picked.
    val picked = remember(pending) { mutableStateListOf(*Array(prompts.size) { 0 }) }
    val custom = remember(pending) { mutableStateListOf(*Array(prompts.size) { "" }) }

    // Stays after the remember calls so they run in the same order on every composition; an empty
    // batch shows nothing.
    if (prompts.isEmpty()) return

    // Safe here because prompts is non-empty, so lastIndex is at least 0.
    val safeIndex = index.coerceIn(0, prompts.lastIndex)
    val q = prompts[safeIndex]
    val last = safeIndex == prompts.lastIndex
    val opts = q.options
    val scroll = rememberScrollState()

    // One scroll state is shared by all questions, so each step starts at the top.
    LaunchedEffect(safeIndex) { scroll.scrollTo(0) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (prompts.size > 1) {
            Text(
                "Question ${safeIndex + 1} of ${prompts.size}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (q.header.isNotBlank()) {
                Text(q.header, style = MaterialTheme.typography.titleSmall)
            }
            Text(q.prompt, style = MaterialTheme.typography.bodyMedium)
            opts.forEachIndexed { oi, opt ->
                val selected = picked[safeIndex] == oi
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected, onClick = { picked[safeIndex] = oi }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same handler as the row, so tapping the radio or the row picks the option.
                    RadioButton(selected = selected, onClick = { picked[safeIndex] = oi })
                    Text(opt, style = MaterialTheme.typography.bodySmall)
                }
            }
            OutlinedTextField(
                value = custom[safeIndex],
                onValueChange = { custom[safeIndex] = it },
                label = { Text("Other (custom answer)") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (safeIndex > 0) {
                TextButton(
                    onClick = { index = safeIndex - 1 },
                    enabled = !busy,
                ) { Text("Back") }
            }
            // Back and Next leave picked and custom untouched, so earlier answers survive going
            // back.
            Button(
                onClick = {
                    if (last) {
                        // A non-blank custom answer wins over the picked option.
                        onAnswer(
                            prompts.indices.map { qi ->
                                custom[qi].trim().ifBlank { prompts[qi].options.getOrElse(picked[qi]) { "" } }
                            }
                        )
                    } else {
                        index = safeIndex + 1
                    }
                },
                enabled = !busy,
            ) { Text(if (last) "Submit" else "Next") }
            TextButton(onClick = onReject, enabled = !busy) { Text("Cancel question") }
        }
    }
}
