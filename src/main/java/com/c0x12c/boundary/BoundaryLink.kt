package com.c0x12c.boundary

/** A call endpoint linked to the export it reaches, with the rule that matched them. */
data class BoundaryLink(
    val kind: BoundaryKind,
    val from: BoundaryEnd,
    val to: BoundaryEnd,
    val evidence: String,
)
