package com.c0x12c.boundary

/**
 * One side of a boundary: an export (provider) or a call (consumer), found at [line]..[endLine]
 * of [file] and matched to the other side by [key]. [rawText] is the node's first line and [tag]
 * names the bridge convention.
 */
data class BoundaryEnd(
    val kind: BoundaryKind,
    val role: String,
    val key: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val rawText: String,
    val tag: String,
)
