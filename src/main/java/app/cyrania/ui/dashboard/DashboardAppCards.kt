/*
 * Renders an installed web app as a card whose Details section lists each declared capability with
 * its current grant level and a button to grant or revoke it, plus a generic confirmation dialog.
 * InstalledAppCard reads capabilities from the app entity and levels from the grant list, then
 * hands each pair to GrantRow. Every change leaves through callbacks, so the card keeps only its
 * expanded flag and the caller must store grants and recompose with new lists.
 */
package app.cyrania.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.cyrania.catalog.Capability
import app.cyrania.catalog.CapabilityKind
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.GrantEntity
import app.cyrania.data.WebAppEntity
import app.cyrania.data.declaredCapabilities

@Composable
fun InstalledAppCard(
    app: WebAppEntity,
    grants: List<GrantEntity>,
    onOpen: () -> Unit,
    onGrant: (Capability, GrantLevel) -> Unit,
    onClearFolder: (() -> Unit)? = null,
    onUninstall: () -> Unit,
    uninstallLabel: String = "Uninstall"
) {
    // Expansion is local UI state, so the card starts collapsed and loses the flag when it leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Parsed once per distinct capabilities JSON rather than on every recomposition.
    val caps = remember(app.requiredCapabilitiesJson) { app.declaredCapabilities() }
    // Maps capability id to stored level. If two grants share an id, associate keeps the last one
    // in the list.
    val grantByCap = remember(grants) { grants.associate { it.capability to it.level } }
    val isHttp = app.origin.startsWith("http://")

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(app.name, style = MaterialTheme.typography.titleMedium)
            Text(app.origin, style = MaterialTheme.typography.bodySmall)
            Text(app.startUrl, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            // HTTP banner: cleartext origins are spoofable, weaken permission decisions.
            if (isHttp) {
                Text(
                    "This origin is HTTP. On a local network someone else could impersonate this address and use any capabilities you grant.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = onOpen) { Text("Open") }
                TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Hide details" else "Details") }
                TextButton(onClick = onUninstall) { Text(uninstallLabel) }
            }

            if (expanded) {
                if (caps.isEmpty()) {
                    Text("No declared capabilities.", style = MaterialTheme.typography.bodySmall)
                } else {
                    // A capability with no grant record shows as "DENIED", which makes GrantRow
                    // offer Grant rather than Revoke.
                    caps.forEach { cap ->
                        val level = grantByCap[cap.id] ?: "DENIED"
                        GrantRow(cap, level, onGrant)
                    }
                }
                // Folder status appears only when the app declares the files capability, whatever
                // its current grant level is.
                if (Capability.FILES in caps) {
                    val treeUri = app.filesTreeUri
                    // All-files access is checked first, so with both it and a picked folder set
                    // the label reads "all files access".
                    val filesInfo = when {
                        app.filesAllAccess -> "Files: all files access"
                        treeUri.isNullOrBlank() -> "Files: no folder picked"
                        else -> "Files: picked folder"
                    }
                    Text(filesInfo, style = MaterialTheme.typography.bodySmall)
                    // The clear button needs both a non-blank tree URI and a handler. With the
                    // default null handler it never appears.
                    if (!treeUri.isNullOrBlank() && onClearFolder != null) {
                        TextButton(onClick = onClearFolder) { Text("Clear folder") }
                    }
                }
            }
        }
    }
}

@Composable
private fun GrantRow(cap: Capability, level: String, onGrant: (Capability, GrantLevel) -> Unit) {
    // Only the exact string "DENIED" counts as denied. Any other level string shows Revoke.
    val isDenied = level == "DENIED"
    val kindLabel = if (cap.kind == CapabilityKind.BRIDGE) "Launcher bridge" else "Standard web API"
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                Text("${cap.title} ($kindLabel)", style = MaterialTheme.typography.titleSmall)
                Text(level, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (isDenied) {
                // Granting applies the capability's own default level, not a level the user picks.
                Button(onClick = { onGrant(cap, cap.defaultGrant) }) { Text("Grant") }
            } else {
                TextButton(onClick = { onGrant(cap, GrantLevel.DENIED) }) { Text("Revoke") }
            }
        }
        Text(cap.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ConfirmActionDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Cancel and an outside dismiss both call onDismiss. Neither button hides the dialog itself,
    // so the caller must stop composing it from onConfirm and onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { Text(message) }
    )
}
