package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.RecyclerView
import flipboard.model.TopicInfo

/** The list of the carousel's create-board page. */
class BoardsRecyclerView(context: Context) : RecyclerView(context) {

    /** A pick that is an existing board of the user (its remoteid): it opens instead of being created. */
    class CustomBoardInfo : TopicInfo()
}
