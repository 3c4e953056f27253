/*
 * Starts video playback for feed items, plain URLs and ads. Links to YouTube go to the YouTube
 * app, to YouTubePlayerActivity or to a generic VIEW intent, depending on playerMode. Other videos
 * open in VideoActivity when an H.264 or .mp4 address can be found, and otherwise go to a generic
 * VIEW intent. The ad launchers send the video URL, impression metrics, orientation and section id
 * as intent extras to VideoActivity, and launchVideoForResult passes the result Intent back
 * through a callback.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section

object VideoLauncher {
    /**
     * Starts activity for playing a video on YouTube, Vimeo, or as MP4 URL.
     */
    @JvmStatic
    fun launchVideo(activity: FlipboardActivity, sectionId: String?, itemId: String?, videoUrl: String, navFrom: String) {
        // No FeedItem is passed here, so YouTube is recognised only from the URL host and no
        // h264URL is available.
        startVideo(activity, sectionId, itemId, null, videoUrl, null, navFrom, false)
    }

    @JvmStatic
    fun launchVideoItem(activity: FlipboardActivity, sectionId: String?, itemId: String?, videoItem: FeedItem, pageKey: String?, navFrom: String, avoidSearchForInLineVideo: Boolean) {
        // videoSiteURL is preferred over sourceURL, and nothing is launched when both are null.
        val videoUrl = videoItem.videoSiteURL ?: videoItem.sourceURL
        videoUrl?.let {
            startVideo(activity, sectionId, itemId, videoItem, it, pageKey, navFrom, avoidSearchForInLineVideo)
        }
    }

    private fun startVideo(originalActivity: FlipboardActivity, sectionId: String?, itemId: String?,
            item: FeedItem?, videoUrl: String, pageKey: String?, navFrom: String, avoidSearchForInLineVideo: Boolean) {
        val uri = Uri.parse(videoUrl)
        val host = uri.host
        // Either the item's service or a host containing "youtube.com" sends the URL down the
        // YouTube path.
        if (item?.service == "youtube" || host != null && host.contains("youtube.com")) {
            // A YouTube URL without a "v" query parameter launches nothing.
            val videoId = uri.getQueryParameter("v") ?: return
            when (playerMode()) {
                // In mode 1 the video is opened through a vnd.youtube URI. If no app handles it,
                // the exception is only printed and the fade transition is still applied.
                1 -> try {
                    originalActivity.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("vnd.youtube://$videoId")
                    ))
                } catch (failedToStartYoutubeActivity: ActivityNotFoundException) {
                    failedToStartYoutubeActivity.printStackTrace()
                }
                2 -> {
                    val intent = Intent(originalActivity, YouTubePlayerActivity::class.java)
                    intent.putExtra("youtube_video_id", videoId)
                    intent.putExtra("sid", sectionId)
                    item?.let {
                        intent.putExtra("extra_current_item", item.idString)
                    }
                    intent.putExtra("flipboard_nav_from", navFrom)
                    intent.putExtra("log_usage", avoidSearchForInLineVideo)
                    // The activity's launchedBy value is forwarded only for preselected items.
                    if (item != null && item.preselected) {
                        intent.putExtra("launched_by_flipboard_activity", originalActivity.launchedBy)
                    }
                    log.debug("starting youtube player activity")
                    // Request code 101 is the same as in the other for-result launches in this
                    // object.
                    originalActivity.startActivityForResult(intent, 101)
                }
                else -> originalActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            // The fade-in is applied after every YouTube branch, including a failed launch.
            originalActivity.overridePendingTransition(R.anim.fade_in, 0)
            return
        }
        var realVideoURL: String? = null
        val h264URL = item?.h264URL
        // An item's h264URL takes priority. Otherwise only URLs ending in ".mp4" are playable
        // here.
        if (h264URL != null) {
            realVideoURL = h264URL
        } else { // attempt to discern Vimeo URLs
            if (videoUrl.endsWith(".mp4")) {
                realVideoURL = videoUrl
                if (videoUrl.contains("player.vimeo.com")) {
                    val start = videoUrl.indexOf("video/")
                    if (start != -1) {
                        // everything after "video/"
                        var vimeoId = videoUrl.substring(start + 6)

                        // remove query string
                        val end = vimeoId.indexOf('?')
                        if (end != -1) {
                            vimeoId = vimeoId.substring(0, end)
                        }
                        realVideoURL = "http://vimeo.com/$vimeoId"
                    }
                }
            }
        }
        if (realVideoURL != null) {
            val intent = Intent(originalActivity, VideoActivity::class.java)
            intent.putExtra("video_url", realVideoURL)
            intent.putExtra("extra_section_id", sectionId)
            // An explicit itemId takes priority over the item's own idString.
            if (itemId != null) {
                intent.putExtra("feed_item_id", itemId)
            } else if (item != null) {
                intent.putExtra("feed_item_id", item.idString)
            }
            intent.putExtra("article_url", pageKey)
            intent.putExtra("video_type", "type_h264")
            intent.putExtra("flipboard_nav_from", navFrom)
            intent.putExtra("log_usage", avoidSearchForInLineVideo)
            originalActivity.startActivityForResult(intent, 101)
        } else {
            // When no playable address is found, the original URI is handed to the system.
            originalActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    @JvmStatic
    fun launchAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        startAdVideo(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section)
    }

    fun startAdVideo(context: Context, videoUrl: String?, impressionRequest: AdMetricValues?, isPortrait: Boolean, section: Section?) {
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        intent.putExtra("impressionValues", impressionRequest)
        intent.putExtra("extra_is_portrait", isPortrait)
        if (section != null) {
            intent.putExtra("extra_section_id", section.sectionId)
        }
        // This launch does not wait for a result, unlike the feed-item paths.
        context.startActivity(intent)
    }

    fun launchVideoForResult(activity: FlipboardActivity, view: View, item: FeedItem?, videoUrl: String?, impressionRequest: AdMetricValues?,
            isPortrait: Boolean, resumeAt: Int, firedQuartileMetrics: BooleanArray, section: Section?, onResult: (Intent?) -> Unit) {
        if (item != null) {
            // The item is cached before launching because only its id travels in the intent.
            FeedItemCache.put(item)
        }
        val intent = Intent(activity, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        intent.putExtra("impressionValues", impressionRequest)
        intent.putExtra("vast_seek_to", resumeAt)
        intent.putExtra("video_fired_imp", firedQuartileMetrics)
        intent.putExtra("extra_is_portrait", isPortrait)
        intent.putExtra("feed_item_id", item?.id)
        if (section != null) {
            intent.putExtra("extra_section_id", section.sectionId)
        }
        // The player scales up from the bounds of the tapped view.
        val scale = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        // The callback passes on only the returned Intent, so onResult cannot see the request or
        // result code.
        activity.startActivityForResult(intent, 101, ActivityResultCallback(onResult), scale.toBundle())
    }
}
