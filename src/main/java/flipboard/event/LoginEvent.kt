package flipboard.event

/**
 * Posted on the usage tracker's bus when the app's own account is added to the user.
 */
class LoginEvent
