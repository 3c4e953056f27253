package flipboard.onboarding

import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.ReferralSource
import rx.Observable

object OnboardingUtil {
    /** What the install referral's short link stands for; empty when the app came without one. */
    val lengthenedUrlObservable: Observable<LengthenURLResponse>
        get() {
            val referral = ReferralSource.read(FlipboardManager.instance.appContext)
            return if (referral.isNullOrBlank()) Observable.empty() else FlipboardManager.instance.flapClient.lengthenUrl(referral)
        }
}
