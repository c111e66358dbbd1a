/*
 * Bundles a package name with its client calls, constants and variables.
 */
package app.boundary

import com.c0x12c.boundary.http.ClientCall

class ScanResult(
    val packageName: String,
    val calls: List<ClientCall>,
    val constants: Map<String, String>,
    val variables: Map<String, String>,
)
