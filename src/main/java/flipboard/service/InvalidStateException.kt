/*
 * Declares an IllegalStateException subtype that carries no message or cause.
 */
package flipboard.service

class InvalidStateException(): IllegalStateException()
