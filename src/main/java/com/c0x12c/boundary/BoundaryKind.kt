package com.c0x12c.boundary

/** The kind of bridge a boundary endpoint or link belongs to. */
enum class BoundaryKind {
    FFI,
}
