/*
 * Lists the onboarding steps in order, each pairing an index with a name string.
 */
package flipboard.activities

enum class OnboardingStep(val index: Int, val usageName: String) {
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile")
}
