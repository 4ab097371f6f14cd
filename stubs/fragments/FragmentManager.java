/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package fragments;

import java.util.ArrayDeque;
import java.util.HashMap;

public final class FragmentManager {
    public final ArrayDeque<LaunchedFragmentInfo> mLaunchedFragments = new ArrayDeque<>();
    public final FragmentStore mFragmentStore = new FragmentStore();

    public static final class LaunchedFragmentInfo {
        public String mWho;
        public int mRequestCode;
    }

    public static final class FragmentStore {
        public final HashMap<String, Fragment> byWho = new HashMap<>();

        public Fragment findFragmentByWho(String who) {
            return byWho.get(who);
        }
    }
}
