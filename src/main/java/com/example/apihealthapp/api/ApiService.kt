/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, and ApiClient.instance builds its
 * implementation against BASE_URL with the shared OkHttp client, 90-second timeouts and a lenient
 * Gson converter. Each method only describes a request and returns an unstarted Call, so nothing
 * is sent until the caller runs execute() or enqueue(). Callbacks from enqueue() are posted to the
 * main Looper by the client's callback executor, while execute() blocks the calling thread. Form,
 * query and multipart arguments become request fields, and JsonObject bodies are written by Gson.
 * Replies are parsed into JsonObject except where a raw ResponseBody is returned.
 */
package com.example.apihealthapp.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves each one relative to BASE_URL. Some names end
 * in .php and others do not, and each must match the server's route exactly.
 */
interface ApiService {
    // --- LOGIN MANUAL ---
    @FormUrlEncoded
    @POST("api_login")
    fun loginForm(
        @Field("username") user: String,
        @Field("password") pass: String
    ): Call<JsonObject>

    @GET("api_get_inbox.php")
    fun getInbox(@Query("user_id") userId: Int): Call<JsonObject>

    /**
     * Float fields are sent as their string form and URL-encoded in the form body, so coverX 0.5
     * becomes cover_x=0.5.
     */
    @FormUrlEncoded
    @POST("api_update_cover.php")
    fun updateCoverPosition(
        @Field("user_id") userId: Int,
        @Field("cover_x") coverX: Float,
        @Field("cover_y") coverY: Float
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_mark_read.php")
    fun markMessageRead(
        @Field("message_id") messageId: Int
    ): Call<JsonObject>

    @GET("api_get_maia_history")
    fun getMaiaHistory(
        @Query("user_id") userId: Int
    ): Call<JsonObject>

    /**
     * The caller builds the JsonObject, and the Gson converter writes it unchanged as the JSON
     * request body. This interface fixes none of its keys.
     */
    @POST("maia_api")
    fun chatMaia(@Body body: JsonObject): Call<JsonObject>

    /**
     * Returns the raw ResponseBody instead of parsed JSON, so the converter is skipped and the
     * caller must read and close the body to release the connection.
     */
    @POST("api_forum_reaction")
    fun reactToPost(@Body body: JsonObject): Call<ResponseBody>

    @POST("api_forum_comment")
    fun commentOnPost(@Body body: JsonObject): Call<JsonObject>

    @GET("api_get_post_comments")
    fun getPostComments(@Query("post_id") postId: Int): Call<JsonObject>

    @GET("api_check_unread.php")
    fun checkUnreadMessages(@Query("user_id") userId: Int): Call<JsonObject>

    // --- LOGIN GOOGLE ---
    @FormUrlEncoded
    @POST("login_google.php")
    fun loginGoogle(
        @Field("email") email: String,
        @Field("nombre") nombre: String
    ): Call<JsonObject>

    /**
     * Hits the same endpoint as getUserProfileWithViewer but sends no viewer_id.
     */
    @GET("api_get_profile.php")
    fun getUserProfile(@Query("user_id") userId: Int): Call<JsonObject>

    @POST("api_check_subscription")
    fun checkSubscription(@Body body: JsonObject): Call<JsonObject>

    @POST("api_admin_clear_chat")
    fun clearChatGlobal(@Body body: JsonObject): Call<JsonObject>

    @GET("api_get_dashboard")
    fun getDashboard(@Query("user_id") userId: Int): Call<JsonObject>

    // --- REGISTRO GOOGLE COMPLETE (Crear cuenta nueva) ---
    @FormUrlEncoded
    @POST("register_google_complete.php")
    fun registerGoogleComplete(
        @Field("email") email: String,
        @Field("nombre") nombre: String,
        @Field("username") username: String,
        @Field("rut") rut: String,
        @Field("direccion") direccion: String,
        @Field("terminos") terminos: String
    ): Call<JsonObject>

    /**
     * Each named RequestBody becomes a form-data part named by its annotation. The unnamed image
     * part must carry its own name and filename, for example through
     * MultipartBody.Part.createFormData. The image is non-null, so this method cannot create a
     * post without a file.
     */
    @Multipart
    @POST("api_create_post")
    fun createPostWithImage(
        @Part("user_id") userId: RequestBody,
        @Part("title") title: RequestBody,
        @Part("content") content: RequestBody,
        @Part("category") category: RequestBody,
        @Part image: MultipartBody.Part
    ): Call<JsonObject>

    /**
     * As with reactToPost, the reply is an unparsed ResponseBody that the caller must close.
     */
    @POST("api_delete_post")
    fun deletePost(@Body body: JsonObject): Call<ResponseBody>

    @FormUrlEncoded
    @POST("sendchatmessage")
    fun sendLiveMessage(
        @Field("user_id") userId: Int,
        @Field("username") username: String,
        @Field("message") message: String
    ): Call<JsonObject>

    /**
     * Only last_id is sent and no user id, as in get_chat_messages?last_id=42.
     */
    @GET("get_chat_messages")
    fun getLiveMessages(
        @Query("last_id") lastId: Int
    ): Call<JsonObject>

    /**
     * The evidence file is required because the parameter is non-null, unlike the nullable avatar
     * of updateUserProfile.
     */
    @Multipart
    @POST("api_send_report.php")
    fun sendUserReport(
        @Part("reporter_id") reporterId: RequestBody,
        @Part("reported_id") reportedId: RequestBody,
        @Part("category") category: RequestBody,
        @Part("reason") reason: RequestBody,
        @Part evidence: MultipartBody.Part // Archivo
    ): Call<JsonObject>

    // ADMIN
    @GET("api_admin_get_users")
    fun getAllUsers(
        @Query("role") myRole: String
    ): Call<JsonObject>

    /**
     * The admin role and delete calls take a caller-built JsonObject body, so the caller decides
     * which keys are sent.
     */
    @POST("api_admin_update_role")
    fun updateUserRole(@Body body: JsonObject): Call<JsonObject>

    @POST("api_admin_delete_user")
    fun deleteUser(@Body body: JsonObject): Call<JsonObject>

    /**
     * All eight sensor and location values are text parts, so the caller must turn each number
     * into a RequestBody. The image and the pdf are both non-null, so every sync must include both
     * files.
     */
    @Multipart
    @POST("api_sync_full.php")
    fun uploadFullSync(
        @Part("user_id") userId: RequestBody,
        @Part("colmena_id") colmenaId: RequestBody,
        @Part("temperature") temp: RequestBody,
        @Part("humidity") hum: RequestBody,
        @Part("pressure") press: RequestBody,
        @Part("air") air: RequestBody,
        @Part("latitude") lat: RequestBody,
        @Part("longitude") lon: RequestBody,
        @Part image: MultipartBody.Part,
        @Part pdf: MultipartBody.Part
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_accept_rules.php")
    fun acceptChatRules(@Field("user_id") userId: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_follow_user.php")
    fun followUser(
        @Field("follower_id") followerId: Int,
        @Field("followed_id") followedId: Int
    ): Call<JsonObject>

    @GET("get_followers.php")
    fun getFollowers(@Query("user_id") userId: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_update_token.php")
    fun updateFcmToken(
        @Field("user_id") userId: Int,
        @Field("fcm_token") token: String
    ): Call<JsonObject>

    /**
     * Retrofit leaves a null avatar out of the request, so the text fields can be updated without
     * sending a new photo. Every text part is still required.
     */
    @Multipart
    @POST("api_update_profile.php")
    fun updateUserProfile(
        @Part("user_id") userId: RequestBody,
        @Part("nombre_completo") name: RequestBody,
        @Part("telefono") phone: RequestBody,
        @Part("direccion") address: RequestBody,
        @Part("pais") country: RequestBody,
        @Part("region") region: RequestBody,
        @Part("fecha_nacimiento") birthDate: RequestBody,
        @Part("sexo") sex: RequestBody,
        @Part("profesion") profession: RequestBody,
        @Part("sobre_mi") aboutMe: RequestBody,
        @Part("telefono_publico") pubPhone: RequestBody,
        @Part("email_publico") pubEmail: RequestBody,
        @Part avatar: MultipartBody.Part? // La foto nueva
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_select_badge.php")
    fun selectBadge(
        @Field("user_id") userId: Int,
        @Field("badge_key") badgeKey: String
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_send_private_message.php")
    fun sendPrivateMessage(
        @Field("sender_id") senderId: Int,
        @Field("receiver_id") receiverId: Int,
        @Field("message") message: String
    ): Call<JsonObject>

    /**
     * getConversation and deleteConversation use the same my_id and other_id pair. The read sends
     * them as query parameters, and the delete sends them as form fields.
     */
    @GET("api_get_conversation.php")
    fun getConversation(
        @Query("my_id") myId: Int,
        @Query("other_id") otherId: Int
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("api_delete_conversation.php")
    fun deleteConversation(
        @Field("my_id") myId: Int,
        @Field("other_id") otherId: Int
    ): Call<JsonObject>

    @GET("api_search_users.php")
    fun searchUsers(
        @Query("q") query: String,
        @Query("user_id") userId: Int
    ): Call<JsonObject>

    @GET("api_get_forum")
    fun getForumPosts(
        @Query("category") category: String,
        @Query("user_id") userId: Int
    ): Call<JsonObject>

    // --- EDUCACIÓN ---
    @GET("api_get_education.php")
    fun getEduContent(): Call<JsonObject>

    /**
     * The image is nullable, so a null image is omitted and the entry goes out with text parts
     * only.
     */
    @Multipart
    @POST("api_create_education.php")
    fun createEduContent(
        @Part("user_id") userId: RequestBody,
        @Part("title") title: RequestBody,
        @Part("introduction") intro: RequestBody,
        @Part("content") content: RequestBody,
        @Part("author") author: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<JsonObject>

    @GET("api_get_plans")
    fun getPlans(): Call<JsonObject>

    /**
     * Uses the same api_get_profile.php as getUserProfile and adds viewer_id. For example,
     * user_id=7 with viewer_id=3 asks for user 7's profile as seen by user 3.
     */
    @GET("api_get_profile.php")
    fun getUserProfileWithViewer(
        @Query("user_id") userId: Int,     // El perfil que quiero ver
        @Query("viewer_id") viewerId: Int  // ¿Quién me esta viendo? (Yo)
    ): Call<JsonObject>

    @POST("api_bee_smart")
    fun analyzeHiveSmart(@Body body: JsonObject): Call<JsonObject>

    /**
     * Both minute counts are Float values and are sent as decimal text, so 12.5 becomes
     * app_minutes=12.5.
     */
    @FormUrlEncoded
    @POST("api_update_times.php")
    fun updateUsageTimes(
        @Field("user_id") userId: Int,
        @Field("app_minutes") appMinutes: Float,
        @Field("esp32_minutes") esp32Minutes: Float
    ): Call<JsonObject>

    /**
     * Sends the motivo string as a form field alongside user_id.
     */
    @FormUrlEncoded
    @POST("delete_account.php")
    fun deleteAccount(
        @Field("user_id") userId: Int,
        @Field("motivo") motivo: String
    ): Call<JsonObject>
}
