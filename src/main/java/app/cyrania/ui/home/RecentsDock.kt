/*
 * Renders a fixed-length row of dock slots for recently used launchables, styled from the shell
 * section of the config supplied through a composition local. The list is padded or cut to the
 * configured slot count, and each slot hands its item to the caller's open callback.
 */
package app.cyrania.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.cyrania.config.ShellConfig
import app.cyrania.ui.theme.LocalFreedomConfig

/** Horizontal dock of recent apps, always showing `recentsCount` slots (empty ones when there are fewer items). */
@Composable
fun RecentsDock(
    items: List<Launchable>,
    onOpen: (Launchable) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shell: ShellConfig = LocalFreedomConfig.current.shell
    val count = shell.recentsCount
    // getOrNull yields null past the end of items, so a count of 4 with 2 items gives [a, b, null,
    // null], and items beyond count are dropped.
    val padded: List<Launchable?> = List(count) { items.getOrNull(it) }

    val dockShape = RoundedCornerShape(shell.dockRadiusDp.dp)
    // The alpha is clamped to 0.2..1, so a configured 0 still draws at 0.2 opacity.
    val dockContainer = MaterialTheme.colorScheme.surface
        .copy(alpha = shell.dockAlpha.coerceIn(0.2f, 1f))

    // The outer padding comes before clip, so that margin stays untinted; the second padding
    // insets the slots inside the tinted shape.
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.SpaceEvenly,
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 20.dp)
            .clip(dockShape)
            .background(dockContainer)
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        padded.forEach { app ->
            DockSlot(
                app = app,
                onClick = remember(app, onOpen) { {
                    // Empty slots get a handler that does nothing, because let skips null;
                    // remember rebuilds the lambda only when app or onOpen changes.
                    app?.let(onOpen)
                } },
            )
        }
    }
}
