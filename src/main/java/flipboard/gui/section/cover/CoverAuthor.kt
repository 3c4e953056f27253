package flipboard.gui.section.cover

/** A person named on a section's cover (a magazine's contributor). */
class CoverAuthor(val name: String)
