/*
 * Serializable patch manifest: its patches, each a name with an order number.
 */
package com.evletor.rlmobile.ui.screens.patchopts

import kotlinx.serialization.Serializable

@Serializable
data class PatchManifest(val patches: List<PatchSpec>)

@Serializable
data class PatchSpec(val name: String, val order: Int)
