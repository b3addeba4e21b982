/*
 * A three-number version parsed from tag-like text. toString gives the form without the leading
 * "v".
 */
package com.evletor.rlmobile.network.utils

data class SemVer(val major: Int, val minor: Int, val patch: Int) {
    override fun toString() = "$major.$minor.$patch"

    companion object {
        /** Parses `1.2.3` or `v1.2.3`; null for anything else. */
        fun parseOrNull(text: String): SemVer? {
            // For example, " v1.2.3" gives [1, 2, 3]. Any part that is not a number returns null
            // from parseOrNull at once.
            val parts = text.trim().removePrefix("v").split(".").map { it.toIntOrNull() ?: return null }
            return parts.takeIf { it.size == 3 }?.let { (major, minor, patch) -> SemVer(major, minor, patch) }
        }
    }
}
