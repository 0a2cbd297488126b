/*
 * Bundles a request path with its string payload as one immutable value.
 */
package cn.brisaren.call

data class PairingRequestSpec(val path: String, val payload: String)
