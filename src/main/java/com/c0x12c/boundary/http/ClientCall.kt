package com.c0x12c.boundary.http

/**
 * An outgoing HTTP client call found at [startLine]..[endLine]. [library] names the client (or the
 * callee when none matched), [method] is the upper-case HTTP verb when known, and [isClientCall]
 * tells a matched client apart from a call kept only because its URL looked like one.
 * [wrapperFunction] and [wrapperParameter] name the enclosing function when the URL uses its first
 * parameter; [hasRelativePath] marks a path not anchored at `/`; [methodDefaulted] marks a method
 * that was not written and was taken as GET.
 */
data class ClientCall(
    val startLine: Int,
    val endLine: Int,
    val library: String,
    val method: String?,
    val urlPieces: List<UrlPiece>,
    val isClientCall: Boolean,
    val enclosingScope: String?,
    val wrapperFunction: String? = null,
    val wrapperParameter: String? = null,
    val hasRelativePath: Boolean = false,
    val methodDefaulted: Boolean = false,
)
