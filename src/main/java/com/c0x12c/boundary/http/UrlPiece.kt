package com.c0x12c.boundary.http

/** A part of a URL: exact [Text], or a [Hole] for a value known only at run time. */
sealed class UrlPiece {
    data class Text(val text: String) : UrlPiece()

    /** [what] is the source text, or the name, of the value that fills the hole. */
    data class Hole(val what: String) : UrlPiece()
}
