package app.cyrania.config

/**
 * The small TOML subset the config files use: `key = value` lines, `#` comments, quoted or bare
 * values. A `[table]` header prefixes the keys below it with "table.".
 */
object Toml {
    fun parse(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var table = ""
        for (raw in text.lines()) {
            val line = stripComment(raw).trim()
            if (line.isEmpty()) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                table = line.trim('[', ']').trim().let { if (it.isEmpty()) "" else "$it." }
                continue
            }
            val eq = line.indexOf('=')
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim().trim('"')
            out[table + key] = unquote(line.substring(eq + 1).trim())
        }
        return out
    }

    fun str(map: Map<String, String>, key: String, default: String): String = map[key] ?: default

    fun float_(map: Map<String, String>, key: String, default: Float): Float =
        map[key]?.toFloatOrNull() ?: default

    fun int_(map: Map<String, String>, key: String, default: Int): Int =
        map[key]?.let { it.toIntOrNull() ?: it.toFloatOrNull()?.toInt() } ?: default

    fun bool(map: Map<String, String>, key: String, default: Boolean): Boolean =
        when (map[key]?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> default
        }

    /** Cuts a `#` comment that is not inside a quoted string. */
    private fun stripComment(line: String): String {
        var quote: Char? = null
        for ((i, c) in line.withIndex()) {
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> quote = c
                quote == null && c == '#' -> return line.substring(0, i)
            }
        }
        return line
    }

    private fun unquote(v: String): String =
        if (v.length >= 2 && (v[0] == '"' || v[0] == '\'') && v.last() == v[0]) {
            v.substring(1, v.length - 1).let { if (v[0] == '"') it.replace("\\\"", "\"").replace("\\\\", "\\") else it }
        } else v
}
