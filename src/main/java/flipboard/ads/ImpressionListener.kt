package flipboard.ads

/**
 * Told once the ad's impression has been logged (AdManager.logImpression).
 */
interface ImpressionListener {
    fun onImpressionLogged()
}
