/*
 * Runs a two-page image category screen: a tab strip over a swipeable pager whose first page is a
 * search panel and whose second is an album list. initView binds the views, builds the pager
 * adapter (its page factory returns the two fragments created there) and adds listeners that
 * record scroll state. That state drives the page snapping in onPageScrolled and the guard in
 * onDismiss. Search opens through onDismiss and setSearchActive, which show the mask. Tapping the
 * mask or changing page hides the keyboard and search view and calls back into the search panel.
 * Tab width is recomputed from the screen size on configuration changes.
 */
package app.category.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;
import app.base.Presenter;
import app.base.ViewActions;
import app.files.adapter.TabPagerAdapter;
import app.filemanager.util.CommonUtils;

import com.obdarel.filemanager.ui.FilesActivity;
import com.obdarel.filemanager.widget.ImageTagTabLayout;
import com.obdarel.filemanager.widget.ScrollControlViewPager;
import com.tcl.tct.filemanager.R;

// 图片类别Fragment
public class ImageCategoryFragment extends BaseFragment implements ViewActions, View.OnClickListener {

    /**
     * Page 0 fragment. The search and mask handlers forward to it and check it for null, since
     * setSearchPanel can replace it with any value.
     */
    public CategoryImageFragment searchPanel;
    public ImageTagTabLayout tabLayout;
    public ScrollControlViewPager viewPager;
    public TabPagerAdapter pagerAdapter;

    public CategoryAlbumFragment imageListFragment;
    /**
     * Set by the page factory to the fragment it last returned; a position other than 0 or 1 gets
     * that previous value back.
     */
    public Fragment currentFragment;
    public View maskView;
    public FrameLayout tabContainer;
    public View tabMask;
    /**
     * Last state reported by onPageScrollStateChanged; onDismiss reads it.
     */
    public int scrollState;
    /**
     * onPageScrolled compares this only against 2, so its snapping runs only between the start of
     * a settle and the next page selection.
     */
    public int pagerState = 1;// 1 after a page is selected, 2 while the pager is settling

    @Override
    public int getLayoutId() {
        return R.layout.fragment_category_image;
    }

