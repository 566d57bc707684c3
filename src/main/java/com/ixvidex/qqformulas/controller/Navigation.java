/*
 * Static navigation controller for MainActivity. It moves between the category list and formula
 * pages through the activity's ViewPager and page adapter, and keeps the selected category UUID
 * and page in Storage. storeMainActivity must run before any other method, because each of them
 * reads the stored activity. In portrait, pager item 0 is the category list and formula pages
 * follow it. In landscape, the list is a separate fragment and formula pages start at pager item
 * 0.
 */
package com.ixvidex.qqformulas.controller;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.ixvidex.qqformulas.MainActivity;
import com.ixvidex.qqformulas.R;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.data.Category;
import com.ixvidex.qqformulas.data.FormulaPageData;
import com.ixvidex.qqformulas.ui.adapter.ActionBarAdapter;
import com.ixvidex.qqformulas.ui.adapter.CategoryListItemAdapter;
import com.ixvidex.qqformulas.ui.adapter.SectionsPagerAdapter;
import com.ixvidex.qqformulas.ui.fragment.CategoryFragment;
import com.ixvidex.qqformulas.ui.fragment.ViewFragment;

public class Navigation {
	/**
	 * Shared by every static method and null until storeMainActivity sets it.
	 */
	protected static MainActivity activity;
	protected static ActionBarAdapter menuAdapter;
	protected static CategoryListItemAdapter listAdapter;
	
	/**
	 * The argument is ignored and nothing is stored; state comes only from storeMainActivity.
	 */
	public Navigation(Activity act) {
	}
	
	public static void storeMainActivity(Activity act) {
		activity = (MainActivity) act;
	}
	
	/**
	 * Any exception, a failed cast included, is printed and swallowed, so a missing list view
	 * never stops the caller.
	 */
	public static void UpdateCategoryListItem() {
		try {				
			final CategoryFragment catFragment = (CategoryFragment) GetCategoryFragment();
			if (catFragment != null) {
				catFragment.Update();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the linked formula when the category has an item UUID, and then the stored selection
	 * stays as it was. Otherwise it stores itemUUID, which may be empty, returns to the list and
	 * refreshes the list and the top menu. Reselecting the current UUID does nothing. itemUUID
	 * must not be null because equals is called on it.
	 */
	public static void SelectCategoryListItem(String itemUUID) {
		if (!itemUUID.equals(Storage.getSelectedCategoryUUID())) {
			try {				
				if (itemUUID.length() > 0) {
					Category cat = DBCategory.GetInstance().GetItemByUUID(itemUUID);
					if (cat.getItemUUID() != null && cat.getItemUUID().length() > 0) {
						ShowFormula(cat.getItemUUID());
						return;
					}
				}
				Storage.setSelectedCategoryUUID(itemUUID);
    		
				SwitchToCategoryList();
				final CategoryFragment catFragment = (CategoryFragment) GetCategoryFragment();
				if (catFragment != null) {				
    			catFragment.Update();
    			
					int len = activity.GetTopMenuAdapter().Update();
					// The menu's entry count picks its last entry: three entries select index 2,
					// and an empty menu selects 0.
					activity.GetTopMenu().setSelectedNavigationItem(len > 0 ? len - 1 : 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

  public static void SwitchToCategoryList() {
		final ViewPager vp = activity.GetViewPager();
		final int nCurItem = vp.getCurrentItem();
  	if (nCurItem > 0) {
  		vp.setCurrentItem(0);
  	}
	}

	public static void ShowFormula(String linkUUID) {
		
		final FormulaPageData fpd = new FormulaPageData(linkUUID);
		activity.getPageAdapter().AddFormulaPage(fpd);
		// The new page is shown at item 1 in portrait, since item 0 holds the category list, and
		// at item 0 in landscape.
		activity.GetViewPager().setCurrentItem(activity.isLandscape() ? 0 : 1);
	}

  /**
   * position is a formula index in the page adapter, not a pager item. The pager moves to item 0
   * before that page is deleted.
   */
  public static void HideFormula(int position) {
		final ViewPager vp = activity.GetViewPager();
		final int nCurItem = vp.getCurrentItem();
  	if (nCurItem > 0) {
			vp.setCurrentItem(0);
  	}
		activity.getPageAdapter().DeleteFormulaPage(position);
	}

  public static void CloseCurrentFormulaPage() {    	
		// Selected page 2 gives formula index 1. In landscape, page 0 gives -1, which becomes 0
		// when the adapter has pages. An index out of range closes nothing.
		int formulaIndex = Storage.getSelectedPage() - 1;
		if (activity.isLandscape() && formulaIndex < 0 && activity.getPageAdapter().getCount() > 0) formulaIndex++;
		if (formulaIndex >= 0 && formulaIndex < activity.getPageAdapter().getCount()) {						
  		HideFormula(formulaIndex);
		}
	}

  /**
   * Either branch may return null. Callers cast the result to CategoryFragment.
   */
  public static ViewFragment GetCategoryFragment() {
		ViewFragment fragment = null;
		if (activity.isLandscape()) {
			fragment = (ViewFragment) activity.getFragmentManager().findFragmentById(R.id.categoryListFragment);
		}
		else {
			final ViewPager vp = activity.GetViewPager();
			fragment = ((SectionsPagerAdapter)vp.getAdapter()).getRegisteredFragment(0);			
		}
		return fragment;
	}
	
	// Returns true when the back press should close the app
	public static boolean OnBackClickToExit() {
		boolean result = false;
		final ViewPager vp = activity.GetViewPager();		
		try {
			// In portrait, back on a formula page returns to the list and deletes that page, and
			// the app does not exit.
			if (!activity.isLandscape()) {
				final int nCurItem = vp.getCurrentItem();
				if (nCurItem > 0) {
					vp.setCurrentItem(0);
					// In portrait pager item 2 is formula page 1.
					HideFormula(nCurItem - 1);
					return result;
				}
			}
			// At the root category, back exits. Elsewhere it selects the parent category.
			if (Storage.isSelectedRootCategory())
				result = true;
			else {
				String parentUUID = GetParentUUID();
				SelectCategoryListItem(parentUUID);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while navigating back lets the app exit.
			result = true;
		}
		return result;
	}

	/**
	 * Two lookups, first the selected category and then its parent. The result is "" when nothing
	 * is selected or no parent is found.
	 */
	public static String GetParentUUID() {
		String s = "";
		String uuid = Storage.getSelectedCategoryUUID();
		if (uuid != null && uuid.length() > 0) {
			Category cat = DBCategory.GetInstance().GetItemByUUID(uuid);
			cat = DBCategory.GetInstance().GetItemByUUID(cat != null ? cat.getParentUUID() : null);
			s = cat != null ? cat.getUUID() : "";
		}
		return s;
	}

	public static boolean IsAuthorized() {
		// A stored user id above zero counts as signed in.
		return Storage.getUserId() > 0;
	}

}
