/*
 * Supplies the ViewPager's pages. In portrait, page 0 is the category browser and formula pages
 * follow; in landscape every page is a formula page. Formula page data lives in Storage's list,
 * and getCount derives the page count from it. Fragments are registered in a SparseArray between
 * instantiateItem and destroyItem, and this registry feeds page titles and the refresh pass in
 * UpdateFormulaPages.
 */
package com.ixvidex.qqformulas.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ixvidex.qqformulas.MainActivity;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.data.FormulaPageData;
import com.ixvidex.qqformulas.ui.fragment.CategoryFragment;
import com.ixvidex.qqformulas.ui.fragment.FormulaFragment;
import com.ixvidex.qqformulas.ui.fragment.ViewFragment;

import java.util.ArrayList;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter{

    protected MainActivity activity;
    /**
     * Holds only fragments currently instantiated by the pager, keyed by pager position.
     */
    protected SparseArray<ViewFragment> fragments;

    public SectionsPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);
        this.fragments = new SparseArray<ViewFragment>();
        this.activity = activity;
    }

    public Context getContext() {return this.activity;}
    public MainActivity getActivity() {return this.activity;}

    @Override
    public Fragment getItem(int position) {
        if (position == 0 && !this.activity.isLandscape()) { // not landscape (portrait and other)
            return CategoryFragment.newInstance();
        }
        else {
            return FormulaFragment.newInstance(this, position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        ViewFragment fragment = (ViewFragment) super.instantiateItem(container, position);
        // Registering here, rather than in getItem, also covers fragments the pager restores from
        // saved state.
        this.fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        // Unregisters before the base class removes the fragment, so lookups do not return a
        // destroyed page.
        this.fragments.delete(position);
        super.destroyItem(container, position, object);
    }

    public void AddFormulaPage(FormulaPageData data) {
        ArrayList<FormulaPageData>fpd = Storage.getFormulaPagesData();
        // Inserting at index 0 makes the new page the first formula page and shifts every existing
        // one right by one. The registered formula fragments are therefore re-initialised after
        // the count change.
        fpd.add(0, data);
        this.notifyDataSetChanged();
        this.UpdateFormulaPages();
    }

    public void DeleteFormulaPage(int position) {
        ArrayList<FormulaPageData>fpd = Storage.getFormulaPagesData();
        // position indexes the data list, not the pager.
        if (position >= 0 && position < fpd.size()) {
            // Detaching and reattaching the adapter makes the pager rebuild its pages for the
            // shortened list.
            this.activity.GetViewPager().setAdapter(null);
            fpd.remove(position);
            this.activity.GetViewPager().setAdapter(this);
            this.UpdateFormulaPages();
        }
    }

    public ViewFragment getRegisteredFragment(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        int cc = Storage.getFormulaPagesData().size();
        // Portrait adds the category page. For example, 3 formula pages give 4 pages in portrait
        // and 3 in landscape.
        if (!this.activity.isLandscape()) ++cc;
        return cc;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        // The title is null for a page whose fragment is not currently instantiated.
        ViewFragment vf = this.fragments.get(position);
        if (vf != null) {
            title = vf.getTitle();
        }
        return title;
    }

    public void UpdateFormulaPages() {
        int cnt = this.getCount();
        // Starts at 1 in portrait to skip the category page.
        int start = (this.activity.isLandscape()) ? 0 : 1;
        for (int qq = start; qq < cnt; ++qq) {
            ViewFragment vf = this.getRegisteredFragment(qq);
            if (vf instanceof FormulaFragment) {
                ((FormulaFragment) vf).ReInit();
            }
        }
    }

}
