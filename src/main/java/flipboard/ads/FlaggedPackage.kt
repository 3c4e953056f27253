/*
 * Base for package rows that pass true as PackageItemBase's flag and also carry an isExpandable
 * setting.
 */
package flipboard.ads

import flipboard.ads.PackageFeedAdapter.Companion.ViewType

abstract class FlaggedPackage(
        viewType: ViewType,
        val isExpandable: Boolean
) : PackageItemBase(viewType, true)
