package app.cyrania.ui.agent

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import app.cyrania.agent.QuestionPrompt

private fun SnapshotStateList<Int>.pick(i: Int, oi: Int) { this[i] = oi }

/** Moves to the next question, or on the last one submits every answer (typed text wins over the picked option). */
private fun advanceOrSubmit(
    last: Boolean,
    i: Int,
    prompts: List<QuestionPrompt>,
    onAnswer: ((List<String>) -> Unit)?,
    index: MutableIntState,
    custom: SnapshotStateList<String>,
    picked: SnapshotStateList<Int>,
) {
    if (!last) { index.intValue = i + 1; return }
    val answers = prompts.mapIndexed { idx, pq ->
        val typed = custom[idx].trim()
        // A pick index outside the options, such as a negative one, gives an empty answer.
        if (typed.isNotBlank()) typed else pq.options.getOrElse(picked[idx]) { "" }
    }
    onAnswer?.invoke(answers)
}

/** Append a dictated phrase to what's already typed, space-separated. */
private fun joinDictation(prefix: String, piece: String): String {
    if (prefix.isBlank()) return piece
    // Trailing spaces collapse to one, so "hello  " plus "world" gives "hello world".
    return "${prefix.trimEnd()} $piece"
}

/** Vertical drag on the agent header: forwards each drag delta and reports when the drag ends or is cancelled. */
private fun Modifier.agentHeaderDrag(
    onDrag: State<(Float) -> Unit>,
    onEnd: State<() -> Unit>,
): Modifier = pointerInput(Unit) {
    // pointerInput is keyed on Unit, so the detector is never restarted; reading the callbacks
    // through State lets it call the latest lambdas.
    detectVerticalDragGestures(
        onDragEnd = { onEnd.value() },
        onDragCancel = { onEnd.value() },
    ) { change, amount ->
        change.consume()
        onDrag.value(amount)
    }
}
