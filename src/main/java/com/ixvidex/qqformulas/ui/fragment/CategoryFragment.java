/*
 * Builds a ListView backed by CategoryListItemAdapter. A tap hands the row's UUID to Navigation.
 * The context menu's delete removes the category entry and any formula it points to, starts an
 * upload and reloads the list. Update is the hook other code calls to refresh the list after the
 * selected category in Storage changes.
 */
package com.ixvidex.qqformulas.ui.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvidex.qqformulas.R;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.DBFormula;
import com.ixvidex.qqformulas.base.SyncData;
import com.ixvidex.qqformulas.controller.Navigation;
import com.ixvidex.qqformulas.data.Category;
import com.ixvidex.qqformulas.ui.adapter.CategoryListItemAdapter;

/**
 * The list of the selected category's children. A tap opens the item, a long press offers to
 * delete it.
 */
public class CategoryFragment extends ViewFragment {

    /**
     * Null until onCreateView runs, which is why Update checks it.
     */
    protected CategoryListItemAdapter adapter = null;

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, so it is returned as the fragment's view.
        ListView list = (ListView) inflater.inflate(R.layout.fragment_category, container, false);
        adapter = new CategoryListItemAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row of an empty category has no UUID.
                String uuid = adapter.getItemUUIDByPos(position);
                if (uuid != null) {
                    Navigation.SelectCategoryListItem(uuid);
                }
            }
        });
        // Lets a long press build the menu in onCreateContextMenu and deliver the choice to
        // onContextItemSelected.
        registerForContextMenu(list);
        return list;
    }

    /**
     * Reloads the list for the category selected in Storage.
     */
    public void Update() {
        if (adapter != null) {
            adapter.Reload();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Rows whose adapter item is null get no menu, so delete is never offered for them.
        if (adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position) != null) {
            getActivity().getMenuInflater().inflate(R.menu.category_item, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_delete) {
            return super.onContextItemSelected(item);
        }
        // The position comes from the long-pressed row, which onCreateContextMenu only offered
        // delete for if its item was not null.
        Category cat = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        DBCategory.GetInstance().DeleteItem(cat.getUUID());
        // A category entry may carry a formula's UUID, and that formula is deleted with it;
        // entries without one leave the formula table alone.
        if (cat.getItemUUID() != null) {
            DBFormula.GetInstance().DeleteItem(cat.getItemUUID());
        }
        // The upload starts after both deletions, so it sees them.
        new SyncData().doUploadNewDataToServer();
        // Reloads for Storage's selected category, so the removed row disappears.
        Update();
        return true;
    }
}
