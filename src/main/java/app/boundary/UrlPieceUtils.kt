/*
 * Puts URL piece lists into one canonical form, so extractors compare and print equal URLs alike.
 * The extension function is shorthand for the same call.
 */
package app.boundary

import com.c0x12c.boundary.http.UrlPiece

object UrlPieceUtils {

    /** Adjacent text pieces merged into one, empty text pieces dropped. */
    fun normalize(pieces: List<UrlPiece>): List<UrlPiece> {
        val out = mutableListOf<UrlPiece>()
        for (piece in pieces) {
            val last = out.lastOrNull()
            when {
                piece is UrlPiece.Text && piece.text.isEmpty() -> {}
                // Example: Text("/a"), Text(""), Text("/b"), Hole("id") becomes Text("/a/b"),
                // Hole("id"). Holes are never merged, so two adjacent holes stay two pieces.
                piece is UrlPiece.Text && last is UrlPiece.Text -> out[out.lastIndex] = UrlPiece.Text(last.text + piece.text)
                else -> out += piece
            }
        }
        return out
    }
}

fun List<UrlPiece>.normalized(): List<UrlPiece> = UrlPieceUtils.normalize(this)
