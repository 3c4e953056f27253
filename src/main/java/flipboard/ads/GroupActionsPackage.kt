/*
 * A row with the GROUP_ACTIONS type that holds the section link opened by its button.
 */
package flipboard.ads

import flipboard.ads.PackageFeedAdapter.Companion.ViewType
import flipboard.model.ValidSectionLink

class GroupActionsPackage(
        val sectionLink: ValidSectionLink
) : PackageItemBase(ViewType.GROUP_ACTIONS, false)
