/*
 * Declares DefaultState, a subclass of BaseState that adds no members of its own.
 */
package flipboard.util

class DefaultState : BaseState()
