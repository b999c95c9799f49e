/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Retrofit builds the
 * implementation, and each method returns an unexecuted Call whose response the Retrofit
 * instance's converter turns into the declared type. @Path values are URL-encoded into the braces,
 * @Query values become query parameters and @Body objects are serialized as the request body.
 * Relative paths resolve under the base URL's path, paths starting with a slash resolve from the
 * host root, and full URLs ignore the base URL.
 */
package com.alrafen.alrafen.retrofit;

import com.alrafen.alrafen.model.Cities;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.model.FriendRequest;
import com.alrafen.alrafen.model.GroupChat;
import com.alrafen.alrafen.model.LoginResponse;
import com.alrafen.alrafen.model.MessageResponse;
import com.alrafen.alrafen.model.NotificationResponse;
import com.alrafen.alrafen.model.NotificationSettings;
import com.alrafen.alrafen.model.PingResponse;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.Profiles;
import com.alrafen.alrafen.model.ProfilesReponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.SearchResponse;
import com.alrafen.alrafen.model.SearchTagsReponse;
import com.alrafen.alrafen.model.SettingsResponse;
import com.alrafen.alrafen.model.StatusResponse;
import com.alrafen.alrafen.model.UberTimeEstimateList;
import com.alrafen.alrafen.model.UserIDResponse;
import com.alrafen.alrafen.model.UserPhone;
import com.alrafen.alrafen.model.UserResponse;
import com.alrafen.alrafen.model.chat.ChatResponse;
import com.alrafen.alrafen.model.chat.CreateGroupChatResponse;
import com.alrafen.alrafen.model.chat.GroupChatCheck;
import com.alrafen.alrafen.model.chat.GroupChatCheckResponse;
import com.alrafen.alrafen.model.friend.FriendsResponse;
import com.alrafen.alrafen.model.post.AppreciatedReponse;
import com.alrafen.alrafen.model.post.EmailAvailability;
import com.alrafen.alrafen.model.post.FindFriends;
import com.alrafen.alrafen.model.post.FindFriendsResponse;
import com.alrafen.alrafen.model.post.ForgotPassword;
import com.alrafen.alrafen.model.post.Joined;
import com.alrafen.alrafen.model.post.PasswordReset;
import com.alrafen.alrafen.model.post.SendChatMessage;
import com.alrafen.alrafen.model.post.SendFriendRequest;
import com.alrafen.alrafen.model.post.SendNewPost;
import com.alrafen.alrafen.model.post.UpdateProfilePhoto;
import com.alrafen.alrafen.model.post.UserLogin;
import com.alrafen.alrafen.model.post.UserRegister;
import com.alrafen.alrafen.model.post.UserVerify;
import com.alrafen.alrafen.model.timeline.InterestedResponse;
import com.alrafen.alrafen.model.timeline.TimelineResponse;