    @NonNull
    @Override
    public Presenter createPresenter() {
        return null;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Later methods use the view fields without null checks, so they expect initView to have
        // got past this point.
        if (getActivity() == null) {
            return;
        }

        ((FilesActivity) getActivity()).setToolbarMode(6);
        ((FilesActivity) getActivity()).setSearchHint(R.string.search_pictures);

        tabLayout = (ImageTagTabLayout) view.findViewById(R.id.category_image_tablayout);
        viewPager = (ScrollControlViewPager) view.findViewById(R.id.category_image_vp);
        maskView = view.findViewById(R.id.category_image_mask);
        tabContainer = (FrameLayout) view.findViewById(R.id.category_image_tablayout_container);
        maskView.setOnClickListener(this);
        tabMask = view.findViewById(R.id.category_image_tablayout_mask);
        // setOnClickListener(null) still makes the view clickable, so when it is visible the tab
        // mask takes taps meant for the tabs and does nothing with them.
        tabMask.setOnClickListener(null);
        // Only tabLayout is needed here, and it is already bound, so this can run before the pager
        // is set up.
        updateTabWidth();

        String[] tagTitles = getResources().getStringArray(R.array.category_image_titles);
        searchPanel = new CategoryImageFragment();
        imageListFragment = new CategoryAlbumFragment();

        pagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager(), tagTitles);
        pagerAdapter.setFactory(new TabPagerAdapter.PageFactory() {
            @Override
            public Fragment createFragment(int position) {
                // Hands out the two fragments built just above instead of new instances, so the
                // fields keep pointing at the live pages.
                if (position == 0) {
                    currentFragment = searchPanel;
                } else if (position == 1) {
                    currentFragment = imageListFragment;
                }
                return currentFragment;
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Keeps up to two pages on each side of the current one, so both pages of this two-page
        // pager stay alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 means the pager rests exactly on a page, so there is nothing to
                // snap.
                if (positionOffset == 0) {
                    return;
                }
                if (CommonUtils.isTabletChannel(context) && CommonUtils.isTabletChannel(context)) {
                    // On tablets, while settling: on page 1 at offset 0.5 (≤ 0.9) it jumps to page
                    // 0; on page 0 at offset 0.3 (≥ 0.1) it jumps to page 1. The jump selects a
                    // new page, and onPageSelected then sets pagerState to 1, which stops further
                    // jumps.
                    if (positionOffset <= 0.9f && viewPager.getCurrentItem() == 1
                            && pagerState == 2) {
                        viewPager.setCurrentItem(0);
                    }
                    if (positionOffset >= 0.1f && viewPager.getCurrentItem() == 0
                            && pagerState == 2) {
                        viewPager.setCurrentItem(1);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Closes the snapping window that onPageScrollStateChanged opened when settling
                // began.
                pagerState = 1;
                // Afterwards the search button is shown only on page 0.
                if (getActivity() != null) {
                    // A visible mask means search was open. Leaving the page closes it the same
                    // way a tap on the mask does in onClick.
                    if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
                        ((FilesActivity) getActivity()).hideKeyboard();
                        maskView.setVisibility(View.GONE);
                        ((FilesActivity) getActivity()).hideSearchView();
                        if (searchPanel != null) {
                            searchPanel.onBackPressed();
                        }
                    }
                    if (searchPanel != null && searchPanel.interactiveMode) {
                        searchPanel.isAlive();
                    }
                    ((FilesActivity) getActivity()).setSearchButtonVisible(position == 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                // Only settling changes pagerState; idle and dragging leave the value set by
                // onPageSelected.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    pagerState = 2;
                }
            }
        });
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View view, float position) {
                // Each page copies the pager's own Y rotation, cut to whole degrees by the int
                // cast (12.7 becomes 12), whatever its scroll position.
                view.setRotationY((int)viewPager.getRotationY());
            }
        });
        // fixed tab mode
        tabLayout.setTabMode(1);
        // Builds the tabs from the adapter's titles and keeps tab selection and pager page in
        // step.
        tabLayout.setupWithViewPager(viewPager);
        // Reads the activity's multi-window state once, when the view is created.
        updateTabMargins(getActivity().isInMultiWindowMode());
    }

    public CategoryImageFragment getSearchPanel() {
        return searchPanel;
    }

    /**
     * An empty query shows the mask and a non-empty one hides it, so the mask covers the pager
     * until text is typed.
     */
    public void onSearchQueryChanged(String query) {
        boolean isEmpty = TextUtils.isEmpty(query);
        setMaskVisible(isEmpty);
        if (searchPanel != null) {
            searchPanel.onSearchQueryChanged(query);
        }
    }

    public void setSearchPanel(CategoryImageFragment searchPanel) {
        this.searchPanel = searchPanel;
    }

    /**
     * Mask visibility and the panel's interactive mode are switched together; onDismiss passes
     * true.
     */
    public void setSearchActive(boolean active) {
        setMaskVisible(active);

        if (searchPanel != null) {
            searchPanel.setInteractiveMode(active);
        }
    }

    public void setMaskVisible(boolean visible) {
        maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View v) {
        // no nothing
    }

    @Override
    public void onDismiss() {
        // Opens search: the activity enters search mode and clears old text, the mask shows and
        // the panel turns interactive, then system UI flags are applied.
        if (getActivity() == null) {
            return;
        }
        // Ignored while the pager settles, so a swipe still in progress does not open search.
        if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            return;
        }
        ((FilesActivity)getActivity()).enterSearchMode();
        ((FilesActivity)getActivity()).clearSearchText();
        setSearchActive(true);
        ((FilesActivity)getActivity()).applySystemUiFlags(true);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoad() {
        // no nothing
    }

    @Override
    public void onSelect() {
        // no nothing
    }

    @Override
    public void onClear() {
        // no nothing
    }

    public void setTabContainerVisible(boolean isVisible) {
        tabContainer.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }

    public void updateTabColors(boolean isActive) {
        // Active uses normal colours, hides the tab mask and allows swiping. Inactive uses
        // disabled colours, shows the tab mask to absorb tab taps and blocks swiping.
        if(isActive){
            tabLayout.setTabTextColors(
                ContextCompat.getColor(context, R.color.image_tab_text_unselected_color),
                ContextCompat.getColor(context, R.color.image_tab_text_selected_color));
            tabLayout.setSelectedTabIndicatorColor(
                ContextCompat.getColor(context, R.color.image_tab_text_selected_color));
            tabMask.setVisibility(View.GONE);
            viewPager.setScrollEnable(true);
        }else{
            tabLayout.setTabTextColors(
                ContextCompat.getColor(context, R.color.image_tab_text_unselected_disable_color),
                ContextCompat.getColor(context, R.color.image_tab_text_selected_disable_color));
            tabLayout.setSelectedTabIndicatorColor(
                ContextCompat.getColor(context, R.color.image_tab_text_selected_disable_color));
            tabMask.setVisibility(View.VISIBLE);
            viewPager.setScrollEnable(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Same teardown as onPageSelected runs when the mask is visible, but the page stays
            // the same.
            case R.id.category_image_mask:
                if (getActivity() == null) {
                    return;
                }
                ((FilesActivity) getActivity()).hideKeyboard();
                maskView.setVisibility(View.GONE);
                ((FilesActivity) getActivity()).hideSearchView();
                if (searchPanel != null) {
                    searchPanel.onBackPressed();
                }
                break;
        }
    }

    public final void updateTabMargins(boolean isMultiWindowMode) {
        // Tablets only. Each side gets 102 dp in portrait, 100 dp in landscape multi-window and
        // 280 dp in landscape full screen, converted to pixels by dpToPx.
        if (CommonUtils.isTabletChannel(context)) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabLayout.getLayoutParams();
            if (layoutParams != null) {
                if (CommonUtils.isPortrait(context)) {
                    layoutParams.setMarginStart(CommonUtils.dpToPx(context, 102));
                    layoutParams.setMarginEnd(CommonUtils.dpToPx(context, 102));
                } else if(isMultiWindowMode) {
                    layoutParams.setMarginStart(CommonUtils.dpToPx(context, 100));
                    layoutParams.setMarginEnd(CommonUtils.dpToPx(context, 100));
                } else {
                    layoutParams.setMarginStart(CommonUtils.dpToPx(context, 280));
                    layoutParams.setMarginEnd(CommonUtils.dpToPx(context, 280));
                }
                // Setting the params again makes the tab layout pick up the changed margins.
                tabLayout.setLayoutParams(layoutParams);
            }
        }
    }

    public final void updateTabWidth() {
        // Width and indicator padding are fractions of the larger screen side. For 2000 px:
        // portrait width 1420 and padding 240 on each side; landscape width 1020 and padding 300.
        if (tabLayout != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabLayout.getLayoutParams();
            if (CommonUtils.isPortrait(context)) {
                layoutParams.width = (int)(CommonUtils.getMaxScreenDimension(context) * 0.71);
                tabLayout.setTabIndicatorPaddingStart((int)(CommonUtils.getMaxScreenDimension(context) * 0.12));
                tabLayout.setTabIndicatorPaddingEnd((int)(CommonUtils.getMaxScreenDimension(context) * 0.12));
            } else {
                layoutParams.width = (int) (CommonUtils.getMaxScreenDimension(context) * 0.51);
                tabLayout.setTabIndicatorPaddingStart((int)(CommonUtils.getMaxScreenDimension(context) * 0.15));
                tabLayout.setTabIndicatorPaddingEnd((int)(CommonUtils.getMaxScreenDimension(context) * 0.15));
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the width is redone here; margins keep what updateTabMargins last set.
        updateTabWidth();
    }
}
