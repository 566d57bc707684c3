/*
 * Keeps the spinner list of the selected category's path. Entry 0 is the app name, followed by
 * each ancestor from the root down to the selected category. UpdateToUUID collects the chain
 * leaf-first into itemsList, Redraw copies it into the adapter in reverse, and GetUUIDByPosition
 * maps a spinner position back to a category.
 */
package com.ixvidex.qqformulas.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.ixvidex.qqformulas.R;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.data.Category;

import java.util.ArrayList;

/**
 * Класс-адаптер для поддержки выпадающего списка иерархии разделов.
 */
public class ActionBarAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private ArrayList<Category> itemsList = new ArrayList<Category>();

    public ActionBarAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        String aname = this.getContext().getResources().getString(R.string.app_name);
        this.add(aname);
    }

    public int Update(){
        return UpdateToUUID(Storage.getSelectedCategoryUUID());
    }

    protected int UpdateToUUID(String uuid){
        itemsList.clear();
        if (uuid != null && uuid.length()>0){
            DBCategory dbCat = DBCategory.GetInstance();
            String parentUUID = null;
            // Walks parent links upward until a category has no parent UUID or a lookup returns
            // null. A null or empty uuid leaves the list empty, so only the app name shows.
            for(Category category = dbCat.GetItemByUUID(uuid); category != null; category = dbCat.GetItemByUUID(parentUUID)){
                itemsList.add(category);
                parentUUID = category.getParentUUID();
                if (parentUUID == null || parentUUID.length()<=0) break;
            }
        }

        return Redraw();
    }

    public int Redraw() {
        this.clear();
        String aname = this.getContext().getResources().getString(R.string.app_name);
        this.add(aname);
        for(int qq = itemsList.size()-1; qq >= 0; qq--){
            this.add(itemsList.get(qq).getName());
        }
        // The count includes the app-name entry, so an empty chain gives 1.
        return itemsList.size() + 1;
    }

    public String GetUUIDByPosition(int pos) {
        // With itemsList [leaf, parent, root], position 1 gives root (index 2) and position 3
        // gives leaf (index 0); position 0 gives "".
        if (pos == 0 || pos > itemsList.size()) return "";
        return itemsList.get(itemsList.size() - pos).getUUID();
    }
}
