/*
 * Files issue reports with the issue tracker's REST API and exposes each step as an RxJava
 * observable. getJira lazily builds one shared Retrofit proxy. Its OkHttp client adds JSON,
 * user-id and backend-host headers to every call and logs each request and response. reportIssue
 * runs three calls in order on that proxy: it finds the reporter by the email held in the issue's
 * fields, creates the issue under that reporter's name, then uploads diagnostic files as multipart
 * parts to the new issue key. Issue and its nested Fields form the JSON body of the create call;
 * create() prefills device details, and chained setters fill in the rest.
 */
package flipboard.service;

import android.net.Uri;

import flipboard.experiments.ExperimentManager;
import flipboard.io.FavoritesManager;
import flipboard.io.RequestLogStore;
import flipboard.json.BaseModel;
import flipboard.json.JsonSerializer;
import flipboard.model.UserState;
import flipboard.toolbox.MapUtil;
import flipboard.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** Client for the Jira REST API used to file issue reports. */
public class JiraClient {
    /**
     * Cached proxy; null until the first getJira call, which builds it, and every later call
     * returns the same instance.
     */
    private static Jira jira;
    /**
     * The OkHttp client is derived with newBuilder from the shared network manager's client, so
     * its existing settings carry over. The interceptor added here applies only to issue tracker
     * calls.
     */
    public static Jira getJira() {
        if (jira == null) {
            Retrofit.Builder jiraAdapter = new Retrofit.Builder();

            OkHttpClient.Builder okClient = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newBuilder();
            // Registered as a network interceptor, so it runs on each request actually sent,
            // including redirects, and the logged request already shows the added headers.
            okClient.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    Request.Builder builder = request.newBuilder();
                    builder.addHeader("Accept", "application/json");

                    // The current user id and the backend host travel with every call; the host
                    // comes from the server_baseurl preference, with a fixed default when that
                    // preference is unset.
                    builder.addHeader("FlUserID", FlipboardManager.getInstanceOrCreate().getCurrentUser().userId);
                    builder.addHeader("FlBackendHost", FlipboardManager.getInstanceOrCreate().getSharedPrefs().getString("server_baseurl", "https://backend.example"));

                    Request newRequest = builder.build();
                    Logger.main.info("Making request to Jira: " + newRequest.toString());
                    // Logging on both sides of proceed records the request as sent and the
                    // response line. The response body is not read here, so it stays available to
                    // the Gson converter.
                    Response response = chain.proceed(newRequest);
                    Logger.main.info("Jira response: " + response.toString());

                    return response;
                }
            });
            jiraAdapter.client(okClient.build());
            // With the RxJava adapter, the Jira interface methods return Observables; these are
            // cold, so nothing is sent until something subscribes.
            jiraAdapter.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            // The base URL is the issue_tracker_baseurl preference plus /rest/api/2/, and relative
            // paths such as issue and user/search resolve against it. It is read only once, so a
            // later change to the preference does not reach the cached proxy.
            jiraAdapter.baseUrl(FlipboardManager.getInstanceOrCreate().getSharedPrefs().getString("issue_tracker_baseurl", "https://issues.example") + "/rest/api/2/");
            // Bodies are converted with the app's shared Gson instance, so the Issue JSON follows
            // whatever settings that instance carries.
            jiraAdapter.addConverterFactory(GsonConverterFactory.create(JsonSerializer.getGson()));

            jira = jiraAdapter.build().create(Jira.class);
        }
        return jira;
    }

    /**
     * Request body for createIssue. Only fields is meant for the issue itself; itemData and
     * groupData are raw JSON strings that reportIssue later uploads as the item.json and
     * sectionViewGroups.json parts.
     */
    public static class Issue extends BaseModel {
        /**
         * Marked transient so that, under Gson's default exclusion of transient fields, these
         * strings stay out of the create-issue body.
         */
        public transient String itemData, groupData;

        public Fields fields;

        public transient int descriptionEnd = 0;

        /**
         * Always pairs the new issue with a Fields from Fields.create, so fields is non-null for
         * any issue built here.
         */
        public static Issue create() {
            Issue issue = new Issue();
            issue.fields = Fields.create();
            return issue;
        }

        /**
         * Serialized as the issue's fields object. Most custom values sit in customfield_ keys,
         * and the named setters and getters below are the only mapping from readable names to
         * those keys.
         */
        public static class Fields extends BaseModel {
            public String summary, description;
            public Reporter reporter;
            public Project project;
            public FieldId issuetype;
            public  String customfield_10530, customfield_10532, customfield_10533, customfield_10630,
                    customfield_10531, customfield_10534, customfield_10535, customfield_10536, customfield_10538, customfield_10539;

            public String customfield_11030;

            public FieldId customfield_10537;
            public List<Map<String, String>> components;

            /**
             * Prefills device type, OS version, app version and device details from the shared
             * manager. Device type is a comma-joined string: on a tablet it is "Android,tablet,"
             * followed by the device description, and otherwise "Android,phone," followed by it.
             */
            public static Fields create() {
                Fields fields = new Fields();
                fields.setDeviceType("Android," + (FlipboardManager.getInstanceOrCreate().isTablet2() ? "tablet," : "phone,") + FlipboardManager.getInstanceOrCreate().getDeviceDescription());
                fields.setOsVersion(FlipboardManager.getInstanceOrCreate().getOsVersion());
                fields.setAppVersion(FlipboardManager.getInstanceOrCreate().getAppVersionName());
                fields.setDeviceDetails(FlipboardManager.getInstanceOrCreate().getSystemInfo()
                        + "," + FlipboardManager.getInstanceOrCreate().getScreenSizeDescription());
                return fields;
            }

            public FieldId getReproducibility() {
                return customfield_10537;
            }

            public Fields setSummary(String summary) {
                this.summary = summary;
                return this;
            }

            public Fields setDescription(String description) {
                this.description = description;
                return this;
            }

            /**
             * Also sets components. For project key AND it sends a single component map with a
             * name chosen by isBoxer. For any other key, components is reset to null so a
             * component set for an earlier project is dropped. A null project or key throws
             * NullPointerException.
             */
            public Fields setProject(Project project) {
                this.project = project;

                if (project.key.equals("AND")) {
                    final Map<String, String> viewComponent = new android.support.v4.util.ArrayMap<>();
                    viewComponent.put("name", FlipboardManager.getInstanceOrCreate().isBoxer() ? "Briefing client" : "Flipboard client");
                    this.components = MapUtil.asList(viewComponent);
                } else {
                    components = null;
                }

                return this;
            }

            public Fields setIssuetype(FieldId issueId) {
                this.issuetype = issueId;
                return this;
            }

            public Fields setReporter(Reporter reporter) {
                this.reporter = reporter;
                return this;
            }

            /**
             * Reproducibility is stored as a FieldId object, serialized as an object with an id,
             * unlike the plain string custom fields.
             */
            public Fields setReproducibility(FieldId reproducibility) {
                this.customfield_10537 = reproducibility;
                return this;
            }

            public Fields setDeviceType(String deviceType) {
                this.customfield_10531 = deviceType;
                return this;
            }

            public Fields setOsVersion(String osVersion) {
                this.customfield_10533 = osVersion;
                return this;
            }

            public Fields setAppVersion(String appVersion) {
                this.customfield_10530 = appVersion;
                return this;
            }

            public Fields setDeviceDetails(String deviceDetails) {
                this.customfield_10630 = deviceDetails;
                return this;
            }

            public Fields setLocale(String locale) {
                this.customfield_10532 = locale;
                return this;
            }

            public Fields setPartnerId(String partnerId) {
                this.customfield_10534 = partnerId;
                return this;
            }

            public Fields setFeedId(String feedId) {
                this.customfield_10538 = feedId;
                return this;
            }

            public Fields setAmlUrl(String amlUrl) {
                this.customfield_10539 = amlUrl;
                return this;
            }

            /**
             * The address stored here, read back through getReporterEmail, is the username query
             * that reportIssue sends to user search.
             */
            public Fields setReporterEmail(String email) {
                this.customfield_10535 = email;
                return this;
            }

            public Fields setSourceURL(String sourceURL) {
                this.customfield_11030 = sourceURL;
                return this;
            }

            public String getLocale() {
                return customfield_10532;
            }

            public String getPartnerId() {
                return customfield_10534;
            }

            public String getFeedId() {
                return customfield_10538;
            }

            public String getReporterEmail() {
                return customfield_10535;
            }

            public String getSourceURL() { return customfield_11030; }

            public static class Reporter extends BaseModel {

                public String name;
                /**
                 * Returns null for a null name instead of a Reporter with a null name, so a null
                 * user name leaves fields.reporter null.
                 */
                public static flipboard.service.JiraClient.Issue.Fields.Reporter of(String name) {
                    if (name == null) {
                        return null;
                    }
                    Reporter reporter = new Reporter();
                    reporter.name = name;
                    return reporter;
                }
            }

            public static class Project extends BaseModel {
                public String key;

                public static Project of(String key) {
                    Project project = new Project();
                    project.key = key;
                    return project;
                }
            }

            public static class FieldId extends BaseModel {

                public String id;
                /**
                 * Accepts any object and keeps its toString, so FieldId.of(3) gives id "3". A null
                 * argument gives null back rather than a FieldId.
                 */
                public static FieldId of(Object id) {
                    if (id == null) {
                        return null;
                    }
                    FieldId fieldId = new FieldId();
                    fieldId.id = id.toString();
                    return fieldId;
                }
            }
        }
    }

    /**
     * Reply to createIssue. key names the issue for the attachment upload, and a non-empty
     * errorMessages list makes reportIssue fail at its error-check step.
     */
    public static class IssueResponse extends BaseModel {
        public String id, key;
        public String self;
        public List<String> errorMessages;
    }

    /**
     * One entry per uploaded file; reportIssue does not inspect these and treats any emitted list
     * as success.
     */
    public static class AttachmentsResponse extends BaseModel {
        public String thumbnail, content, size, created,  filename, mimeType, self;
    }

    /**
     * Retrofit turns each method into a request on a path relative to the base URL set in getJira.
     */
    public interface Jira {
        @GET("user/search")
        @Headers({
                "Content-Type: application/json"
        })
        Observable<List<User>> findUser(@Query("username") String username);

        @Headers({
                "Content-Type: application/json;charset=UTF-8"
        })
        @POST("issue")
        Observable<IssueResponse> createIssue(@Body Issue model);

        @Headers({
                "X-Atlassian-Token: nocheck"
        })
        @Multipart
        @POST("issue/{key}/attachments")
        Observable<List<AttachmentsResponse>> attachments(@Path("key") String issueKey,
                                                  @Part(value = "file\"; filename=\"history.json") RequestBody historyJson,
                                                  @Part(value = "file\"; filename=\"selectedSection.json") RequestBody selectedSectionJson,
                                                  @Part(value = "file\"; filename=\"sectionViewGroups.json") RequestBody viewJson,
                                                  @Part(value = "file\"; filename=\"item.json") RequestBody jsonData,
                                                  @Part(value = "file\"; filename=\"userState.json") RequestBody userState,
                                                  @Part(value = "file\"; filename=\"appSharedPrefs.json") RequestBody appSettings,
                                                  @Part(value = "file\"; filename=\"userSharedPrefs.json") RequestBody userSettings,
                                                  @Part(value = "file\"; filename=\"favorites.json") RequestBody favoritesJson,
                                                  @Part(value = "file\"; filename=\"apiRequests.json") RequestBody requestsJson,
                                                  @Part(value = "file\"; filename=\"screenshot.jpg") RequestBody screenshot,
                                                  @Part(value = "file\"; filename=\"experiments.txt") RequestBody experiments,
                                                  @Part(value = "file\"; filename=\"networkInfo.json") RequestBody networkInfo,
                                                  @Part(value = "file\"; filename=\"config.json") RequestBody config);
    }

    /**
     * Looks up the reporter by email address, creates the issue with that reporter and uploads the
     * diagnostic attachments.
     */
    public static Observable<ReportResult> reportIssue(final Issue issue, final Uri screenshot, final Section section) {

        // Read once up front and used as the user-search query.
        final String emailAddress = issue.fields.getReporterEmail();

        // Steps run strictly in order: user search, reporter name, issue creation, error check,
        // attachment upload. subscribeOn(io) puts the search on the IO scheduler, and the later
        // calls created in flatMap are subscribed on the thread that emits into them.
        return getJira()
                .findUser(emailAddress)
                .subscribeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return extractUserName((List<User>) o);
                    }

                    // Takes the first search hit, so with two matching users the first one's name
                    // becomes the reporter. An empty result throws; RxJava turns that into
                    // onError, which ends the chain before any issue is created.
                    public String extractUserName(List<User> users) {


                        if (users.isEmpty()) {
                            throw new RuntimeException("No user results");
                        } else {

                            User user = users.get(0);
                            final String originalAddress = user.emailAddress;

                            Logger.main.debug("found user %s", originalAddress);

                            // Move the found address to the front of the previously used addresses
                            List<String> emails = FlipboardManager.getInstanceOrCreate().getCurrentUser().getBugReportEmails();
                            // When the current user has no cached list, falls back to the set
                            // saved in shared preferences. Copying it into an ArrayList makes it
                            // mutable for the reorder below.
                            if (emails == null) {
                                Set<String> prevEmails = FlipboardManager.getInstanceOrCreate().getSharedPrefs().getStringSet(
                                        "report_issue_previously_used_email_addresses", new TreeSet<String>());
                                emails = new ArrayList<String>(prevEmails);
                            }

                            // An empty address is not moved. Otherwise remove followed by add(0)
                            // keeps a single copy: with [b, a] and a found, the list becomes [a,
                            // b].
                            if (originalAddress.length() != 0) {
                                emails.remove(originalAddress);
                                emails.add(0, originalAddress);
                            }
                            // Preferences store a TreeSet, so the saved copy comes back sorted.
                            // Only the list kept on the current user holds the most-recent-first
                            // order.
                            FlipboardManager.getInstanceOrCreate().getSharedPrefs().edit().putStringSet("report_issue_previously_used_email_addresses", new TreeSet<String>(emails)).apply();
                            FlipboardManager.getInstanceOrCreate().getCurrentUser().setBugReportEmails(emails);

                            return user.name;
                        }
                    }
                }).flatMap(new Func1() {
                    @Override
                    public Object call(Object userName) {
                        return createIssueWithReporter((String) userName);
                    }

                    // Writes the reporter onto the caller's own Issue object before posting it, so
                    // the caller sees the reporter afterwards.
                    public Observable<IssueResponse> createIssueWithReporter(String userName) {
                        issue.fields.reporter = Issue.Fields.Reporter.of(userName);

                        return getJira().createIssue(issue);
                    }
                }).doOnNext(new Action1() {
                    @Override
                    public void call(Object o) {
                        checkResponse((IssueResponse) o);
                    }

                    /*** Check the response from Jira for errors
                     * @param issueResponse the JSON response from Jira as a POJO*/
                    public void checkResponse(IssueResponse issueResponse) {
                        // A reply carrying a non-empty errorMessages list is turned into an
                        // exception, so the chain errors out before the attachment step runs.
                        if (issueResponse.errorMessages != null && !issueResponse.errorMessages.isEmpty()) {
                            throw new RuntimeException("Invalid response - " + issueResponse.errorMessages);
                        }
                    }
                }).flatMap(new Func1() {

                    @Override
                    public Object call(Object o) {
                        return attachFiles((IssueResponse) o);
                    }

                    // Builds each part on its own; parts whose source data is missing stay null
                    // and are left out of the upload. Upload errors are caught by onErrorReturn
                    // below, so once the issue exists the chain ends with a ReportResult whether
                    // or not the files arrived.
                    public Observable<flipboard.service.JiraClient.ReportResult> attachFiles(final IssueResponse issueResponse) {
                        RequestBody sectionViewGroupJson = null, selectedSectionJson = null, jsonData = null;
                        UserState userState = null;
                        RequestBody userStateJson = null;

                        String feedId = issue.fields.getFeedId();
                        // The section snapshot is built only when a feed id was set on the fields
                        // and a section was passed in.
                        if (feedId != null && section != null) {
                            android.support.v4.util.ArrayMap<String, Object> selectedSection = new android.support.v4.util.ArrayMap<>();
                            selectedSection.put("inUserToc", section.isInUserToc());
                            selectedSection.put("loading", section.isLoading());
                            selectedSection.put("EOF", section.isEof());
                            selectedSection.put("actionRefresh", section.isActionRefresh());
                            selectedSection.put("toc_data", section.getTocData());
                            selectedSection.put("meta", section.getMeta());
                            selectedSection.put("sidebar", section.getSidebar());
                            selectedSection.put("items", section.getItemIds());

                            selectedSectionJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(selectedSection));
                        }
                        if (issue.itemData != null) {
                            jsonData = RequestBody.create(MediaType.parse("text/json"), issue.itemData);
                        }

                        if (issue.groupData != null) {
                            sectionViewGroupJson = RequestBody.create(MediaType.parse("text/json"), issue.groupData);
                        }

                        // A null user state means no userState part is sent.
                        userState = FlipboardManager.getInstanceOrCreate().getCurrentUser().createUserState();
                        if (userState != null) {
                            userStateJson =  RequestBody.create(MediaType.parse("text/json"), userState.toString());
                        }

                        final RequestBody globalAppPrefsJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(AppPreferences.getGlobalUserSharedPrefs2().getAll()));

                        final RequestBody appPrefsJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(FlipboardManager.getInstanceOrCreate().getSharedPrefs().getAll()));

                        final RequestBody favoritesJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(FavoritesManager.getCacheContents()));

                        RequestBody requestLogJson = null;
                        // Copies the stored log, then sends at most the last 200 entries in list
                        // order: with 350 entries, subList(150, 350) is sent. An empty log sends
                        // no part.
                        final List<?> entries = new ArrayList<>(RequestLogStore.INSTANCE.loadEntries());
                        if (!entries.isEmpty()) {
                            if (entries.size() > 200) {
                                List<?> subList = entries.subList(entries.size() - 200, entries.size());
                                requestLogJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(subList));
                            } else {
                                requestLogJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(entries));
                            }
                        }

                        RequestBody screenShot = null;
                        // Only the URI's path is used, read as a local file path.
                        if (screenshot != null) {
                            screenShot = RequestBody.create(MediaType.parse("image/*"), new File(screenshot.getPath()));
                        }

                        final RequestBody crashInfo = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(FlipboardManager.getInstanceOrCreate().getCrashInfo()));
                        final RequestBody experiments = RequestBody.create(MediaType.parse("text/plain"), ExperimentManager.getAllExperiments());

                        // Snapshot of the network manager's flags at report time, sent as
                        // networkInfo.json.
                        android.support.v4.util.ArrayMap<String, Object> networkInfo = new android.support.v4.util.ArrayMap<>();
                        networkInfo.put("connected", FlipboardManager.getInstanceOrCreate().getNetworkManager2().isConnected());
                        networkInfo.put("wifi", FlipboardManager.getInstanceOrCreate().getNetworkManager2().isWifi());
                        networkInfo.put("paused", FlipboardManager.getInstanceOrCreate().getNetworkManager2().isPaused());
                        networkInfo.put("network type", FlipboardManager.getInstanceOrCreate().getNetworkManager2().getNetworkType());
                        networkInfo.put("is_metered", FlipboardManager.getInstanceOrCreate().getNetworkManager2().isMetered());
                        networkInfo.put("reduce_data_use_setting", FlipboardManager.getInstanceOrCreate().getNetworkManager2().getReduceDataUseSetting());
                        networkInfo.put("available", FlipboardManager.getInstanceOrCreate().getNetworkManager2().isAvailable());
                        final RequestBody networkInfoJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(networkInfo));

                        final RequestBody configJson = RequestBody.create(MediaType.parse("text/json"), JsonSerializer.toJson(ConfigHelper.getConfig()));
                        // Retrofit binds parts by position, so each argument here goes out under
                        // the filename at the same position in the attachments signature;
                        // reordering either list changes which data lands in which file.
                        return getJira()
                                .attachments(
                                        issueResponse.key, crashInfo,
                                        selectedSectionJson, sectionViewGroupJson, jsonData,
                                        userStateJson,
                                        appPrefsJson,
                                        globalAppPrefsJson,
                                        favoritesJson,
                                        requestLogJson,
                                        screenShot,
                                        experiments,
                                        networkInfoJson,
                                        configJson)
                                .map(new Func1<List<AttachmentsResponse>, ReportResult>() {
                                    @Override
                                    public ReportResult call(List<AttachmentsResponse> attachmentsResponse) {
                                        return toSuccessResult(attachmentsResponse);
                                    }

                                    public ReportResult toSuccessResult(List<AttachmentsResponse> attachmentsResponse) {
                                        // The reporter name and issue key come from the earlier
                                        // steps; the attachment list itself is not examined.
                                        return new ReportResult(issue.fields.reporter.name, issueResponse.key, true, null);
                                    }
                                }).onErrorReturn(new Func1() {
                                    @Override
                                    public Object call(Object throwable) {
                                        return toFailureResult((Throwable) throwable);
                                    }

                                    // The failure result still carries the created issue key, so a
                                    // caller can tell the issue was filed even though its
                                    // attachments failed.
                                    public ReportResult toFailureResult(Throwable throwable) {
                                        return new ReportResult(issue.fields.reporter.name, issueResponse.key, false, throwable.getMessage());
                                    }
                                });
                    }
                });
    }

    /**
     * Immutable outcome of reportIssue. errorMessage is null on success and holds the throwable's
     * message on failure.
     */
    public static class ReportResult {
        public final boolean success;
        public final String name;
        public final String key;
        public final String errorMessage;

        public ReportResult(String name, String key, boolean success, String errorMessage) {
            this.success = success;
            this.name = name;
            this.key = key;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * One user-search hit; reportIssue reads its emailAddress and name.
     */
    public static class User extends BaseModel {
        public String emailAddress, name, key;
    }
}
