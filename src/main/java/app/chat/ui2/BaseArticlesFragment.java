package app.chat.ui2;

import androidx.fragment.app.Fragment;

/**
 * Base fragment for all Articles fragments
 */
public abstract class BaseArticlesFragment extends Fragment {
    /**
     * Returns true when the fragment has handled back itself; false lets the host handle it.
     */
    public abstract boolean isBackEnabled();
}
