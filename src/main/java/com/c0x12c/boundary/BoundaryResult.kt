package com.c0x12c.boundary

/** What a boundary handler found: the links, the endpoints left unlinked, and the endpoints. */
data class BoundaryResult(
    val links: List<BoundaryLink>,
    val unresolved: List<BoundaryEnd>,
    val endpoints: List<BoundaryEnd>,
)
