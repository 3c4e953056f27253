/*
 * Sponsor header row carrying the sponsor name and an optional image.
 */
package flipboard.ads

import flipboard.model.ValidImage

class SponsorHeaderItem constructor(
    val name: String,
    val image: ValidImage?
) : PackageItemBase(
    PackageFeedAdapter.Companion.ViewType.SPONSOR_HEADER,
    false,
    null
)
