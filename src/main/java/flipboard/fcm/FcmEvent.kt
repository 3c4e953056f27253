/*
 * Common base for the events FcmManager emits on its event bus.
 */
package flipboard.fcm

sealed class FcmEvent
