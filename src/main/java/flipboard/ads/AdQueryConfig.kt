package flipboard.ads

/**
 * What a feed asks of the ad server and which DFP banner sizes it can show (see
 * NativeAdHelper.buildBannerSizes). Every size is supported unless a feed says otherwise.
 */
data class AdQueryConfig(
        val wantWtd: Boolean = true,
        val wantCats: Boolean = true,
        val supports300x250: Boolean = true,
        val supports300x600: Boolean = true,
        val supports1x1: Boolean = true)
