package app.boundary

/** The files a [BoundaryHandler] scans, with a function that reads a file's content (null when unreadable). */
class BoundaryRequest(
    private val files: List<String>,
    private val contentOf: (String) -> String?,
) {
    fun files(): List<String> = files

    fun contentOf(): (String) -> String? = contentOf
}
