package flipboard.io

/**
 * Emitted by the network manager's events() when the device gets connected.
 */
class NetworkAvailableEvent
