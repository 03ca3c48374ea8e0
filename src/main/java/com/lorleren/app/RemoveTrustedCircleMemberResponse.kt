/*
 * Removes one trusted circle member by id through the shared Retrofit service and returns the
 * server's basic action response.
 */
package com.lorleren.app

import com.lorleren.app.network.BasicActionResponse
import com.lorleren.app.network.RetrofitClient

suspend fun removeTrustedCircleMemberResponse(
    bearerToken: String,
    memberId: Int
): BasicActionResponse {

    return RetrofitClient.apiService.removeTrustedCircleMember(
        authorization = bearerToken,
        memberId = memberId
    )
}
