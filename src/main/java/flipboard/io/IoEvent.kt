package flipboard.io

/**
 * Something that happened in the app's storage.
 */
open class IoEvent

/**
 * Stored data was updated.
 */
class IoUpdateEvent : IoEvent()
