package app.boundary

import com.c0x12c.boundary.http.ClientCall
import com.c0x12c.boundary.http.UrlPiece

/** Parses [source] as the file [path] as the example does: the extractor's language id, then the parser. */
fun CallExtractor.parse(path: String, source: String): ParsedSource = SyntaxParser.parse(languageOf(path)!!, source)!!

fun CallExtractor.callsIn(path: String, source: String): List<ClientCall> = extractCalls(parse(path, source))

/** The URL pieces as one string, each hole written `<what>`. */
fun ClientCall.url(): String =
    urlPieces.normalized().joinToString("") { if (it is UrlPiece.Text) it.text else "<${(it as UrlPiece.Hole).what}>" }
