/*
 * Lists the child categories of the category selected in Storage, one row per child.
 * setSelectedUUID loads the children from DBCategory, and Reload repeats this before notifying the
 * list. getView picks one of three layouts per row: image only, full text with an optional image,
 * or an empty placeholder when there are no children. Images load asynchronously through
 * ImageLoader from the server base URL, and the callback stretches the image view once the bitmap
 * arrives.
 */
package com.ixvidex.qqformulas.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.libs.imageloader.ImageLoader;
import com.ixvidex.libs.ui.StretchyImageView;
import com.ixvidex.qqformulas.R;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.data.Category;

import java.io.InputStream;
import java.util.List;

/**
 * Адаптер для отображения списка разделов.
 */
public class CategoryListItemAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Records the UUID last passed to setSelectedUUID; onDestroy resets it to "".
     */
    private String parentUUID = "";
    private List<Category> listItems;

    /**
     * Конструктор.
     * @param context контекст запускающего приложения.
     */
    public CategoryListItemAdapter(Context context) {
        this.context = context;
        this.listItems = null;
        setSelectedUUID(Storage.getSelectedCategoryUUID());
    }

    @Override
    public int getCount() {
        // An empty child list still reports one row. getItem returns null for that row, and
        // getView turns it into the empty placeholder.
        int cc = listItems.size();
        if (cc == 0) ++cc;
        return cc;
    }

    @Override
    public Category getItem(int position) {
        // Any position at or past the list size, such as the placeholder row 0 of an empty list,
        // yields null.
        return position >= listItems.size() ? null: listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The placeholder row has id 0.
        long l = 0;
        if (position < listItems.size()){
            Category cat = listItems.get(position);
            l = cat.getId();
        }
        return l;
    }

    public String getItemUUIDByPos(int position){
        // The placeholder row has no UUID and gives null.
        String s = null;
        if (position < listItems.size()){
            Category cat = listItems.get(position);
            s = cat.getUUID();
        }
        return s;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused. Each call inflates whichever of the three layouts the item
        // needs.
        Category item = getItem(position);
        RelativeLayout layView;
        if (item != null) {
            // The image-only layout is used only when the view type is "thumb" and the thumb path
            // is non-empty. A "thumb" item without a path falls back to the full layout.
            if (item.getViewType().contentEquals("thumb") && item.getThumb()!=null && item.getThumb().length()>0) {
                layView = CreateThumbViews(item);
            }
            else {
                layView = CreateFullViews(item);
            }
        } else {
            layView = CreateEmptyViews();
        }
        return layView;
    }

    /**
     * Создание полного вида элемента навигации.
     * @param item сам элемент.
     * @return активы созданного View.
     */
    protected RelativeLayout CreateFullViews(Category item) {
        RelativeLayout layView = (RelativeLayout) View.inflate(context, R.layout.category_item, null);
        // Preferences are read for every row, so changed settings apply as soon as rows are
        // rebuilt.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(layView.getContext());
        boolean isHideTitleWI = prefs.getBoolean("pref_hide_title", false);
        boolean isHideDescWI = prefs.getBoolean("pref_hide_desc_wi", false);
        boolean isHideDesc = prefs.getBoolean("pref_hide_desc", false);
        boolean isHideImages = prefs.getBoolean("pref_hide_image", false);
        TextView name = null;
        if (layView.findViewById(R.id.itemName) instanceof TextView) {
            name = (TextView) layView.findViewById(R.id.itemName);
        }
        TextView description = null;
        if (layView.findViewById(R.id.itemDescription) instanceof TextView) {
            description = (TextView) layView.findViewById(R.id.itemDescription);
        }
        StretchyImageView thumb = null;
        if (layView.findViewById(R.id.imageThumb) instanceof StretchyImageView){
            thumb = (StretchyImageView) layView.findViewById(R.id.imageThumb);
        }
        ImageView img = null;
        if (layView.findViewById(R.id.itemIcon) instanceof ImageView){
            img = (ImageView) layView.findViewById(R.id.itemIcon);
        }

        try{

            // Загрузка иконки из активов.
            InputStream is;
            // Rows with an item UUID get the formula icon, and other rows get the category icon.
            // Any exception while opening the asset falls back to the question drawable.
            if (item.getItemUUID() != null && item.getItemUUID().length()>0) {
                is = this.context.getResources().getAssets().open("icons/formula.png");
            } else {
                is = this.context.getResources().getAssets().open("icons/category.png");
            }
            Bitmap myBitmap = BitmapFactory.decodeStream(is);
            is.close();
            img.setImageBitmap(myBitmap);
        }
        catch (Exception e){
            img.setImageResource(R.drawable.question);
        }

        // установка реквизитов.
        name.setText(item.getName());
        // Nulling the reference after hiding it keeps the hide-with-images step below from
        // touching it again.
        if (isHideDesc){
            description.setVisibility(View.GONE);
            description = null;
        }
        else description.setText(item.getDescription());

        // отображение изображений, если они не запрещены в настройках.
        if (!isHideImages && item.getThumb() != null && item.getThumb().length()>0){
            if (isHideDescWI && description!=null) description.setVisibility(View.GONE);
            if (isHideTitleWI && name!=null) name.setVisibility(View.GONE);
            thumb.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = ImageLoader.getInstance(null);
            // The thumb path is appended to the server's address. The callback forwards to
            // onImageLoaded so the view is stretched once the bitmap arrives.
            imageLoader.DisplayImage(Storage.SERVER_BASE_URL + item.getThumb(), thumb, imageLoader.new ILCallback(){
                @Override
                public void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
                    CategoryListItemAdapter.this.onImageLoaded(url, imageView, bitmap);
                }
            });
        }
        else{
            // Without an image the thumb view is removed from the layout, so the text uses the
            // row.
            thumb.setVisibility(View.GONE);
        }
        layView.invalidate();
        return layView;
    }

    /**
     * Создание сокращённого вида элемента для отображения только картинки.
     * @param item сам элемент.
     * @return активы созданного View.
     */
    protected RelativeLayout CreateThumbViews(Category item){
        // This layout holds only the image, so no preferences are consulted here.
        RelativeLayout layView = (RelativeLayout) View.inflate(this.context, R.layout.category_item_thumb, null);
        StretchyImageView view = null;
        if (layView.findViewById(R.id.imageThumb) instanceof StretchyImageView) {
            view = (StretchyImageView) layView.findViewById(R.id.imageThumb);
        }
        ImageLoader imageLoader = ImageLoader.getInstance(null);
        imageLoader.DisplayImage(Storage.SERVER_BASE_URL + item.getThumb(), view, imageLoader.new ILCallback(){
            @Override
            public void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
                CategoryListItemAdapter.this.onImageLoaded(url, imageView, bitmap);
            }
        });
        return layView;
    }

    /**
     * Создание пустного вида элемента, когда не возможно ничего другое.
     * @return созданное активы View.
     */
    protected RelativeLayout CreateEmptyViews() {
        return (RelativeLayout) View.inflate(context, R.layout.category_item_empty, null);
    }

    /**
     * Событие загрузки изображения.
     * @param url ссылка на изображение.
     * @param imageView активы view изображения.
     * @param bitmap само изображение.
     */
    protected void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
        // The cast relies on both callers passing a StretchyImageView. Stretching is switched on
        // only after the bitmap has arrived.
        StretchyImageView siw = (StretchyImageView)imageView;
        siw.setStretchState(true);
        imageView.invalidate();
    }

    /**
     * Деструктор.
     */
    public void onDestroy(){
        context = null;
        parentUUID = "";
        // After this, listItems is null until setSelectedUUID runs again.
        if (listItems != null) listItems.clear();
        listItems = null;
    }

    /**
     * Перечитать список отображаемых разделов для только что выделенного.
     */
    public void Reload(){
        setSelectedUUID(Storage.getSelectedCategoryUUID());
        notifyDataSetChanged();
    }

    /**
     * установить выделение для UUID раздела.
     * @param uuid UUID выделенного раздела.
     */
    protected void setSelectedUUID(String uuid){
        parentUUID = uuid;
        listItems = null;
        // If the selected UUID is null or not found, null is passed as the parent UUID. The list
        // then holds whatever DBCategory returns for a null parent.
        Category category = DBCategory.GetInstance().GetItemByUUID(parentUUID);
        listItems = DBCategory.GetInstance().GetCategoriesByParentUUID ( (category != null) ? category.getUUID() : null );
    }
}
