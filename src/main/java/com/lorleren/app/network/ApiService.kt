/*
 * Declares the Retrofit endpoints the app calls on its backend: account sign-up, login and
 * password reset, subscriptions, device tokens, app alerts, two separate group families under
 * community-watch and community, the trusted circle, and per-vehicle emergency actions. Every
 * method is a suspend function, so callers run it in a coroutine and get the decoded body back
 * directly; under Retrofit a non-2xx reply surfaces as an HttpException rather than a return
 * value. Authenticated calls take the complete Authorization header value as a string. The paths
 * have no leading slash, so they resolve beneath the base URL's own path.
 */
package com.lorleren.app.network

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Neither register nor login sends an Authorization header, and both decode into the same
     * AuthResponse type.
     */
    @POST("api/auth/register")
    suspend fun registerAccount(
        @Body request: RegisterRequest
    ): AuthResponse

    @POST("api/auth/login")
    suspend fun loginAccount(
        @Body request: LoginRequest
    ): AuthResponse

    /**
     * Both password-reset calls go without an Authorization header and decode into
     * PasswordResetResponse.
     */
    @POST("api/auth/password-reset/request")
    suspend fun requestPasswordReset(
        @Body request: PasswordResetRequest
    ): PasswordResetResponse

    @POST("api/auth/password-reset/confirm")
    suspend fun confirmPasswordReset(
        @Body request: PasswordResetConfirmRequest
    ): PasswordResetResponse

    /**
     * The header value is sent exactly as given, so any scheme prefix the server expects must
     * already be in the string; the same holds for every authorization parameter below.
     */
    @GET("api/auth/me")
    suspend fun getCurrentAccount(
        @Header("Authorization") authorization: String
    ): MeResponse

    /**
     * This is the only subscription call without an Authorization header.
     */
    @GET("api/subscription/plans")
    suspend fun getSubscriptionPlans(): SubscriptionPlansResponse

    @GET("api/subscription/status")
    suspend fun getSubscriptionStatus(
        @Header("Authorization") authorization: String
    ): SubscriptionStatusResponse

    /**
     * Needs both the header and a DeviceTokenRegisterRequest body; nothing in this interface
     * stores or refreshes the token.
     */
    @POST("api/device-tokens/register")
    suspend fun registerDeviceToken(
        @Header("Authorization") authorization: String,
        @Body request: DeviceTokenRegisterRequest
    ): DeviceTokenRegisterResponse

    /**
     * Active and history alerts share the AppAlertsResponse shape, so one parsing path handles
     * both lists.
     */
    @GET("api/app-alerts/active")
    suspend fun getActiveAppAlerts(
        @Header("Authorization") authorization: String
    ): AppAlertsResponse

    @GET("api/app-alerts/history")
    suspend fun getAppAlertHistory(
        @Header("Authorization") authorization: String
    ): AppAlertsResponse

    /**
     * alertId goes into the path as its decimal string; marking read sends no body, while the
     * status call below also needs an AppAlertStatusUpdateRequest.
     */
    @POST("api/app-alerts/{alertId}/read")
    suspend fun markAppAlertRead(
        @Header("Authorization") authorization: String,
        @Path("alertId") alertId: Int
    ): AppAlertActionResponse

    @POST("api/app-alerts/{alertId}/status")
    suspend fun updateAppAlertStatus(
        @Header("Authorization") authorization: String,
        @Path("alertId") alertId: Int,
        @Body request: AppAlertStatusUpdateRequest
    ): AppAlertActionResponse

    @GET("api/community-watch/groups/nearby")
    suspend fun getNearbyCommunityWatchGroups(
        @Header("Authorization") authorization: String,
        @Query("latitude") latitude: Double? = null,
        @Query("longitude") longitude: Double? = null,
        @Query("radiusMeters") radiusMeters: Int? = null
    ): CommunityWatchGroupsResponse

    /**
     * Approve and reject identify one join request by both groupId and requestId; only approve
     * sends a body.
     */
    @POST("api/community-watch/groups/{groupId}/join-requests/{requestId}/approve")
    suspend fun approveCommunityWatchJoinRequest(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("requestId") requestId: Int,
        @Body request: CommunityWatchApproveJoinRequest
    ): CommunityWatchActionResponse

    @POST("api/community-watch/groups/{groupId}/join-requests/{requestId}/reject")
    suspend fun rejectCommunityWatchJoinRequest(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("requestId") requestId: Int
    ): CommunityWatchActionResponse

    /**
     * This role route belongs to community-watch; the similarly named route under
     * api/community/groups targets the other group family and takes a different request type.
     */
    @POST("api/community-watch/groups/{groupId}/members/{memberId}/role")
    suspend fun updateCommunityWatchMemberRole(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("memberId") memberId: Int,
        @Body request: CommunityWatchMemberRoleUpdate
    ): CommunityWatchActionResponse

    /**
     * Joining an existing watch group and asking for a new one both return
     * CommunityWatchActionResponse, so callers read either outcome the same way.
     */
    @POST("api/community-watch/groups/{groupId}/request-join")
    suspend fun requestJoinCommunityWatchGroup(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Body request: CommunityWatchJoinRequest
    ): CommunityWatchActionResponse

    @POST("api/community-watch/groups/request-new")
    suspend fun requestNewCommunityWatchGroup(
        @Header("Authorization") authorization: String,
        @Body request: CommunityWatchNewGroupRequest
    ): CommunityWatchActionResponse

    /**
     * Members and pending join requests of a watch group are separate GET calls keyed by the same
     * groupId.
     */
    @GET("api/community-watch/groups/{groupId}/members")
    suspend fun getCommunityWatchGroupMembers(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int
    ): CommunityWatchMembersResponse

    @GET("api/community-watch/groups/{groupId}/join-requests")
    suspend fun getCommunityWatchGroupJoinRequests(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int
    ): CommunityWatchJoinRequestsResponse

    /**
     * From here the api/community routes form a second group family, with request and response
     * types distinct from the community-watch ones.
     */
    @GET("api/community/groups/mine")
    suspend fun getMyCommunityGroups(
        @Header("Authorization") authorization: String
    ): CommunityGroupsResponse

    @POST("api/community/groups")
    suspend fun createCommunityGroup(
        @Header("Authorization") authorization: String,
        @Body request: CommunityGroupCreateRequest
    ): CommunityGroupActionResponse

    /**
     * Joining carries its group details in the request body rather than in the path, unlike the
     * other calls on existing groups.
     */
    @POST("api/community/groups/join")
    suspend fun joinCommunityGroup(
        @Header("Authorization") authorization: String,
        @Body request: CommunityGroupJoinRequest
    ): CommunityGroupActionResponse

    @GET("api/community/groups/{groupId}/contacts")
    suspend fun getCommunityAlertContacts(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int
    ): CommunityAlertContactsResponse

    @POST("api/community/groups/{groupId}/contacts")
    suspend fun addCommunityAlertContact(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Body request: CommunityAlertContactCreateRequest
    ): CommunityAlertContactActionResponse

    /**
     * Contacts are deactivated through a POST; this interface has no delete route for them.
     */
    @POST("api/community/groups/{groupId}/contacts/{contactId}/deactivate")
    suspend fun deactivateCommunityAlertContact(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("contactId") contactId: Int
    ): CommunityAlertContactActionResponse

    /**
     * Both path segments are Strings that Retrofit URL-encodes by default before inserting them.
     */
    @GET("api/community/alert-recipients/{vehicleId}/{eventType}")
    suspend fun getCommunityAlertRecipients(
        @Header("Authorization") authorization: String,
        @Path("vehicleId") vehicleId: String,
        @Path("eventType") eventType: String
    ): CommunityAlertRecipientsResponse

    @GET("api/community/groups/{groupId}/members")
    suspend fun getCommunityGroupMembers(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int
    ): CommunityMembersResponse

    /**
     * Removal returns the generic BasicActionResponse, whereas approve, reject, role and settings
     * return CommunityMemberActionResponse.
     */
    @POST("api/community/groups/{groupId}/members/{memberId}/remove")
    suspend fun removeCommunityGroupMember(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("memberId") memberId: Int
    ): BasicActionResponse

    @POST("api/community/groups/{groupId}/members/{memberId}/approve")
    suspend fun approveCommunityGroupMember(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("memberId") memberId: Int
    ): CommunityMemberActionResponse

    @POST("api/community/groups/{groupId}/members/{memberId}/reject")
    suspend fun rejectCommunityGroupMember(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("memberId") memberId: Int
    ): CommunityMemberActionResponse

    @POST("api/community/groups/{groupId}/members/{memberId}/role")
    suspend fun updateCommunityGroupMemberRole(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("memberId") memberId: Int,
        @Body request: CommunityMemberRoleUpdateRequest
    ): CommunityMemberActionResponse

    /**
     * Settings and role are sibling routes for the same member, each with its own request body
     * type.
     */
    @POST("api/community/groups/{groupId}/members/{memberId}/settings")
    suspend fun updateCommunityGroupMemberSettings(
        @Header("Authorization") authorization: String,
        @Path("groupId") groupId: Int,
        @Path("memberId") memberId: Int,
        @Body request: CommunityMemberSettingsUpdateRequest
    ): CommunityMemberActionResponse

    /**
     * Trusted-circle calls identify a member by memberId alone, with no group in the path; invite
     * sends a body, while approve and remove do not.
     */
    @GET("api/trusted-circle/mine")
    suspend fun getTrustedCircle(
        @Header("Authorization") authorization: String
    ): TrustedCircleMembersResponse

    @POST("api/trusted-circle/invite")
    suspend fun inviteTrustedCircleMember(
        @Header("Authorization") authorization: String,
        @Body request: TrustedCircleInviteRequest
    ): TrustedCircleMemberActionResponse

    @POST("api/trusted-circle/{memberId}/approve")
    suspend fun approveTrustedCircleMember(
        @Header("Authorization") authorization: String,
        @Path("memberId") memberId: Int
    ): TrustedCircleMemberActionResponse

    /**
     * As with community members, removal answers with BasicActionResponse.
     */
    @POST("api/trusted-circle/{memberId}/remove")
    suspend fun removeTrustedCircleMember(
        @Header("Authorization") authorization: String,
        @Path("memberId") memberId: Int
    ): BasicActionResponse

    /**
     * Every emergency call from here on sends no Authorization header and is keyed by the
     * vehicleId path segment.
     */
    @POST("api/emergency/{vehicleId}/event")
    suspend fun activateEmergencyEvent(
        @Path("vehicleId") vehicleId: String,
        @Body request: EmergencyEventRequest
    ): EmergencyEventResponse

    @GET("api/emergency/{vehicleId}/events/active")
    suspend fun getActiveEmergencyEvents(
        @Path("vehicleId") vehicleId: String
    ): ActiveEmergencyEventsResponse

    /**
     * Returns the raw OkHttp ResponseBody instead of a decoded type, so the caller owns it and
     * must close it to release the connection.
     */
    @POST("api/emergency/{vehicleId}/events/{eventId}/location-ping")
    suspend fun sendEmergencyLocationPing(
        @Path("vehicleId") vehicleId: String,
        @Path("eventId") eventId: Int,
        @Body request: EmergencyLocationPingRequest
    ): ResponseBody

    /**
     * A second activation route beside the event route above, with its own body and response type;
     * the deactivate call at the end sends no body at all.
     */
    @POST("api/emergency/{vehicleId}/activate")
    suspend fun activateEmergency(
        @Path("vehicleId") vehicleId: String,
        @Body request: ActivateEmergencyRequest
    ): EmergencyActionResponse

    /**
     * Status is read by vehicle only, with no event id, unlike the location-ping route.
     */
    @GET("api/emergency/{vehicleId}/status")
    suspend fun getEmergencyStatus(
        @Path("vehicleId") vehicleId: String
    ): EmergencyStatusResponse

    @POST("api/emergency/{vehicleId}/deactivate")
    suspend fun deactivateEmergency(
        @Path("vehicleId") vehicleId: String
    ): EmergencyActionResponse
}
