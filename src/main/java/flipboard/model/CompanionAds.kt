package flipboard.model

import flipboard.json.BaseModel

class CompanionAds internal constructor(val companion_ad: Ad?) : BaseModel() {

    // Positive values are stored one-based; others are returned as they are.
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        /**
         * Example: a stored 3 reads as 2, while -2 reads as -2.
         */
        private set

    /**
     * Only the before and after promoted item positions lie outside the carousel;
     * INDEX_LAST_CAROUSEL_ITEM and zero-based positions are inside.
     */
    val isOutsideCarousel: Boolean
        get() = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM

    companion object {

        /** To be inserted immediately before the promoted item.  */
        const val INDEX_BEFORE_PROMOTED_ITEM = -2

        /** To be inserted immediately after the promoted item.  */
        const val INDEX_AFTER_PROMOTED_ITEM = -1

        /** To be inserted as the last item in the carousel.  */
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }
}
