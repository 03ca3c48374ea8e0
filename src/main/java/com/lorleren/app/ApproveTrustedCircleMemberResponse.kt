/*
 * Approves a trusted circle member by id through the shared API service, sending only the bearer
 * token and member id and returning the server's reply.
 */
package com.lorleren.app

import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.network.TrustedCircleMemberActionResponse

suspend fun approveTrustedCircleMemberResponse(
    bearerToken: String,
    memberId: Int
): TrustedCircleMemberActionResponse {
    return RetrofitClient.apiService.approveTrustedCircleMember(
        authorization = bearerToken,
        memberId = memberId
    )
}
