/*
 * Supplies the sticker picker's tab pager: one StickerPGFragment page per category, plus the
 * custom tab views and their selection indicator. The constructor fills mCategoryList in initTabs,
 * and the list size fixes the page count. Page index doubles as the index into categoriesArray
 * and, plus one, as the category number passed to the fragment. The tab-view helpers build custom
 * tabs with getTabView and later toggle the indicator inside those same views.
 */
package av.codeyadbegir.tajestan.stickers;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import av.codeyadbegir.tajestan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one sticker grid page per category in mCategoryList, in insertion order.
 */
public class StickerPGAdapter extends FragmentPagerAdapter {

    private Context context;
    private List<CategoriesModel> mCategoryList = new ArrayList<>();
    // number of stickers in each category tab
    private int[] categoriesArray = new int[]{34, 35, 24, 54, 21, 58};

    public StickerPGAdapter(FragmentManager fm, Context c) {
        super(fm);
        context = c;
        initTabs();
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 becomes category 1 with 34 stickers, and position 5 becomes category 6 with
        // 58. getCount must never exceed categoriesArray.length, or this index overflows.
        return StickerPGFragment.newInstance(position + 1, categoriesArray[position]);
    }

    @Override
    public int getCount() {
        // Six after initTabs, which matches the six entries of categoriesArray.
        return mCategoryList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCategoryList.get(position).mCategoryName;
    }

    public View getTabView(int position) {
        // Inflated with a null parent because TabLayout attaches the view once it is set as a
        // tab's custom view.
        View v = LayoutInflater.from(context).inflate(R.layout.sticker_tabs_item_view, null);
        TextView tv = v.findViewById(R.id.tabItemViewText);
        tv.setText(mCategoryList.get(position).mCategoryName);
        ImageView img = v.findViewById(R.id.tabItemViewImage);
        img.setImageResource(mCategoryList.get(position).mCategoryIcon);
        return v;
    }

    /**
     * Expects the tab at this position to carry a custom view from getTabView; the indicator only
     * exists in that layout.
     */
    public void setOnSelectView(TabLayout tabLayout, int position) {
        TabLayout.Tab selectionTab = tabLayout.getTabAt(position);
        View view = selectionTab.getCustomView();
        ImageView mImageView = view.findViewById(R.id.tabItemViewIndicator);
        mImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Counterpart of setOnSelectView with the same precondition; INVISIBLE hides the indicator but
     * keeps its space, so the tab does not shift.
     */
    public void setUnSelectView(TabLayout tabLayout, int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        View view = tab.getCustomView();
        ImageView mImageView = view.findViewById(R.id.tabItemViewIndicator);
        mImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Insertion order is tab order. Entry n must stay aligned with categoriesArray[n] and with the
     * asset folder c_(n+1).
     */
    private void initTabs() {
        mCategoryList.add(new CategoriesModel(context.getString(R.string.sc_1), R.drawable.c_1, StickerCategoriesType.ONE));
        mCategoryList.add(new CategoriesModel(context.getString(R.string.sc_2), R.drawable.c_2, StickerCategoriesType.TWO));
        mCategoryList.add(new CategoriesModel(context.getString(R.string.sc_3), R.drawable.c_3, StickerCategoriesType.THREE));
        mCategoryList.add(new CategoriesModel(context.getString(R.string.sc_4), R.drawable.c_4, StickerCategoriesType.FOUR));
        mCategoryList.add(new CategoriesModel(context.getString(R.string.sc_5), R.drawable.c_5, StickerCategoriesType.FIVE));
        mCategoryList.add(new CategoriesModel(context.getString(R.string.sc_6), R.drawable.c_6, StickerCategoriesType.SIX));
    }


    /**
     * Holds the label, icon resource and category type for one tab; the adapter reads only the
     * name and icon.
     */
    class CategoriesModel {
        private int mCategoryIcon;
        private String mCategoryName;
        private StickerCategoriesType mCategoryType;
        CategoriesModel(String categoryName, int categoryIcon, StickerCategoriesType categoryType) {
            mCategoryName = categoryName;
            mCategoryIcon = categoryIcon;
            mCategoryType = categoryType;
        }
    }

}
