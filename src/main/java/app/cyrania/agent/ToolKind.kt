/*
 * Enumerates the three kinds a tool can be classed as.
 */
package app.cyrania.agent

enum class ToolKind { READ, WRITE, QUESTION }
