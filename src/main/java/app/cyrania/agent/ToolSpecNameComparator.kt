package app.cyrania.agent

/** Orders tool specs by name. */
internal class ToolSpecNameComparator : Comparator<ToolSpec> {
    /**
     * Natural order of the names; compareValues places a null name first.
     */
    override fun compare(a: ToolSpec, b: ToolSpec) = compareValues(a.name, b.name)
}
