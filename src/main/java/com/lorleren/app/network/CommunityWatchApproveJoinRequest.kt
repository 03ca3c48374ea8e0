/*
 * Gson model whose makeAdmin is written as "makeAdmin" and read from either spelling.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityWatchApproveJoinRequest(
    @SerializedName(value = "makeAdmin", alternate = ["make_admin"])
    val makeAdmin: Boolean = false,
)
