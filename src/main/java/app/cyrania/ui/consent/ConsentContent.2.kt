package app.cyrania.ui.consent

@androidx.compose.runtime.Composable
fun ConsentContent(caps: List<app.cyrania.catalog.Capability>, newCapsOnly: Boolean, name: String, origin: String, http: Boolean, activity: app.cyrania.ui.consent.ConsentActivity, startUrl: String, manifestUrl: String, slug: String) {
    // The theme must wrap the scaffold, since ConsentScaffold reads
    // MaterialTheme.colorScheme.background for its container color.
    app.cyrania.ui.theme.AppFreedomTheme {
        app.cyrania.ui.consent.ConsentScaffold(caps = caps, newCapsOnly = newCapsOnly, name = name, origin = origin, http = http, activity = activity, startUrl = startUrl, manifestUrl = manifestUrl, slug = slug)
    }
}
