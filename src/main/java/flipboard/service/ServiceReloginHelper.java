/*
 * Prompts the user to sign in again to a service. relogin switches to the UI thread and needs an
 * active activity from the subclass's getActivity. It then either overlays a relogin fragment or
 * starts the login activity for that service.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SocialLoginFragment;

import java.util.Map;

/** Opens a login fragment for the user to reauthenticate for that service. */
public abstract class ServiceReloginHelper implements FlapClient.Callback<Map<String, Object>> {
    public void relogin(final String service, final String errorMessage) {
        FlipboardManager.getInstanceOrCreate().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                // Nothing is shown when no activity is available or the activity is no longer
                // active.
                if (activity == null || !activity.isActive()) {
                    return;
                }

                android.support.v4.app.Fragment fragment = createReloginFragment(service, errorMessage);
                if (fragment != null) {
                    // The fragment is added on top of the activity's content view instead of
                    // replacing it.
                    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                } else {
                    // Any service without a fragment falls back to the full login screen, tagged
                    // as opened from relogin.
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(intent);
                }
            }
        });
    }

    android.support.v4.app.Fragment createReloginFragment(String service, String errorMessage) {
        android.support.v4.app.Fragment fragment = null;
        // Only the "facebook" service gets a fragment. It carries the error message, asks for
        // publish permissions, and receives this helper through initForRelogin; for every other
        // service this returns null.
        if ("facebook".equals(service)) {
            Bundle args = new Bundle();
            args.putSerializable("fragmentAction", SocialLoginFragment.FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE);
            args.putSerializable("errorMessage", errorMessage);
            args.putBoolean("requestingPublishPermissions", true);
            SocialLoginFragment socialLoginFragment = new SocialLoginFragment();
            fragment = socialLoginFragment;
            fragment.setArguments(args);
            socialLoginFragment.initForRelogin(this, errorMessage);
        }

        return fragment;
    }

    protected abstract FlipboardActivity getActivity();
}
