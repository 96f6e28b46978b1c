/*
 * Hosts the home screen: a two-page ViewPager with a recents page and a category page under a
 * custom tab layout, plus a search entry and a gesture guide overlay managed by
 * MainConstraintLayout. Before building that UI, initData may forward the launch to FilesActivity
 * and finish. It does this for an intent from a browser channel or for one carrying a "foldername"
 * extra. Tab width, indicator padding and margins are sized from screen dimensions, orientation
 * and multi-window mode, and are recomputed on configuration and multi-window changes. While the
 * guide overlay shows, the status and navigation bar colors change, and the guide's remove
 * listener restores the defaults.
 */
package com.obdarel.filemanager.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.files.adapter.TabPagerAdapter;
import app.category.ui.CategoryFragment;
import app.category.ui.RecentsFragment;
import app.activity.StoragePaths;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.ToastHelper;

import com.obdarel.filemanager.base.BaseActivity;
import com.obdarel.filemanager.widget.CustomTabLayout;
import com.obdarel.filemanager.widget.MainConstraintLayout;
import com.tcl.tct.filemanager.R;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
    public ViewPager viewPager;
    public Fragment currentFragment;
    public RecentsFragment firstFragment;
    public CategoryFragment secondFragment;
    public CustomTabLayout tabLayout;
    public MainConstraintLayout mainLayout;
    /**
     * Set to 2 while the pager is settling after a drag and reset to 1 when a page is selected;
     * onPageScrolled reads it to snap pages on tablets.
     */
    public int currentPage = 1;
    public TabPagerAdapter pagerAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

    }

    @Override
    public void initData() {
        // A launch carrying the browser channel name opens FilesActivity with fixed extras and
        // finishes this activity.
        if (isFromBrowser()) {
            Intent intent = new Intent(this, FilesActivity.class);
            intent.putExtra("categoryFilesLoadTag", 3);
            intent.putExtra("paramsFragmentType", 1);
            intent.putExtra("paramsIsEnterFromBrowser", true);
            startActivity(intent);
            finish();
        }
        if (getIntent() != null) {
            String foldername = getIntent().getStringExtra("foldername");
            if (!TextUtils.isEmpty(foldername)) {
                Intent intent = new Intent(this, FilesActivity.class);
                // Storage paths must be initialized before the isSdPath and isOtgPath checks
                // below.
                if (!StoragePaths.getInstance().isInitialized()) {
                    StoragePaths.getInstance().init();
                }
                // Tags the folder for FilesActivity: -101 for an SD card path, -102 for an OTG
                // path, -100 for anything else, with the SD check made first.
                int pathType = -100;
                if (StoragePaths.getInstance().isSdPath(foldername)) {
                    pathType = -101;
                } else if (StoragePaths.getInstance().isOtgPath(foldername)) {
                    pathType = -102;
                }
                intent.putExtra("SURFINGTAG", pathType);
                intent.putExtra("SURFINGPATH", foldername);
                intent.putExtra("paramsFragmentType", 2);
                startActivity(intent);
                finish();
            }
        }

        tabLayout = findViewById(R.id.home_tablayout);
        updateTabWidth();
        viewPager = findViewById(R.id.home_vp);
        mainLayout = (MainConstraintLayout) findViewById(R.id.main_layout);
        mainLayout.setOnGuideViewRemoveListener(new MainConstraintLayout.OnGuideViewRemoveListener() {
            @Override
            public void onGuideViewRemoved() {
                setDefaultNavigationBarColor();
                setDefaultStatusBarColor();
            }
        });
        findViewById(R.id.main_search_view).setOnClickListener(this);
        String[] title = getResources().getStringArray(R.array.home_titles);
        firstFragment = new RecentsFragment();
        secondFragment = new CategoryFragment();
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), title);
        // The factory hands back the pre-built fragment instances, and currentFragment records the
        // last one returned; a position other than 0 or 1 returns whichever fragment was handed
        // out before.
        pagerAdapter.setFactory(new TabPagerAdapter.PageFactory() {
            @Override
            public Fragment createFragment(int position) {
                if (position == 0) {
                    currentFragment = firstFragment;
                } else if (position == 1) {
                    currentFragment = secondFragment;
                }
                return currentFragment;
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // Opens on the category page; an offscreen limit of 2 keeps both pages alive while the
        // other is shown.
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Offset 0 means a page is fully in place, so nothing is done. On tablets during a
                // settle (currentPage 2), the first check moves item 1 to 0 when the offset is at
                // most 0.9. The second moves item 0 to 1 when the offset is at least 0.1. Example:
                // from item 0 at offset 0.95 only the second fires and the pager goes to item 1.
                // From item 1 at offset 0.05 only the first fires and it goes to item 0.
                if (positionOffset == 0) return;
                if (CommonUtils.isTabletChannel(HomeActivity.this) && CommonUtils.isTabletChannel(HomeActivity.this)) {
                    if (positionOffset <= 0.9 && viewPager.getCurrentItem() == 1 && currentPage == 2) {
                        viewPager.setCurrentItem(0);
                    }
                    if (positionOffset >= 0.1 && viewPager.getCurrentItem() == 0 && currentPage == 2) {
                        viewPager.setCurrentItem(1);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Scrolling in the main layout is disabled on the recents page at position 0 and
                // enabled on the category page.
                mainLayout.setScrollEnable(position != 0);
                currentPage = 1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 2 is ViewPager's settling state, entered after the user releases a drag.
                if (state == 2) {
                    currentPage = 2;
                }
            }
        });
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Every page copies the pager's own Y rotation, truncated to whole degrees by the
                // int cast, so 12.7 becomes 12.
                page.setRotationY((int) HomeActivity.this.viewPager.getRotationY());
            }
        });
        tabLayout.setTabMode(1);
        tabLayout.setupWithViewPager(viewPager);
        // Margins are applied only after the tab layout is bound to the pager, using the current
        // multi-window state.
        updateTabMargins(isInMultiWindowMode());
        DataHubReporter.getInstance(this).recordTransferEvent(1, "FM_Enter_App");
    }

    @Override
    public void onPermissionsGranted() {
        // When the guide overlay is shown, the bars switch to the gesture colors; the remove
        // listener set in initData restores the defaults.
        if (mainLayout.showGuideIfNeeded()) {
            setNavigationBarColor(R.color.navigation_bar_gesture_slide_bg_color);
            setStatusBarColor(R.color.status_bar_gesture_color);
        }
    }

    @Override
    public void onEventChanged(Integer state) {
        // 5: external device removed, 2: SD card removed
        if (state == 5) {
            ToastHelper.getInstance().showResource(R.string.external_device_disconnected_new);
        } else if (state == 2) {
            ToastHelper.getInstance().showResource(R.string.sd_card_disconnected);
        }
    }

    public final boolean isFromBrowser() {
        Intent intent = getIntent();
        // Only an exact match of the "channel_name" extra counts; a missing intent or extra yields
        // false.
        boolean isBrowser = intent != null ? ("com.hawk.android.browser").equals(intent.getStringExtra("channel_name")) : false;
        return isBrowser;
    }

    public void selectHomeTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }
    }

    public final void updateTabMargins(boolean isMultiWindow) {
        // Tablet only: symmetric tab margins of 102 dp in portrait, 100 dp in landscape
        // multi-window and 280 dp in full-screen landscape. On other devices the layout's own
        // margins stay.
        if (CommonUtils.isTabletChannel(this)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            if (params != null) {
                if (CommonUtils.isPortrait(this)) {
                    params.setMarginStart(CommonUtils.dpToPx(this, 102));
                    params.setMarginEnd(CommonUtils.dpToPx(this, 102));
                } else {
                    if (isMultiWindow) {
                        params.setMarginStart(CommonUtils.dpToPx(this, 100));
                        params.setMarginEnd(CommonUtils.dpToPx(this, 100));
                    } else {
                        params.setMarginStart(CommonUtils.dpToPx(this, 280));
                        params.setMarginEnd(CommonUtils.dpToPx(this, 280));
                    }
                }
                tabLayout.setLayoutParams(params);
            }
        }
    }

    public final void updateTabWidth() {
        if (tabLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            // Sizes come from the larger screen dimension whatever the orientation. With a 2400 px
            // maximum, portrait gives width 1704 and an indicator padding of 264 on each side,
            // while landscape gives 1224 and 384.
            if (CommonUtils.isPortrait(this)) {
                params.width = (int) (CommonUtils.getMaxScreenDimension(this) * 0.71);
                tabLayout.setTabIndicatorPaddingStart((int) (CommonUtils.getMaxScreenDimension(this) * 0.11));
                tabLayout.setTabIndicatorPaddingEnd((int) (CommonUtils.getMaxScreenDimension(this) * 0.11));
            } else {
                params.width = (int) (CommonUtils.getMaxScreenDimension(this) * 0.51);
                tabLayout.setTabIndicatorPaddingStart((int) (CommonUtils.getMaxScreenDimension(this) * 0.16));
                tabLayout.setTabIndicatorPaddingEnd((int) (CommonUtils.getMaxScreenDimension(this) * 0.16));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_search_view) {
            // Logs the search event before opening global search with a fade-in transition.
            DataHubReporter.getInstance(this).recordTransferEvent(1, "FM_Global_Search");
            Intent intent = new Intent(this, GlobalSearchActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateTabMargins(isInMultiWindowMode);
        if (mainLayout != null) {
            // In multi-window mode the overlay is removed and the guide arrow moved to offset 110;
            // in full screen the arrow uses 390, the same value onConfigurationChanged uses in
            // portrait.
            if (isInMultiWindowMode) {
                mainLayout.removeOverlay();
                mainLayout.updateArrowPosition(isInMultiWindowMode, 110);
            } else {
                mainLayout.updateArrowPosition(isInMultiWindowMode, 390);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySystemUiFlags(false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabMargins(isInMultiWindowMode());
        // A guide that is still showing is redrawn for the new configuration, with bar colors
        // reapplied and the arrow placed at 390 in portrait or 110 in landscape.
        if (mainLayout.isGuideShowing()) {
            mainLayout.showGuide();
            setNavigationBarColor(R.color.navigation_bar_gesture_slide_bg_color);
            setStatusBarColor(R.color.status_bar_gesture_color);
            if (CommonUtils.isPortrait(this)) {
                mainLayout.updateArrowPosition(isInMultiWindowMode(), 390);
            } else {
                mainLayout.updateArrowPosition(isInMultiWindowMode(), 110);
            }
        }
        updateTabWidth();
    }
}
