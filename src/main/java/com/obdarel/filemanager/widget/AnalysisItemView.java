/*
 * Builds the card for one storage volume, with a title, an info line, a stacked size bar and one
 * row per file category. The constructor inflates the card layout. initViews binds its child
 * views, reads the mount id and info text from the given AnalysisInfo, and sets the title. It
 * reloads the corner drawables as mirrorable for right-to-left layouts, then calls
 * populateCategories. That method adds a color-dot row for each category and hands that volume's
 * sizes to the CategoryAnalysisView bar. storageMountId, set in initViews, selects which of the
 * phone, SD or OTG strings and sizes every later step reads.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.constants.ResourceIds;
import app.activity.StoragePaths;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DimensionUtils;

import com.obdarel.filemanager.model.AnalysisInfo;
import com.obdarel.filemanager.model.AnalysisItemInfo;
import com.tcl.tct.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class AnalysisItemView extends LinearLayout {

    public Context context;
    public CategoryAnalysisView categoryView;
    public LinearLayout bottomContainer;

    public AnalysisInfo analysisInfo;

    public TextView storageTag;
    public TextView storageInfo;

    public RelativeLayout divider;

    /**
     * Stays -1 when analysisInfo is null; -1 matches no mount branch, so the title is empty, no
     * sizes are collected and the bar gets an empty list.
     */
    public int storageMountId = -1;

    public ImageView leftCorner;
    public ImageView rightCorner;


    public AnalysisItemView(Context context, AnalysisInfo analysisInfo) {
        super(context);
        this.context = context;
        this.analysisInfo = analysisInfo;
        // Inflated with no parent, so the root's own layout params are ignored and addView wraps
        // it in this LinearLayout's default params.
        View v = LayoutInflater.from(context).inflate(R.layout.item_analysis, null);
        initViews(v);
        addView(v);
    }

    // Mount ids: 100 phone storage, 101 SD card, 102 USB OTG
    private String getAnalysisTitle() {
        // Any id other than 100, 101 or 102, including the default -1, returns this empty string.
        String storageName = "";
        if (storageMountId == 100) {
            storageName = context.getResources().getString(R.string.draw_left_phone_storage_n);
        } else if (storageMountId == 101) {
            storageName = context.getResources().getString(R.string.sd_card);
        } else if (storageMountId == 102) {
            storageName = context.getResources().getString(R.string.usbotg_n);
        }
        return storageName;
    }

    public final void populateCategories() {
        if (analysisInfo == null) {
            return;
        }
        // Copied into a new list, so the loop walks its own list rather than the model's.
        List<AnalysisItemInfo> itemInfoList = new ArrayList<>(analysisInfo.getAnalysisItemInfoList());
        List<Long> phoneIntList = new ArrayList<>();
        List<Long> sdIntList = new ArrayList<>();
        List<Long> otgIntList = new ArrayList<>();
        if (itemInfoList.size() > 0) {
            for (int i = 0; i < itemInfoList.size(); i++) {
                AnalysisItemInfo analysisItemInfo = itemInfoList.get(i);
                View v = LayoutInflater.from(context).inflate(R.layout.item_analysis_category_info, null);
                TextView name = v.findViewById(R.id.item_analysis_category_name);
                TextView size = v.findViewById(R.id.item_analysis_category_size);
                CircleView circle = v.findViewById(R.id.item_analysis_category_iv);
                // Row i takes color ResourceIds.ids[i], the same index CategoryAnalysisView.onDraw
                // uses for segment i, so each dot matches its bar segment; the category list must
                // be no longer than that array.
                circle.setCircleColor(ContextCompat.getColor(context, ResourceIds.ids[i]));
                name.setText(getCategoryName(analysisItemInfo.categoryId));
                // The divider is set again on every row, but it depends only on the mount id and
                // mount state, so each pass writes the same value. Phone cards show it when an SD
                // card or OTG device is mounted, SD cards when the SD card is mounted, and OTG
                // cards always.
                if (storageMountId == 100) {
                    size.setText(analysisItemInfo.phoneSizeStr);
                    phoneIntList.add(analysisItemInfo.phoneCategorySize);
                            if (StoragePaths.getInstance().isSdMounted() || StoragePaths.getInstance().isOtgMounted()) {
                        // has sdcard or otg
                        divider.setVisibility(VISIBLE);
                    } else {
                        divider.setVisibility(GONE);
                    }
                } else if (storageMountId == 101) {
                    size.setText(analysisItemInfo.sdSizeStr);
                    if (StoragePaths.getInstance().isSdMounted()) {
                        divider.setVisibility(VISIBLE);
                    } else {
                        divider.setVisibility(GONE);
                    }
                    sdIntList.add(analysisItemInfo.sdCategorySize);
                } else if (storageMountId == 102) {
                    size.setText(analysisItemInfo.otgSizeStr);
                    divider.setVisibility(VISIBLE);
                    otgIntList.add(analysisItemInfo.otgCategorySize);
                }
                // Each row spans the full width at a fixed 36dp height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixels(context, 36.0F));
                bottomContainer.addView(v, lp);
            }
            // Only the list for the current mount id was filled in the loop, so that one alone
            // goes to the bar. With an empty item list this block is skipped and the bar keeps its
            // own empty list.
            if (storageMountId == 100) {
                categoryView.setData(phoneIntList);
            } else if (storageMountId == 101) {
                categoryView.setData(sdIntList);
            } else if (storageMountId == 102) {
                categoryView.setData(otgIntList);
            }
        }
    }

    /**
     * Maps category ids 1 to 8 onto labels; these are separate from the 100 to 102 mount ids, and
     * any other id yields an empty name.
     */
    public String getCategoryName(int categoryId) {
        String str = "";
        switch (categoryId) {
        case 1:
            str = context.getString(R.string.category_pictures);
            break;
        case 2:
            str = context.getString(R.string.category_vedios);
            break;
        case 3:
            str = context.getString(R.string.category_audio);
            break;
        case 4:
            str = context.getString(R.string.main_installers);
            break;
        case 5:
            str = context.getString(R.string.main_document);
            break;
        case 6:
            str = context.getString(R.string.category_archives);
            break;
        case 7:
            str = context.getString(R.string.analysis_other);
            break;
        case 8:
            str = context.getString(R.string.analysis_available);
            break;
        }
        return str;
    }

    public final void initViews(View v) {
        bottomContainer = v.findViewById(R.id.item_analysis_bottom_container);
        storageTag = v.findViewById(R.id.item_analysis_tv_storage_tag);
        storageInfo = v.findViewById(R.id.item_analysis_tv_storage_info);
        divider = v.findViewById(R.id.item_analysis_divider_view);
        categoryView = v.findViewById(R.id.item_analysis_view);
        leftCorner = v.findViewById(R.id.item_analysis_view_left_corner);
        rightCorner = v.findViewById(R.id.item_analysis_view_right_corner);

        // Without analysisInfo the mount id stays -1 and the info text keeps whatever the layout
        // supplies.
        if (analysisInfo != null) {
            storageMountId = analysisInfo.getStorageMountId();
            String storageInfoValue = analysisInfo.getStorageInfoStr();
            storageInfo.setText(storageInfoValue);
        }
        String storageTagValue = getAnalysisTitle();
        storageTag.setText(storageTagValue);
        // In right-to-left layouts both corner covers are reloaded with auto-mirroring on, so each
        // rounded cover is flipped to match the mirrored layout.
        if (CommonUtils.isRtlLayout(context)) {
            Drawable leftDrawable = ContextCompat.getDrawable(context, R.drawable.ic_analysis_round_cover_left);
            if (leftDrawable != null) {
                leftDrawable.setAutoMirrored(true);
                leftCorner.setImageDrawable(leftDrawable);
            }
            Drawable rightDrawable = ContextCompat.getDrawable(context, R.drawable.ic_analysis_round_cover_right);
            if (rightDrawable != null) {
                rightDrawable.setAutoMirrored(true);
                rightCorner.setImageDrawable(rightDrawable);
            }
        }
        // Runs last because it reads storageMountId and writes divider and bottomContainer, all
        // assigned above.
        populateCategories();
    }
}
