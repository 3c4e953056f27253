package flipboard.gui.section

import flipboard.util.Logger

/**
 * Logger for the paginator.
 */
val paginatorUsage = Logger.getLogger("paginator")
