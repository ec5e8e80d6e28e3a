package app.chat.ui2;

import androidx.fragment.app.Fragment;

/**
 * Base fragment for all Articles fragments
 */
public abstract class BaseArticlesFragment extends Fragment {
    /**
     * Each subclass reports whether back is enabled; every one here returns false.
     */
    public abstract boolean isBackEnabled();
}
