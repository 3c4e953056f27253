package flipboard.gui

import flipboard.gui.section.SectionPresenter

// The home carousel's moves on its feed pages (see flipboard.presenter.SectionFeedPresenter).

/** Whether the feed shows its first page. */
fun SectionPresenter.isAtTop(): Boolean = getFlipView().currentPageIndex == 0

/** Flips the feed back to its first page. */
fun SectionPresenter.scrollToTop() {
    getFlipView().flipTo(0, true)
}
