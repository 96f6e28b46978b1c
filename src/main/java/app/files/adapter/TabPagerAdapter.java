/*
 * Supplies the fragments of a tab pager: the titles fix the page count and labels, and each page's
 * fragment comes from the PageFactory, which must be set before the pager asks for items. Only the
 * visible fragment is moved to the resumed state.
 */
package app.files.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private String[] titles;
    private PageFactory factory;
    
    public TabPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    public void setFactory(PageFactory factory) {
        this.factory = factory;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return factory.createFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public interface PageFactory {
        Fragment createFragment(int position);
    }
}
