package flipboard.presenter

import flipboard.gui.section.SectionPresenter

/** A section's feed page: the section screen's presenter, which the home carousel shows one of per page. */
typealias SectionFeedPresenter = SectionPresenter
