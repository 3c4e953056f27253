package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EmptySubscriber

/**
 * The carousel's last page: the server's topics in a [TopicPickerCloud]. A tapped topic is handed
 * to [topicSelectedAction], which makes it a board.
 */
class CreateBoardPage(activity: FlipboardActivity, topicSelectedAction: (TopicInfo) -> Unit) : CarouselPagerAdapter.CreatePage {
    private val picker = TopicPickerCloud(activity)
    override val view: View = picker

    init {
        picker.setupPicker(4, R.layout.board_related_topic_row, activity.resources.getDimensionPixelSize(R.dimen.topic_grid_spacing))
        // below the carousel's header, which is drawn over the pages
        picker.setPadding(0, activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
        picker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(topics: Map<String, TopicInfo>, topic: TopicInfo, added: Boolean) {
                if (added) {
                    topicSelectedAction(topic)
                }
            }
        }
        FlipboardManager.instance.user.recommendedBoards
                .doOnNext { boards -> picker.addTopics(boards.editorialResults.orEmpty()) }
                .subscribe(EmptySubscriber())
    }

    override fun onPageShown() {}
}
