package flipboard.onboarding

import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.ReferralSource
import flipboard.usage.UsageTracker
import rx.Observable

object OnboardingUtil {
    /** What the install referral's short link stands for; empty when the app came without one. */
    val lengthenedUrlObservable: Observable<LengthenURLResponse>
        get() = UsageTracker.urlService.lengthenUrl(ReferralSource.read(FlipboardManager.instance.appContext))
}
