/*
 * Builds a TypedMessage that carries the given message, with the fixed type code 2 and a null
 * third argument.
 */
package flipboard.activities

class MessageDialog(message: String?) : TypedMessage(2, message, null)
