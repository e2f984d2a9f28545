package app.cyrania.workspace

import java.io.File

/** A project with its slug, display name and directory. */
data class ProjectInfo(val slug: String, val name: String, val dir: File)
