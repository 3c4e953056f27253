package flipboard.service

object ServiceConstants {
    /**
     * The config files the server serves under v1/static and the app may ask for.
     */
    @JvmField
    val STATIC_FILES: Collection<String> = listOf("config.json", "services.json", "contentGuide.json", "firstLaunch.json", "firstLaunchFeedDirect.json", "editorialBoards.json")
}
