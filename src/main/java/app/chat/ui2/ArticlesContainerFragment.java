/*
 * Hosts the articles section: it inflates a container layout and, when its view is created, places
 * one child screen into the fragment container. The child is HomeArticlesFragment when the
 * category view is enabled and CategoryArticlesFragment otherwise, and each receives the
 * configured articles title under "title".
 */
package app.chat.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.articles.ChatUtils;
import app.resources.IdRes;
import app.resources.LayoutRes;

public class ArticlesContainerFragment extends BaseArticlesFragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.articlesContainer, container, false);
        // The activity's fragment manager is used, so IdRes.fragmentContainer is looked up in the
        // activity's view hierarchy. The child replaces whatever fragment is already there, and no
        // back stack entry is added.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment frag;
        // Show either the category list or the articles list as the first screen
        if (ChatUtils.isCategoryViewEnabled()) {
            // Puts the configured articles title under "title", the key HomeArticlesFragment
            // reads.
            frag =  new HomeArticlesFragment();
            Bundle args = new Bundle();
            args.putString("title",ChatUtils.getArticlesTitle());
            frag.setArguments(args);
            transaction.replace(IdRes.fragmentContainer, frag, HomeArticlesFragment.class.getName()).commit();
        } else {
            // This branch puts no "category_id", so the CategoryArticlesFragment reads a null
            // category id.
            frag =  new CategoryArticlesFragment();
            Bundle args = new Bundle();
            args.putString("title",ChatUtils.getArticlesTitle());
            frag.setArguments(args);
            transaction.replace(IdRes.fragmentContainer, frag, CategoryArticlesFragment.class.getName()).commit();
        }
        return view;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }
}
