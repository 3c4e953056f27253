/*
 * Declares the HTTP endpoints of a remote API for Retrofit. Each method maps one call to a
 * relative path under the configured base URL, binds its arguments as query parameters, form
 * fields, headers or raw bodies, and converts the reply to a model type or leaves it as a raw
 * body. Nearly every method returns an RxJava 1 Observable, which through Retrofit's adapter sends
 * its request only when subscribed and sends it again on each new subscription. fetchStaticFile
 * instead returns a Call that the caller executes or enqueues. Every path outside v1/static
 * contains a {uid} segment, and no method binds it through a parameter.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.EditorialBoards;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit generates the implementation from these annotations alone, so renaming a query key,
 * field name or path string changes what the server receives, not just the Java API.
 */
public interface FlapNetwork {

    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    rx.Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    /**
     * Retrofit omits any String argument passed as null, while ts and undo are primitives and are
     * always sent, undo as the text true or false.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    rx.Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * A null pageKey drops that parameter from the query. The experts variant below differs only
     * by its fixed filter=experts.
     */
    @GET("v1/community/members/{uid}")
    rx.Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}?filter=experts")
    rx.Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * The field key event_data.rootTopic is sent literally, dot included. Retrofit skips any field
     * whose value is null.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    rx.Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    rx.Observable<ContentGuideResponse> getContentGuide(@Query("section") String section);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    rx.Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * revision is a boxed Integer so that passing null omits it entirely instead of sending a
     * number.
     */
    @GET("v1/social/getState/{uid}?type=user")
    rx.Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * The declared deflate Content-Encoding is only a header: the body bytes go out exactly as
     * given, so the caller must pass form data that is already deflate-compressed.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    rx.Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    /**
     * The result is left as a generic map rather than a dedicated model.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    rx.Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String oid, @Field("target") String target);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    rx.Observable<ShortenURLResponse> shortenURL(@Field("url") String url);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    rx.Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    /**
     * The raw body is sent as given, and its Content-Type comes from the RequestBody's own media
     * type. width and height are always present in the query.
     */
    @POST("v1/social/imageURL/{uid}")
    rx.Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody body);

    /**
     * The image type is fixed in the query string, so only the body varies.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    rx.Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    rx.Observable<FlapObjectResult<String>> compose(@Field("message") String message, @Field("service") String service, @Field("url") String url, @Field("sectionid") String sectionId, @Field("target") List<String> targets, @Field("link") List<MentionLink> links);

    /**
     * A null parent is skipped, so that field is then absent from the form.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    rx.Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links, @Field("parent") String parent);

    @GET("v1/social/unregisterNotification/{uid}")
    rx.Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @GET("v1/social/registerNotification/{uid}")
    rx.Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String registrationId);

    /**
     * The parameters travel in the query, so Retrofit sends this POST with an empty body, and the
     * same holds for unlikeItem below.
     */
    @POST("v1/social/like/{uid}")
    rx.Observable<FlapObjectResult> likeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    @POST("v1/social/unlike/{uid}")
    rx.Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    @GET("v1/social/vote/{uid}")
    rx.Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String vote);

    /**
     * Each oid in the list becomes its own oid=... entry, and global is always sent as true or
     * false.
     */
    @GET("v1/social/commentary/{uid}")
    rx.Observable<CommentaryResult> commentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    @GET("v1/social/comments/{uid}")
    rx.Observable<CommentaryResult> getComments(@Query("oid") String oid);

    @GET("v1/social/activity/{uid}")
    rx.Observable<CommentaryResult> getActivity(@Query("oid") List<String> oids);

    /**
     * serviceUserId selects whose followers are listed, and pageKey continues a previous page when
     * non-null.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    rx.Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    @GET("v1/social/suggestedFollows/{uid}?service=flipboard")
    rx.Observable<UserListResult> getSuggestedFollows(@Query("pageKey") String pageKey);

    /**
     * Several users can be passed at once; each id becomes a repeated serviceUserid entry.
     * unfollow takes the same arguments.
     */
    @GET("v1/social/follow/{uid}")
    rx.Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    rx.Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    /**
     * flagItem, flagComment, flagMagazine and flagUser all hit this one endpoint and differ only
     * in which parameters they include.
     */
    @GET("v1/social/flagItem/{uid}")
    rx.Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    rx.Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId);

    /**
     * Only section and type are sent, with no oid or url.
     */
    @GET("v1/social/flagItem/{uid}")
    rx.Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String section, @Query("type") String type);

    /**
     * The report type is fixed in the URL, so the caller supplies only the flagged user and
     * section.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    rx.Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String flaggedUserId, @Query("section") String section);

    /**
     * Takes the same list-of-ids shape as follow; blocks lists the current blocks and unblock
     * reverses them.
     */
    @GET("v1/social/block/{uid}")
    rx.Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    rx.Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    rx.Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * Returns a Call rather than an Observable, so nothing is sent until the caller executes or
     * enqueues it. Null conditional headers are left out, and a 304 reply counts as unsuccessful
     * in Retrofit's Response, leaving body() null.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Fetches one fixed static file, varying only by locale.
     */
    @GET("v1/static/editorialBoards.json")
    rx.Observable<EditorialBoards> getEditorialBoards(@Query("locale") String locale);

    /**
     * getAllBoards below uses this same path without boardIds.
     */
    @GET("v1/flipboard/boards/{uid}")
    rx.Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/recommendBoards/{uid}")
    rx.Observable<RecommendedBoards> getRecommendedBoards();

    @GET("v1/flipboard/customizeBoard/{uid}")
    rx.Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/boards/{uid}")
    rx.Observable<BoardsResponse> getAllBoards();

    /**
     * The six updateBoard methods share one endpoint. Each sends a version number alongside
     * exactly the keys that operation needs.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    rx.Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    rx.Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    rx.Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    /**
     * Both lists repeat their keys, e.g. addSection=a&addSection=b&removeSection=c, and an empty
     * list adds no entries.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    rx.Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    rx.Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> addMagazines, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    rx.Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    /**
     * Only a single boardId is sent per call.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    rx.Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

    /**
     * Same path as createBagBoard, but this variant uses GET with query parameters, while that one
     * posts form fields and adds a description.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    rx.Observable<BoardsResponse> createBoard(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> addSections);

    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    rx.Observable<BoardsResponse> createBagBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSections);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    rx.Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    /**
     * version goes in the query while sections are form fields. addFavorite below posts to the
     * same path with a single section's id, title and image.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    rx.Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * generateUsername is always sent; null strings are omitted, so only the supplied profile
     * fields reach the server.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    rx.Observable<UserInfo> updateUserProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    /**
     * Shares updateAccountProfile with updateUserProfile but sends only the privacy flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    rx.Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    rx.Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * Has no parameters, so Retrofit sends an empty POST body. The result type is plain Object.
     */
    @POST("v1/flipboard/logout/{uid}")
    rx.Observable<Object> logout();

    /**
     * Entries in extraParams are appended as extra query pairs, and Retrofit throws if that map
     * holds a null key or value. The reply stays a raw ResponseBody for the caller to read.
     */
    @POST("v1/users/updateFeed/{uid}")
    rx.Observable<ResponseBody> refreshFeeds(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @QueryMap Map<String, Object> extraParams, @Body RequestBody body);

    @POST("v1/users/updateFeed/{uid}")
    rx.Observable<ResponseBody> loadMoreForFeed(@Query("sections") String sections, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @QueryMap Map<String, Object> extraParams);

    /**
     * Uses the same feed endpoint but fixes nostream=true and limit=10 in the URL, which lets the
     * reply be converted into a single FeedItemStream.
     */
    @GET("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    rx.Observable<FeedItemStream> getFlapTopicsForBixby(@Query("sections") String sections);

    /**
     * Has no nostream flag, so the reply is handed back raw.
     */
    @GET("v1/users/updateFeed/{uid}")
    rx.Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

    /**
     * The SL-Token header is added only when slToken is non-null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    rx.Observable<UserInfo> connect(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    /**
     * connectWithSsoToken and loginWithSsoToken send identical fields and differ only by path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    rx.Observable<UserInfo> connectWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * Unlike the SSO variants, this sends no api_server_url.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    rx.Observable<UserInfo> loginServiceWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    rx.Observable<UserInfo> loginWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    @GET("v1/flipboard/authorizeToken/{uid}")
    rx.Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    /**
     * Both the current and the new password travel as form fields.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    rx.Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * version and localTime are primitives and always appear in the query.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    rx.Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long localTime);

    @GET("v1/flipboard/checkEmail/{uid}")
    rx.Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/checkUsername/{uid}")
    rx.Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * Sends only the two ids; their order in the final list is settled on the server.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    rx.Observable<FlapObjectResult> moveMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    /**
     * version rides in the query while the two indexes are form fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    rx.Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    rx.Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> addSections);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    rx.Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    rx.Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") Iterable<String> sections);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    rx.Observable<AcceptInviteResponse> acceptInviteToContribute(@Query("target") String target, @Query("inviteToken") String inviteToken);

    /**
     * The four key entries are fixed in the URL, and the four value arguments are appended in
     * declaration order, so their order must stay visibility, title, description, invite flag.
     * Retrofit drops a null String value, which leaves fewer values than keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    rx.Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target, @Query("value") String magazineVisibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    /**
     * Lists the contributors of the magazine named by sectionid.
     */
    @GET("v1/curator/magazineContributors/{uid}")
    rx.Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

    /**
     * ownerid selects whose magazines come back; getContributorMagazines below selects by
     * contributor instead.
     */
    @GET("v1/curator/magazines/{uid}")
    rx.Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String ownerId);

    @GET("v1/curator/contributorMagazines/{uid}")
    rx.Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    /**
     * join and unjoin both answer with a CommunityListResult.
     */
    @GET("v1/community/join/{uid}")
    rx.Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    rx.Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String target);

    @GET("v1/community/member/{uid}")
    rx.Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String ownerId);

    /**
     * The password is sent as a query parameter of a GET.
     */
    @GET("v1/flipboard/deactivate/{uid}")
    rx.Observable<FlipboardBaseResponse> deactivate(@Query("password") String password);

    /**
     * With nostream=true the reply converts to a single SearchResultStream. sectionSearchSeeMore
     * uses the same flags and adds see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    rx.Observable<SearchResultStream> sectionSearch(@Query("q") String query);

    /**
     * Omits nostream, so the reply is returned as a raw body for the caller to read.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    rx.Observable<ResponseBody> sectionSearchByType(@Query("q") String query, @Query("see_more") String seeMore);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    rx.Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * Sends no categories filter and returns the raw body.
     */
    @GET("v1/social/sectionSearch/{uid}")
    rx.Observable<ResponseBody> sectionFullSearch(@Query("q") String query);
}