import java.util.ArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Api {

  // GET METHODS
  @GET("places")
  Call<DestinationsResponse> getNearestDestination(@Query("lat") String lat, @Query("lon") String lng);

  @GET("places")
  Call<DestinationsResponse> searchDestinations(@Query("q") String query, @Query("lat") String lat, @Query("lon") String lng);

  /**
   * The input is encoded into one path segment, so "New York" is sent as cities/New%20York.
   */
  @GET("cities/{input}")
  Call<Cities> getCities(@Path("input") String input);

  /**
   * The fixed ?geo adds a query parameter with no value, so the input "Paris" gives
   * cities/Paris?geo.
   */
  @GET("cities/{input}?geo")
  Call<Cities> getLocalCity(@Path("input") String input);

  @GET("user/{userId}")
  Call<UserResponse> getUser(@Path("userId") String userId);

  /**
   * This is a full URL, so the call goes to its own host whatever base URL the Retrofit instance
   * was built with.
   */
  @GET("https://search.app-backend.example/destination/{destinationID}")
  Call<DestinationsResponse> searchDestination(@Path("destinationID") String destinationID);

  @GET("/v1/bourbon/scene")
  Call<TimelineResponse> getScene(@Query("now") String now);

  @GET("profile/{profileId}/home")
  Call<TimelineResponse> getHome(@Path("profileId") String profileId);

  /**
   * Returns the same TimelineResponse type as getHome, but from the profile's scene path instead
   * of its home path.
   */
  @GET("profile/{profileId}/scene")
  Call<TimelineResponse> getTimeline(@Path("profileId") String profileId);

  @GET("profile/{profileId}")
  Call<ProfileResponse> getProfile(@Path("profileId") String profileId);

  /**
   * Here the code travels as a path segment of a GET, while getVerify sends a UserVerify body by
   * POST to user/{userId}/verify.
   */
  @GET("user/{userId}/verify/{verificationCode}")
  Call<LoginResponse> verifyCode(@Path("userId") String userId, @Path("verificationCode") String verificationCode);

  /**
   * getInterested, putInterested and notInterested share this URL and differ only by HTTP verb.
   */
  @GET("profile/{profileId}/status/{statusId}/interested")
  Call<InterestedResponse> getInterested(@Path("profileId") String profileId,
                                         @Path("statusId") String statusId);

  /**
   * The annotation name picks the placeholder, so the channelId argument fills the {friendId}
   * segment.
   */
  @GET("profile/{profileId}/chat/{friendId}")
  Call<MessageResponse> getChatMessages(@Path("profileId") String profileId,
                                     @Path("friendId") String channelId);

  @GET("profile/{profileId}/channels")
  Call<ChatResponse> getChats(@Path("profileId") String profileId);

  /**
   * findFriends posts to this same URL, so the verb alone separates listing friends from searching
   * for them.
   */
  @GET("profile/{profileId}/friends")
  Call<FriendsResponse> getFriends(@Path("profileId") String profileId);

  /**
   * Both enum lookups use root-relative paths and take no arguments; they differ only in the last
   * segment.
   */
  @GET("/v1/enums/plans/states/members")
  Call<StatusResponse> getMemberStatuses();

  @GET("/v1/enums/plans/states/creators")
  Call<StatusResponse> getCreatorsStatuses();

  @GET("profile/{profileId}/notification")
  Call<NotificationResponse> getNotifications(@Path("profileId") String profileId);

  @GET("profile/{profileId}/settings/notifications")
  Call<SettingsResponse> getSettings(@Path("profileId") String profileId);

  /**
   * This is a full URL on an external host. The two doubles are sent in their string form, so 51.5
   * becomes start_latitude=51.5, and server_token also goes in the query string.
   */
  @GET("https://api.uber.com/v1/estimates/time")
  Call<UberTimeEstimateList> getTimeEstimates(
      @Query("server_token") String server_token,
      @Query("start_latitude") double latitude,
      @Query("start_longitude") double longitude);

  /**
   * The 0, 50 and approved segments are fixed text, so only profileId varies; the response is a
   * bare list rather than a wrapper object.
   */
  @GET("profile/{profileId}/friends/0/50/approved")
  Call<ArrayList<FriendRequest>> getActiveFriends(
      @Path("profileId") String profileId);

  /**
   * getJoined, putJoined and removeJoined share this root-relative URL and differ by verb and
   * body.
   */
  @GET("/v1/plan/{planID}/joined")
  Call<RestResponse> getJoined(
      @Path("planID") String id);

  @GET("/v1/plan/{planID}/appreciated")
  Call<AppreciatedReponse> getAppreciated(
      @Path("planID") String id);

  /**
   * Uses POST for a lookup, so the Profiles object goes in the request body rather than in the
   * URL.
   */
  @POST("/v1/profiles")
  Call<ProfilesReponse> getProfiles(
      @Body Profiles profiles);

  @POST("login")
  Call<LoginResponse> login(
      @Body UserLogin userLogin);

  @PUT("/v1/plan/{planID}/joined")
  Call<RestResponse> putJoined(
      @Path("planID") String id,
      @Body Joined body);

  /**
   * Returns UserIDResponse; editUser sends the same UserRegister type by PUT to user/{userId}.
   */
  @POST("user")
  Call<UserIDResponse> registerUser(@Body UserRegister userRegister);

  @POST("checkname")
  Call<RestResponse> checkEmailAvailable( @Body EmailAvailability emailAvailability);

  @POST("user/{userId}/verify")
  Call<RestResponse> getVerify( @Path("userId") String userId, @Body UserVerify userVerify);

  /**
   * Call<Void> discards any response body, so the caller learns the outcome only from the HTTP
   * status.
   */
  @POST("chat")
  Call<Void> sendChatMessage(@Body SendChatMessage sendChatMessage);

  @POST("groupchat")
  Call<CreateGroupChatResponse> createGroupChat(@Body GroupChat groupChat);

  @POST("user/reset")
  Call<UserIDResponse> sendForgotPassword(@Body ForgotPassword forgotPassword);

  @POST("groupchat/check")
  Call<GroupChatCheckResponse> checkGroupChat(@Body GroupChatCheck groupChatCheck);

  @POST("profile/{profileId}/friends")
  Call<FindFriendsResponse> findFriends(
      @Path("profileId") String profileId,
      @Body FindFriends findFriends);

  /**
   * Uses the singular friend path, unlike findFriends' friends; acceptFriendRequest and
   * removeFriendRequest act on single request ids beneath it.
   */
  @POST("profile/{profileId}/friend")
  Call<RestResponse> sendMultiFriendRequests(
      @Path("profileId") String profileId,
      @Body SendFriendRequest sendFriendRequest);

  /**
   * Uses a relative plan path, while the joined and appreciated calls use the root-relative
   * /v1/plan; editPost and deletPost use the same relative form as this one.
   */
  @POST("plan")
  Call<RestResponse> sendNewPost(@Body SendNewPost post);

  /**
   * Raw RequestBody and ResponseBody skip the converter: the caller builds the body with its own
   * content type, and the returned ResponseBody must be closed after it is read.
   */
  @POST("user/{userId}/registerdevice")
  Call<ResponseBody> registerGCM(@Path("userId") String userId, @Body RequestBody body);

  /**
   * The registration id goes in the path, and a raw body is sent as well, both under
   * user/{userId}.
   */
  @POST("user/{userId}/unregisterdevice/{registrationId}")
  Call<ResponseBody> unregisterGCM(@Path("userId") String userId, @Path("registrationId") String registrationId, @Body RequestBody body);

  // PUT METHODS
  @PUT("profile/{profileId}/settings/notifications")
  Call<RestResponse> editSettings(
      @Path("profileId") String profileId, @Body NotificationSettings settings);

  @PUT("profile/{profileId}/status/{statusId}/interested")
  Call<RestResponse> putInterested(@Path("profileId") String profileId,
                                   @Path("statusId") String statusId);

  @PUT("profile/{profileId}/friend/{friendRequestId}")
  Call<RestResponse> acceptFriendRequest(@Path("profileId") String profileId,
                                         @Path("friendRequestId") String friendRequestId);

  @PUT("/v1/plan/{planID}/appreciated")
  Call<RestResponse> putAppreciated(
      @Path("planID") String id);

  /**
   * editPhone, editUser and registerToken all PUT to user/{id}; only the type of body sent
   * differs.
   */
  @PUT("user/{userId}")
  Call<UserIDResponse> editPhone(@Path("userId") String userId, @Body UserPhone userPhone);

  @PUT("plan/{planID}")
  Call<RestResponse> editPost(@Path("planID") String planID, @Body SendNewPost planPost);

  @PUT("profile/{profileId}/image/gradientbackground")
  Call<RestResponse> updateBackground(
      @Path("profileId") String profileId,
      @Body UpdateProfilePhoto updateProfilePhoto);

  @PUT("profile/{profileId}/image")
  Call<RestResponse> updatePhotoAndBackground(
      @Path("profileId") String profileId,
      @Body UpdateProfilePhoto updateProfilePhoto);

  @PUT("user/{userId}")
  Call<UserIDResponse> editUser(@Path("userId") String userId, @Body UserRegister user);

  /**
   * verifyForgotPasswordCode sends a GET to this same URL without a body, and this PUT adds the
   * PasswordReset body.
   */
  @PUT("user/reset/{userId}/{code}")
  Call<RestResponse> resetPassword(@Path("userId") String userId,
                                   @Path("code") String code,
                                   @Body PasswordReset passwordReset);

  @PUT("user/{uuid}")
  Call<ResponseBody> registerToken(@Path("uuid") String uuid, @Body RequestBody requestBody);

  /**
   * Takes a raw body and returns a raw response, as the device and token calls do.
   */
  @PUT("event/{profileId}")
  Call<ResponseBody> subscribeEvent(@Path("profileId") String profileId, @Body RequestBody requestBody);

  @DELETE("profile/{profileId}/status/{statusId}/interested")
  Call<RestResponse> notInterested(@Path("profileId") String profileId,
                                   @Path("statusId") String statusId);

  @DELETE("profile/{profileId}/notification/{notificationId}")
  Call<RestResponse> removeNotification(@Path("profileId") String profileId,
                                        @Path("notificationId") String notificationId);

  /**
   * Uses the same URL as acceptFriendRequest, with PUT there and DELETE here.
   */
  @DELETE("profile/{profileId}/friend/{friendRequestId}")
  Call<RestResponse> removeFriendRequest(@Path("profileId") String profileId,
                                         @Path("friendRequestId") String friendRequestId);

  @DELETE("/v1/plan/{planID}/joined")
  Call<RestResponse> removeJoined(
      @Path("planID") String id);

  @DELETE("/v1/plan/{planID}/appreciated")
  Call<RestResponse> removeAppreciated(
      @Path("planID") String id);

  /**
   * Uses the same relative URL as editPost; this DELETE carries no body.
   */
  @DELETE("plan/{planID}")
  Call<RestResponse> deletPost(
      @Path("planID") String id);

  /**
   * Takes no arguments; the relative ping path resolves under the base URL.
   */
  @GET("ping")
  Call<PingResponse> ping();

  // DELETE with a request body needs the generic @HTTP annotation
  @HTTP(method="DELETE", path="user/{uuid}", hasBody=true)
  Call<ResponseBody> removeToken(@Path("uuid") String uuid, @Body RequestBody requestBody);

  @GET("user/reset/{userId}/{code}")
  Call<RestResponse> verifyForgotPasswordCode(@Path("userId") String userId, @Path("code") String code);

  /**
   * Both search calls use root-relative paths and send the text as q; a null query drops the
   * parameter.
   */
  @GET("/v1/search/users")
  Call<SearchResponse> searchUsers(@Query("q") String query);

  @GET("/v1/tags")
  Call<SearchTagsReponse> searchTags(@Query("q") String query);

}
