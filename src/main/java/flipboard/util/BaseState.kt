package flipboard.util

/**
 * The base of the app's state objects; DefaultState takes it as it is.
 */
open class BaseState
