/*
 * Declares the HTTP endpoints as Retrofit methods. Each path is relative to the base URL set in
 * RetrofitClient, and every call goes through its signing interceptor. Each method returns an
 * RxJava Observable, and the request is sent when that Observable is subscribed. Path parameters
 * fill the braces in the URL. @Body objects are serialized by Gson, while ByteArray replies such
 * as getSelfie's are taken by the raw-bytes converter.
 */
package com.garvivex.android.common.server

import com.garvivex.android.buyerapp.model.TicketCheckinPostObject
import com.garvivex.android.buyerapp.model.TicketTransferPostObject
import com.garvivex.android.buyerapp.model.UserTicketsResponse
import com.garvivex.android.buyerapp.model.VersionCheckResponse
import com.garvivex.android.checkinapp.model.OrganizationList
import com.garvivex.android.checkinapp.model.TicketList
import com.garvivex.android.checkinapp.model.post.TicketRedeemPostObject
import com.garvivex.android.checkinapp.model.post.UpdateTicketsCountPostObject
import com.garvivex.android.checkinapp.model.response.EventListResponseObject
import com.garvivex.android.checkinapp.model.response.UpdateTicketsCountResponseObject
import com.garvivex.android.common.model.EmptyResponse
import com.garvivex.android.common.model.SearchTicketsRequest
import com.garvivex.android.common.model.SocialAuthenticateResponse
import com.garvivex.android.common.model.SocialConnection
import com.garvivex.android.common.model.Ticket
import com.garvivex.android.common.model.TicketUnredeemNewRequest
import com.garvivex.android.common.model.TokenResponse
import com.garvivex.android.common.model.User
import com.garvivex.android.common.model.post.ChangePasswordPostObject
import com.garvivex.android.common.model.post.EmailPasswordPostObject
import com.garvivex.android.common.model.post.SocialAuthenticatePOSTObject

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ServerApi {
    @GET("1/phoneapp/android-app/version-support/")
    fun checkVersion(): Observable<VersionCheckResponse>


    // #### -- User -- ####
    @POST("1/token/authorize")
    fun login(@Body post_object: EmailPasswordPostObject): Observable<User>

    /**
     * A GET without a body; because the reply decodes straight to EmptyResponse, a non-2xx status
     * reaches subscribers as an error.
     */
    @GET("1/token/destroy")
    fun destroyToken(): Observable<EmptyResponse>

    /**
     * The two changePassword overloads share a path but differ by verb. This PUT sends no body and
     * wraps the reply in Response, so non-2xx statuses arrive as values whose code the caller must
     * check rather than as errors.
     */
    @PUT("1/accounts/{userEmail}/password/reset/{id}")
    fun changePassword(
        @Path("userEmail") email: String,
        @Path("id") id: String
    ): Observable<Response<Void>>

    /**
     * The POST variant carries a ChangePasswordPostObject body and decodes straight to
     * EmptyResponse, so a non-2xx status is signalled as an error.
     */
    @POST("1/accounts/{userEmail}/password/reset/{id}")
    fun changePassword(
        @Path("userEmail") email: String,
        @Path("id") id: String,
        @Body changePasswordPostObject: ChangePasswordPostObject
    ): Observable<EmptyResponse>

    @GET("1/accounts/mine/organizations")
    fun getOrganizations(): Observable<OrganizationList>


    @GET("1/accounts/mine")
    fun getLoggedInUser(): Observable<User>


    // #### -- Social -- ####
    @POST("1/socialize/dispatch")
    fun authenticateSocialConnection(@Body post_object: SocialAuthenticatePOSTObject): Observable<SocialAuthenticateResponse>

    /**
     * type and id become path segments that Retrofit percent-encodes, and the interceptor
     * re-encodes that path again for signing.
     */
    @GET("1/connect/{type}/{id}")
    fun getSocialConnection(
        @Path("type") type: String,
        @Path("id") id: String
    ): Observable<SocialConnection>

    // #### -- Tickets -- ####
    @GET("1/organization/{organization}/events/list")
    fun getEvents(@Path("organization") org: String): Observable<EventListResponseObject>

    /**
     * SearchTicketsRequest sends limit 50 unless the caller passes another value.
     */
    @POST("1/organization/{organization}/checkin/search")
    fun searchTickets(
        @Path("organization") org: String,
        @Body post_object: SearchTicketsRequest
    ): Observable<TicketList>

    @POST("1/organization/{organization}/checkin/redeem")
    fun redeemTicket(
        @Path("organization") org: String,
        @Body request: TicketRedeemPostObject
    ): Observable<EmptyResponse>

    @POST("1/organization/{organization}/checkin/unredeem")
    fun unredeemTicket(
        @Path("organization") org: String,
        @Body post_object: TicketUnredeemNewRequest
    ): Observable<EmptyResponse>

    @POST("1/organization/{organization}/checkin/totals")
    fun updateTicketsCount(
        @Path("organization") org: String,
        @Body request: UpdateTicketsCountPostObject
    ): Observable<UpdateTicketsCountResponseObject>


    // #### -- Selfies -- ####
    @GET("1/selfie-image/{image}")
    fun getSelfie(
        @Path("image") image: String
    ): Observable<ByteArray>


    // #### -- Token -- ####
    @GET("1/token/new")
    fun getToken(): Observable<TokenResponse>


    /**
     * Like checkinTicket below, this keys the path by ticket id and decodes the reply body as a
     * Ticket.
     */
    @POST("1/ticket/{ticket-id}/mobile-transfer")
    fun transferTicket(
        @Path("ticket-id") ticketId: String,
        @Body request: TicketTransferPostObject
    ): Observable<Ticket>


    /**
     * Checks a selfie ticket in; answers the updated ticket.
     */
    @POST("1/ticket/{ticket-id}/mobile-checkin")
    fun checkinTicket(
        @Path("ticket-id") ticketId: String,
        @Body request: TicketCheckinPostObject
    ): Observable<Ticket>


    /**
     * The empty parameter list still makes a plain GET with no body; the reply decodes into
     * UserTicketsResponse.
     */
    @GET("1/tickets/mobile-buyer")
    fun getTickets(
    ): Observable<UserTicketsResponse>
}
