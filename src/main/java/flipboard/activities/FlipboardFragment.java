package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.service.FlipboardManager;

import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

/**
 * Base of the app's fragments: the manager, the hosting screen, and delegates that read the
 * fragment's arguments.
 */
public class FlipboardFragment extends Fragment {
    public final FlipboardManager flipboardManager = FlipboardManager.getInstanceOrCreate();

    public FlipboardActivity getFlipboardActivity() {
        return (FlipboardActivity) getActivity();
    }

    /**
     * Reads a string argument: {@code val id by FlipboardFragment.StringExtra("key")}.
     */
    public static class StringExtra implements ReadOnlyProperty<Fragment, String> {
        private final String key;

        public StringExtra(String key) {
            this.key = key;
        }

        @Override
        public String getValue(Fragment fragment, KProperty<?> property) {
            Bundle args = fragment.getArguments();
            return args == null ? null : args.getString(key);
        }
    }

    /**
     * Reads a boolean argument (false when absent).
     */
    public static class BooleanExtra implements ReadOnlyProperty<Fragment, Boolean> {
        private final String key;

        public BooleanExtra(String key) {
            this.key = key;
        }

        @Override
        public Boolean getValue(Fragment fragment, KProperty<?> property) {
            Bundle args = fragment.getArguments();
            return args != null && args.getBoolean(key);
        }
    }
}
