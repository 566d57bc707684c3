/*
 * Shows one formula page inside a pager: it finds the page's stored data and formula by position,
 * then builds one of three layouts. The full layout is a table of input and output rows, the image
 * layout places input and output widgets over a picture at relative positions, and the empty
 * layout shows a not-found notice. The fields map, keyed by variable name, links each built widget
 * to its parameter. saveVariables copies inputs from fields into the page's variables, BTMath runs
 * the formula's script over them, and restoreVariables writes results back into the output
 * widgets. onStart and onStop move values between widgets and page data and keep the scroll
 * position, and image-layout widgets are built only after a layout pass, since their sizes come
 * from the measured image width.
 */
package com.ixvidex.qqformulas.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvidex.libs.BTDialogs;
import com.ixvidex.libs.BTUtils;
import com.ixvidex.libs.BTValidate;
import com.ixvidex.libs.imageloader.ImageLoader;
import com.ixvidex.libs.math.BTMath;
import com.ixvidex.libs.math.BTVariables;
import com.ixvidex.libs.ui.ImageCheckBox;
import com.ixvidex.libs.ui.StretchyImageView;
import com.ixvidex.qqformulas.R;
import com.ixvidex.qqformulas.base.DBFormula;
import com.ixvidex.qqformulas.base.DBFormulaParam;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.controller.Navigation;
import com.ixvidex.qqformulas.data.Formula;
import com.ixvidex.qqformulas.data.FormulaPageData;
import com.ixvidex.qqformulas.data.FormulaParam;
import com.ixvidex.qqformulas.ui.adapter.SectionsPagerAdapter;
import com.ixvidex.qqformulas.ui.view.ComboList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lint's right-to-left warning is suppressed because ApplyAlign and CreateVariablesOnImageView set
 * Gravity.LEFT and Gravity.RIGHT rather than START and END.
 */
@SuppressLint("RtlHardcoded")
public class FormulaFragment extends ViewFragment {

    /**
     * Keeps onGlobalLayoutListener from being registered twice. UpdateImageView sets it when
     * registering, and the listener itself or onDestroy clears it once removed.
     */
    private boolean isSetGlobalListener = false;
    /**
     * Index into Storage.getFormulaPagesData(), already adjusted by the constructor; every
     * page-data lookup in this class uses it.
     */
    protected int position = 0;

    SectionsPagerAdapter adapter = null;
    protected ScrollView rootView = null;
    protected ImageButton closeFormulaButton = null;
    protected LinearLayout formulaDataContent = null;
    protected LinearLayout formulaLayout = null;
    protected RelativeLayout formulaField = null;
    protected TextView description = null;
    protected TextView partName1 = null;
    protected TableLayout inputParams = null;
    protected StretchyImageView imageFormula = null;
    protected Button calculateButton = null;
    protected TextView partName2 = null;
    protected TableLayout outputParams = null;
    /**
     * Variable name to widget: EditText, CheckBox, ImageCheckBox, ComboList, Button or output
     * TextView. RecreateContent clears it, and the image layout checks it so repeated layout
     * passes do not create a second widget for a name. If two params share a name, the later put
     * replaces the earlier widget and only that one is read.
     */
    protected Map<String, Object> fields = new HashMap<>();
    protected Bitmap imageBitmap = null;
    /**
     * 0 means empty layout, 1 the full table layout, 2 the image layout; UpdateViews compares
     * against it so the layout is rebuilt only when the needed kind changes.
     */
    protected int ViewType = 0;
    protected String UID = UUID.randomUUID().toString();

    /**
     * The title carries the raw pager position, before the constructor's landscape adjustment.
     */
    public static FormulaFragment newInstance(SectionsPagerAdapter adapter, int position) {
        FormulaFragment fragment = new FormulaFragment(adapter, position);
        fragment.setTitle("Formula list #" + String.valueOf(position));
        return fragment;
    }

    /**
     * Landscape is read from the adapter's activity at construction, so the index is fixed for the
     * fragment's life; in portrait, pager position 3 reads page-data entry 2.
     */
    public FormulaFragment(SectionsPagerAdapter adapter, int position) {
        boolean isLandscape = adapter.getActivity().isLandscape();
        this.adapter = adapter;
        // Outside landscape the page index is shifted by one
        this.position = isLandscape? position : (position-1);
    }

    /**
     * rootView must be assigned before UpdateViews runs, because getPrecision and
     * ShowNotifyAboutEmpty take their context from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ScrollView) inflater.inflate(R.layout.fragment_formula, container, false);
        formulaDataContent = (LinearLayout) rootView.findViewById(R.id.formulaDataContent);
        closeFormulaButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        closeFormulaButton.setOnClickListener(onCloseFormulaClick);

        UpdateViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Resetting ViewType to 0 makes UpdateViews call RecreateContent even when the formula still
     * needs the same layout kind, so every view and the fields map are rebuilt from scratch.
     */
    public void ReInit() {
        ViewType = 0;
        UpdateViews();
    }

    /**
     * Drops all child views and widget references and empties fields, then inflates the layout for
     * viewType. Any value other than 1 or 2 gives the empty layout with ViewType 0. References not
     * present in the chosen layout stay null, which UpdateFullView and UpdateImageView check
     * before use.
     */
    public void RecreateContent(int viewType) {
        formulaDataContent.removeAllViews();
        formulaLayout = null;
        formulaField = null;
        description = null;
        partName1 = null;
        inputParams = null;
        imageFormula = null;
        partName2 = null;
        outputParams = null;
        fields.clear();
        // Full table layout: description, two section titles, the input and output tables and an
        // optional image.
        if (viewType == 1) {
            formulaLayout = (LinearLayout) LayoutInflater.from(adapter.getContext()).inflate(R.layout.fragment_formula_full, rootView, false);
            formulaDataContent.addView(formulaLayout);
            description = (TextView) formulaLayout.findViewById(R.id.formulaDescription);
            partName1 = (TextView) formulaLayout.findViewById(R.id.partName1);
            inputParams = (TableLayout) formulaLayout.findViewById(R.id.inputParamsList);
            imageFormula = (StretchyImageView) formulaLayout.findViewById(R.id.imageFormula);
            partName2 = (TextView) formulaLayout.findViewById(R.id.partName2);
            outputParams = (TableLayout) formulaLayout.findViewById(R.id.outputParamsList);
            if (calculateButton!=null) calculateButton.setOnClickListener(onCalculateClick);
            ViewType = viewType;
        } else if (viewType == 2) {
            formulaLayout = (LinearLayout) LayoutInflater.from(adapter.getContext()).inflate(R.layout.fragment_formula_image, rootView, false);
            formulaDataContent.addView(formulaLayout);
            formulaField = (RelativeLayout) formulaLayout.findViewById(R.id.formulaField);
            description = (TextView) formulaLayout.findViewById(R.id.formulaDescription);
            imageFormula = (StretchyImageView) formulaLayout.findViewById(R.id.imageFormula);
            ViewType = viewType;
        } else {
            formulaLayout = (LinearLayout) LayoutInflater.from(adapter.getContext()).inflate(R.layout.fragment_formula_empty, rootView, false);
            formulaDataContent.addView(formulaLayout);
            description = (TextView) formulaLayout.findViewById(R.id.formulaDescription);
            ViewType = 0;
        }
    }

    /**
     * Restores inputs as well as outputs (restoreInVars true), so values typed before the page
     * stopped reappear in their widgets.
     */
    @Override
    public void onStart() {
        super.onStart();

        FormulaPageData pageData = Storage.getFormulaPagesData().get(position);
        String itemUUID = pageData.getItemUUID();
        List<FormulaParam> formulaParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(itemUUID);
        restoreVariables(pageData, formulaParams, true);

        rootView.setScrollY(pageData.getScrollPos());
    }

    /**
     * Saves inputs before recording scroll; onStart reads both back in the matching order.
     */
    @Override
    public void onStop() {
        super.onStop();

        FormulaPageData pageData = Storage.getFormulaPagesData().get(position);
        String itemUUID = pageData.getItemUUID();
        List<FormulaParam> formulaParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(itemUUID);
        saveVariables(pageData, formulaParams);

        pageData.setScrollPos(rootView.getScrollY());
    }

    /**
     * The pending layout listener is removed first so it cannot build overlay widgets afterwards.
     * After this method fields is null, so no method that touches it may run later.
     */
    @Override
    public void onDestroy() {
        if (rootView!=null) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(onGlobalLayoutListener);
                isSetGlobalListener = false;
            }
        }
        adapter = null;
        rootView = null;
        closeFormulaButton = null;
        formulaDataContent = null;
        formulaLayout = null;
        formulaField = null;
        description = null;
        partName1 = null;
        inputParams = null;
        imageFormula = null;
        calculateButton = null;
        partName2 = null;
        outputParams = null;
        fields.clear();
        fields = null;
        imageBitmap = null;
        ViewType = 0;

        super.onDestroy();
    }

    /**
     * Chooses the layout: a formula whose view type is "thumb" and that has both an image and an
     * image ratio gets layout 2, any other found formula gets layout 1, and a missing formula gets
     * the empty layout plus a notice. For example "thumb" with a null image still uses the table
     * layout. After filling the widgets it recalculates with errors hidden.
     */
    protected void UpdateViews() {
        FormulaPageData pageData = Storage.getFormulaPagesData().get(position);
        String itemUUID = pageData.getItemUUID();
        Formula formula = DBFormula.GetInstance().GetItemByUUID(itemUUID);

        if (pageData!=null && formula!=null) {

            if (formula.getViewType().contentEquals("thumb") && formula.getImage()!=null && formula.getImageRatio()!=null) {
                if (ViewType!=2) RecreateContent(2);
            } else {
                if (ViewType!=1) RecreateContent(1);
            }

            if (ViewType==1) {
                UpdateFullView(pageData, formula);
                // Fills the output rows right away from the current inputs; errors are not shown
                // while building.
                runCalculate(false);
            } else if (ViewType==2) {
                UpdateImageView(pageData, formula);
                // Right after a fresh RecreateContent(2) fields is empty, so this run saves and
                // restores nothing; overlay outputs take their values from page data when
                // CreateVariablesOnImageView builds them.
                runCalculate(false);
            }
        } else {
            RecreateContent(0);
            ShowNotifyAboutEmpty();
        }
    }

    /**
     * Relies on description from the empty layout inflated by RecreateContent(0).
     */
    protected void ShowNotifyAboutEmpty() {
        String txt = rootView.getContext().getResources().getString(R.string.formula_info_not_found);
        description.setText(txt);
        rootView.invalidate();
    }

    /**
     * Needs both tables from the full layout, otherwise does nothing. It clears both tables and
     * rebuilds one row per param: "in" params with varType num, check, list or recalc, and "out"
     * params. Other types are skipped. Each row is tagged with its variable name so onInfoClick
     * can find it from the info button's parent. getType and getVarType must be non-null for every
     * param, since contentEquals is called on them.
     */
    protected void UpdateFullView(FormulaPageData pageData, Formula formula) {
        if (inputParams==null || outputParams==null) return;

        inputParams.removeAllViews();
        outputParams.removeAllViews();

        int prec = getPrecision();

        List<FormulaParam>  formulaParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(formula.getUUID());
        for (int qq=0; qq<formulaParams.size(); qq++) {
            TableRow row;
            FormulaParam fp = formulaParams.get(qq);
            String varName = fp.getName();
            String sAlias = fp.getAlias();
            // For num and out rows unitType is the units text; for list rows it is the JSON source
            // of the list's options.
            String unitsName;
            if (fp.getUnitType()!=null)
                unitsName = fp.getUnitType();
            else
                unitsName = "";
            String sDefValue;
            if (fp.getDefValue() != null)
                sDefValue = BTUtils.FormatOutput(fp.getDefValue(), prec);
            else
                sDefValue = "";
            String desc = fp.getDescription();

            if (fp.getType().contentEquals("in")) {
                if (fp.getVarType().contentEquals("num")) {
                    row = (TableRow) LayoutInflater.from(adapter.getContext()).inflate(R.layout.formula_input_value, inputParams, false);
                    inputParams.addView(row);
                    row.setTag(varName);

                    TextView nameField = (TextView) row.findViewById(R.id.varName);
                    if (sAlias==null) sAlias = varName;
                    nameField.setText(sAlias);
                    EditText edit = (EditText) row.findViewById(R.id.varValue);
                    // The watcher is attached before setText, so setting the initial text already
                    // triggers runCalculate(false), which saves only the rows built so far.
                    edit.addTextChangedListener(onTextInputChanged);
                    fields.put(varName, edit);
                    // A stored value wins over the param's default; a missing default leaves the
                    // field empty.
                    if (pageData.getVariables().containsKey(varName)) {
                        Double val = pageData.getVariables().getAsDouble(varName);
                        edit.setText(BTUtils.FormatOutput(val, prec));
                    } else {
                        edit.setText(sDefValue);
                    }

                    TextView unitsField = (TextView) row.findViewById(R.id.varUnits);
                    // With no units text the view keeps whatever its layout defines.
                    if (unitsName!=null && unitsName.length()>0) unitsField.setText(unitsName);

                    ImageButton infoButton = (ImageButton) row.findViewById(R.id.infoButton);
                    // INVISIBLE rather than GONE keeps the button's space, so rows with and
                    // without a description stay aligned.
                    infoButton.setVisibility( (desc!=null && desc.length()>0)? View.VISIBLE : View.INVISIBLE );
                    infoButton.setOnClickListener(onInfoClick);

                } else if (fp.getVarType().contentEquals("check")) {
                    row = (TableRow) LayoutInflater.from(adapter.getContext()).inflate(R.layout.formula_input_value_check, inputParams, false);
                    inputParams.addView(row);
                    row.setTag(varName);

                    CheckBox check = (CheckBox) row.findViewById(R.id.varValue);
                    if (sAlias==null) sAlias = varName;
                    check.setText(sAlias);
                    // A click listener, not a checked-change listener: only user clicks
                    // recalculate, and errors are shown as a toast, while programmatic setChecked
                    // in restoreVariables does not trigger a calculation.
                    check.setOnClickListener(onCalculateClick);
                    fields.put(varName, check);
                    // Any non-zero default starts the box checked; a stored value is applied only
                    // by restoreVariables with restoreInVars.
                    if (fp.getDefValue()!=null && fp.getDefValue()!=0)  check.setChecked(true);

                    ImageButton infoButton = (ImageButton) row.findViewById(R.id.infoButton);
                    infoButton.setVisibility( (desc!=null && desc.length()>0)? View.VISIBLE : View.INVISIBLE );
                    infoButton.setOnClickListener(onInfoClick);

                } else if (fp.getVarType().contentEquals("list")) {
                    row = (TableRow) LayoutInflater.from(adapter.getContext()).inflate(R.layout.formula_input_value_list, inputParams, false);
                    inputParams.addView(row);
                    row.setTag(varName);

                    TextView nameField = (TextView) row.findViewById(R.id.varName);
                    if (sAlias==null) sAlias = varName;
                    nameField.setText(sAlias);
                    ComboList combo = (ComboList) row.findViewById(R.id.varValue);
                    fields.put(varName, combo);
                    combo.setOnItemSelectedListener(this.onItemSelectedListener);
                    // The selection is chosen by the default value formatted with FormatOutput,
                    // not by the raw number.
                    combo.SetListFromJSONString(unitsName);
                    combo.SetSelectionByKey(sDefValue);

                    ImageButton infoButton = (ImageButton) row.findViewById(R.id.infoButton);
                    infoButton.setVisibility( (desc!=null && desc.length()>0)? View.VISIBLE : View.INVISIBLE );
                    infoButton.setOnClickListener(onInfoClick);

                } else if (fp.getVarType().contentEquals("recalc")) {
                    // A recalc row is not put into fields; its button only triggers
                    // runCalculate(true).
                    row = (TableRow) LayoutInflater.from(adapter.getContext()).inflate(R.layout.formula_input_value_recalc, inputParams, false);
                    inputParams.addView(row);
                    row.setTag(varName);

                    Button bttn = (Button) row.findViewById(R.id.recalc_button);
                    if (sAlias==null) sAlias = varName;
                    bttn.setText(sAlias);
                    bttn.setOnClickListener(onCalculateClick);
                }
            } else if (fp.getType().contentEquals("out")) {
                // Output rows read "alias = value units"; for example alias S with units m and no
                // stored value gives "S = ? m". The variable name stands in when there is no
                // alias.
                RelativeLayout rec = (RelativeLayout) LayoutInflater.from(adapter.getContext()).inflate(R.layout.formula_output_value, outputParams, false);
                outputParams.addView(rec);
                rec.setTag(varName);

                TextView outputField = (TextView) rec.findViewById(R.id.description);
                if (pageData.getVariables().containsKey(varName)) {
                    Double val = pageData.getVariables().getAsDouble(varName);
                    if (sAlias!=null)
                        outputField.setText(sAlias + " = " + BTUtils.FormatOutput(val, prec) + " " + unitsName);
                    else
                        outputField.setText(varName + " = " + BTUtils.FormatOutput(val, prec) + " " + unitsName);
                } else {
                    if (sAlias!=null)
                        outputField.setText(sAlias + " = ? " + unitsName);
                    else
                        outputField.setText(varName + " = ? " + unitsName);
                }
                fields.put(varName, outputField);
                ImageButton infoButton = (ImageButton) rec.findViewById(R.id.infoButton);
                infoButton.setVisibility( (desc!=null && desc.length()>0)? View.VISIBLE : View.INVISIBLE );
                infoButton.setOnClickListener(onInfoClick);
            }
        }

        // The image URL is the formula's image path appended to the server's address.
        if (formula.getImage() != null && formula.getImage().length() > 0) {
            // imageFormula is null when the layout lacked it or it was removed earlier. It is then
            // created and inserted right after the input table: if that table is child 2 the image
            // goes to index 3, and if it is not a direct child indexOfChild gives -1 and the image
            // goes first.
            if (imageFormula == null) {
                imageFormula = new StretchyImageView(rootView.getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int imageIndex = formulaLayout.indexOfChild(inputParams)+1;
                formulaLayout.addView(imageFormula, imageIndex, lp);
            }

            imageFormula.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = ImageLoader.getInstance(null);
            // The callback routes to onImageLoaded, which turns stretching on once the bitmap has
            // arrived.
            imageLoader.DisplayImage(Storage.SERVER_BASE_URL + formula.getImage(), imageFormula, imageLoader.new ILCallback() {
                @Override
                public void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
                    FormulaFragment.this.onImageLoaded(url, imageView, bitmap);
                }
            });
        } else if (imageFormula!=null) {
            formulaLayout.removeView(imageFormula);
            imageFormula = null;
        }

        String desc = formula.getDescription();
        if (desc!=null) {
            description.setText(desc);
            if (description.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) description.getLayoutParams();
                // 30 dp converted to pixels, for example 60 px at a display density of 2.0.
                lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                description.setLayoutParams(lp);
            }
        } else {
            description.setText("");
            // Collapsing the height to 0 hides an empty description without changing its
            // visibility.
            if (description.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) description.getLayoutParams();
                lp.bottomMargin = 0;
                lp.height = 0;
                description.setLayoutParams(lp);
            }
        }
        partName1.setText(rootView.getContext().getResources().getString(R.string.input_params));
        partName2.setText(rootView.getContext().getResources().getString(R.string.output_values));

        rootView.invalidate();
    }

    /**
     * Only imageFormula, a StretchyImageView, is passed here, which makes the cast hold.
     */
    protected void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
        ((StretchyImageView)imageView).setStretchState(true);
        imageView.invalidate();
    }

    /**
     * Finds the first param whose name matches and shows its description in a dialog; nothing is
     * shown if no param matches or its description is null.
     */
    protected void showInfoAboutVariable(String varName) {
        FormulaPageData pageData = Storage.getFormulaPagesData().get(position);
        String itemUUID = pageData.getItemUUID();

        String varDesc=null;
        List<FormulaParam> formulaParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(itemUUID);
        for (int qq=0; qq<formulaParams.size(); qq++) {
            if (formulaParams.get(qq).getName().contentEquals(varName)) {
                varDesc = formulaParams.get(qq).getDescription();
                break;
            }
        }
        if (varDesc!=null) {
            String title = getResources().getString(R.string.value_description);
            BTDialogs.ShowMessage(this, title, varDesc);
        }
    }

    /**
     * Needs imageFormula from the image layout. It applies a 15 dp margin on all sides (45 px at
     * density 3.0) or collapses an empty description, loads the picture, then registers the layout
     * listener once so overlay widgets are built only after the image has a measured width.
     */
    protected void UpdateImageView(FormulaPageData pageData, Formula formula) {
        if (imageFormula==null) return;

        String desc = formula.getDescription();
        if (desc!=null) {
            description.setText(desc);
            if (description.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) description.getLayoutParams();
                int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                lp.rightMargin = i;
                lp.leftMargin = i;
                lp.topMargin = i;
                lp.bottomMargin = i;
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                description.setLayoutParams(lp);
            }
        } else {
            description.setText("");
            if (description.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) description.getLayoutParams();
                lp.rightMargin = 0;
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                lp.height = 0;
                description.setLayoutParams(lp);
            }
        }

        imageFormula.setVisibility(View.VISIBLE);
        ImageLoader imageLoader = ImageLoader.getInstance(null);
        imageLoader.DisplayImage(Storage.SERVER_BASE_URL + formula.getImage(), imageFormula, imageLoader.new ILCallback(){
            @Override
            public void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
                FormulaFragment.this.onImageLoaded(url, imageView, bitmap);
            }
        });

        // Input fields are placed over the image once its size is known
        if (!isSetGlobalListener) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
                isSetGlobalListener = true;
            }
        }
    }

    /**
     * ts is a pixel size, narrowed from long to float by setTextSize.
     */
    protected void ApplyTextSize(TextView field, long ts) {
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
    }

    /**
     * Any value other than "left" or "right", including "center", centres the text; sAlign must be
     * non-null.
     */
    protected void ApplyAlign(TextView field, String sAlign) {
        if(sAlign.contentEquals("left")){
            field.setGravity(Gravity.LEFT);
        } else if (sAlign.contentEquals("right")) {
            field.setGravity(Gravity.RIGHT);
        } else {
            field.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Only EditText and Button fields get the hint; a null text or other view kinds leave it
     * unchanged.
     */
    protected void ApplyHint(TextView field, String sText) {
        if (sText!=null) {
            if (field instanceof EditText || field instanceof Button) {
                field.setHint(sText);
            }
        }
    }

    protected void ApplyColor(TextView field, String sColor) {
        if (sColor!=null) {
            int clr = BTUtils.StringToColor(sColor);
            // Because Color.TRANSPARENT means "no colour" here, fully transparent black cannot be
            // chosen explicitly.
            if (clr != Color.TRANSPARENT) {
                field.setTextColor(clr);
                return;
            }
        }
        // The fallback is opaque black. A colour string that converts to 0 is treated as unset.
        field.setTextColor(Color.BLACK);
    }

    /**
     * Only EditText, Button, ImageCheckBox and ComboList are coloured; other views are left
     * untouched. The fallback is white at alpha 1 of 255, almost invisible, which replaces the
     * widget's default background so the picture shows through.
     */
    protected void ApplyBackColor(View field, String sColor) {
        if (field instanceof EditText || field instanceof Button || field instanceof ImageCheckBox || field instanceof ComboList) {
            if (sColor!=null) {
                int clr = BTUtils.StringToColor(sColor);
                if (clr != Color.TRANSPARENT) {
                    field.setBackgroundColor(clr);
                    return;
                }
            }
            field.setBackgroundColor(Color.argb(1, 255, 255, 255));
        }
    }

    /**
     * Runs from the one-shot layout listener and does nothing unless the image layout is active
     * and position is still inside the page list. Height is derived from the measured width and
     * the formula's ratio rather than measured: width 600 with ratio 0.5 gives 300. Inputs are
     * created once per name; outputs are created or repositioned on every call.
     */
    protected void CreateVariablesOnImageView() {
        List<FormulaPageData> fpds = Storage.getFormulaPagesData();
        if (ViewType == 2 && position < fpds.size()) {
            FormulaPageData pageData = fpds.get(position);
            String itemUUID = pageData.getItemUUID();
            Formula formula = DBFormula.GetInstance().GetItemByUUID(itemUUID);
            List<FormulaParam> formulaParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(formula.getUUID());

            int prec = getPrecision();

            long minx = imageFormula.getLeft();
            long miny = imageFormula.getTop();
            long width = imageFormula.getWidth();
            long height = Math.round(width * formula.getImageRatio());

            for (int qq = 0; qq < formulaParams.size(); qq++) {
                FormulaParam fp = formulaParams.get(qq);

                String varName = fp.getName();
                String sAlias = fp.getAlias();
                String sDefValue;
                if (fp.getDefValue() != null)
                    sDefValue = BTUtils.FormatOutput(fp.getDefValue(), prec);
                else
                    sDefValue = "";
                String sUnitsName;
                if (fp.getUnitType() != null)
                    sUnitsName = fp.getUnitType();
                else
                    sUnitsName = "";

                // Param geometry is relative to the image size; x/y are the centre
                long vw = Math.round(width * fp.getWidth());
                // Example with image left 0, top 0, width 600, height 300 and param x 0.5, y 0.25,
                // width 0.2, height 0.1: vw 120, vh 30, vx 300 - 60 = 240, vy 75 - 15 = 60, text
                // size 24 px. vw / 2 and vh / 2 are integer divisions, so an odd width of 121
                // shifts by 60.
                long vh = Math.round(height * fp.getHeight());
                long vx = Math.round(width * fp.getX() + minx - vw / 2);
                long vy = Math.round(height * fp.getY() + miny - vh / 2);
                // Text height is 80% of the field height.
                long ts = Math.round(vh * 0.8f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) vw, (int) vh);
                params.leftMargin = (int) vx;
                params.topMargin = (int) vy;

                if (fp.getType().contentEquals("in")) {
                    // Existing input widgets are neither moved nor resized on later layout passes;
                    // only output fields get new layout params.
                    if (!fields.containsKey(varName)) {
                        if (fp.getVarType().contentEquals("num")) {
                            EditText edit = new EditText(rootView.getContext());
                            // Widget state is carried by the page variables, not by Android's
                            // saved view state.
                            edit.setSaveEnabled(false);
                            formulaField.addView(edit, params);
                            edit.setTag(varName);
                            fields.put(varName, edit);

                            edit.setPadding(0, 0, 0, 0);
                            // Accepts signed decimal numbers.
                            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            ApplyTextSize(edit, ts);
                            ApplyAlign(edit, fp.getAlign());
                            if (sAlias==null) sAlias = varName;
                            ApplyHint(edit, sAlias);
                            ApplyColor(edit, fp.getTextColor());
                            ApplyBackColor(edit, fp.getBackColor());
                            edit.addTextChangedListener(onTextInputChanged);
                            if (pageData.getVariables().containsKey(varName)) {
                                Double val = pageData.getVariables().getAsDouble(varName);
                                edit.setText(BTUtils.FormatOutput(val, prec));
                            } else {
                                edit.setText(sDefValue);
                            }

                        } else if (fp.getVarType().contentEquals("list")) {
                            ComboList combo = new ComboList(rootView.getContext());
                            combo.setSaveEnabled(false);
                            formulaField.addView(combo, params);
                            combo.setTag(varName);
                            fields.put(varName, combo);

                            combo.setPadding(0, 0, 0, 0);
                            combo.setOnItemSelectedListener(this.onItemSelectedListener);
                            combo.SetListFromJSONString(sUnitsName);
                            combo.SetSelectionByKey(sDefValue);
                            combo.setGravity(Gravity.CENTER);

                            ApplyBackColor(combo, fp.getBackColor());
                            combo.setTextColor(fp.getTextColor());
                        } else if (fp.getVarType().contentEquals("check")) {
                            // The check box is made square with the shorter side and centred in
                            // the box: 120 by 30 gives side 30, leftMargin plus 45 and topMargin
                            // plus 0.
                            int side = Math.min(params.width, params.height);
                            params.leftMargin += (params.width - side) / 2;
                            params.topMargin += (params.height - side) / 2;
                            params.height = side;
                            params.width = side;

                            ImageCheckBox cb = new ImageCheckBox(rootView.getContext());
                            cb.setSaveEnabled(false);
                            cb.setButtonDrawable(R.drawable.checkbox_in_view);
                            formulaField.addView(cb, params);
                            cb.setTag(varName);
                            fields.put(varName, cb);

                            cb.setPadding(0, 0, 0, 0);

                            ApplyBackColor(cb, fp.getBackColor());
                            // Unlike the table layout, a checked-state change listener drives
                            // recalculation here, with errors shown.
                            cb.setOnCheckedChangeListener(this.onCheckStateChanged);
                        } else if (fp.getVarType().contentEquals("recalc")) {
                            Button bttn = new Button(rootView.getContext());
                            bttn.setSaveEnabled(false);
                            formulaField.addView(bttn, params);
                            bttn.setTag(varName);
                            // The recalc button is stored in fields so it is not created twice;
                            // saveVariables ignores it since it reads only text, check and list
                            // widgets.
                            fields.put(varName, bttn);

                            bttn.setPadding(0, 0, 0, 0);
                            bttn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                            ApplyTextSize(bttn, ts);
                            ApplyAlign(bttn, fp.getAlign());
                            if (sAlias==null) sAlias = varName;
                            bttn.setText(sAlias);
                            ApplyColor(bttn, fp.getTextColor());
                            ApplyBackColor(bttn, fp.getBackColor());
                            bttn.setOnClickListener(this.onCalculateClick);
                        }
                    }
                } else if (fp.getType().contentEquals("out")) {
                    TextView outputField;
                    // A reused output field gets the new position, and its size, alignment and
                    // colours are applied again on each pass.
                    if (fields.containsKey(varName)) {
                        outputField = (TextView) fields.get(varName);
                        outputField.setLayoutParams(params);
                    } else {
                        outputField = new TextView(rootView.getContext());
                        formulaField.addView(outputField, params);
                        outputField.setTag(varName);
                        fields.put(varName, outputField);
                    }
                    outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                    // getAlign must be non-null for output params.
                    if (fp.getAlign().contentEquals("left")) {
                        outputField.setGravity(Gravity.LEFT);
                    } else if (fp.getAlign().contentEquals("right")) {
                        outputField.setGravity(Gravity.RIGHT);
                    } else {
                        outputField.setGravity(Gravity.CENTER);
                    }
                    int clr;
                    // clr is assigned inside the condition. Only a result other than
                    // Color.TRANSPARENT is applied.
                    if (fp.getTextColor() != null && (clr = BTUtils.StringToColor(fp.getTextColor())) != Color.TRANSPARENT) {
                        outputField.setTextColor(clr);
                    } else {
                        outputField.setTextColor(Color.BLACK);
                    }
                    if (fp.getBackColor() != null && (clr = BTUtils.StringToColor(fp.getBackColor())) != Color.TRANSPARENT) {
                        outputField.setBackgroundColor(clr);
                    } else {
                        // The same near-transparent white fallback as ApplyBackColor.
                        outputField.setBackgroundColor(Color.argb(1, 255, 255, 255));
                    }

                    if (pageData.getVariables().containsKey(varName)) {
                        Double val = pageData.getVariables().getAsDouble(varName);
                        // The image layout shows the bare value or "?", without alias or units,
                        // the same form restoreVariables uses for ViewType 2.
                        outputField.setText(BTUtils.FormatOutput(val, prec));
                    } else {
                        outputField.setText("?");
                    }
                }
            }
        }
    }

    /**
     * Copies the inputs from widgets into the page variables, runs the formula's script over them
     * and treats a non-null return as error text. On error all outputs are removed so they show
     * "?". Restoring with restoreInVars false leaves the inputs alone; rewriting an EditText here
     * would re-enter afterTextChanged and reformat text the user is typing.
     */
    protected void runCalculate(boolean showError) {

        FormulaPageData pageData = Storage.getFormulaPagesData().get(position);
        String itemUUID = pageData.getItemUUID();
        Formula formula = DBFormula.GetInstance().GetItemByUUID(itemUUID);
        List<FormulaParam> formulaParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(itemUUID);

        BTVariables vars = pageData.getVariables();
        saveVariables(pageData, formulaParams);

        BTMath math = new BTMath();
        math.setVariables(vars);
        String err = math.execute(formula.getMath(), true);
        if (err!=null) {
            if (showError)
                Toast.makeText(rootView.getContext(), err, Toast.LENGTH_SHORT).show();
            clearOutVariables(pageData, formulaParams);
        }

        restoreVariables(pageData, formulaParams, false);
    }

    /**
     * Removes only "out" variables, so inputs survive a failed calculation.
     */
    protected void clearOutVariables(FormulaPageData pageData, List<FormulaParam> formulaParams) {
        BTVariables vars = pageData.getVariables();
        for (int qq=0; qq<formulaParams.size(); qq++) {
            FormulaParam fp = formulaParams.get(qq);
            if (fp.getType().contentEquals("out")) {
                String varName = fp.getName();
                if (vars.containsKey(varName)) vars.remove(varName);
            }
        }
    }

    /**
     * Reads only "in" params that have a widget in fields. Text that is not a number, such as an
     * empty field, removes the variable; text that passes validation but fails parsing stores
     * null. Check boxes store 1.0 or 0.0, and a list stores its selected key parsed as a number
     * under the same rules.
     */
    protected void saveVariables(FormulaPageData pageData, List<FormulaParam> formulaParams) {
        BTVariables vars = pageData.getVariables();
        for (int qq=0; qq<formulaParams.size(); qq++) {
            FormulaParam fp = formulaParams.get(qq);
            if (fp.getType().contentEquals("in")) {
                String varName = fp.getName();
                if (fields.containsKey(varName)) {
                    if (fields.get(varName) instanceof EditText) {
                        EditText et = (EditText) fields.get(varName);
                        if (et!=null) {
                            String str = et.getText().toString();
                            if (BTValidate.isNumber(str)) {
                                try {
                                    Double val = Double.parseDouble(str);
                                    vars.put(varName, val);
                                } catch (Exception e) {
                                    vars.put(varName, null);
                                }
                            } else {
                                vars.remove(varName);
                            }
                        }
                    } else if (fields.get(varName) instanceof CheckBox) {
                        CheckBox cb = (CheckBox) fields.get(varName);
                        if (cb!=null) {
                            Double dd = (cb.isChecked()? 1.0 : 0.0);
                            vars.put(varName, dd);
                        }
                    } else if (fields.get(varName) instanceof ImageCheckBox) {
                        ImageCheckBox icb = (ImageCheckBox) fields.get(varName);
                        if (icb!=null) {
                            Double dd = (icb.isChecked()? 1.0 : 0.0);
                            vars.put(varName, dd);
                        }
                    } else if (fields.get(varName) instanceof ComboList) {
                        ComboList combo = (ComboList) fields.get(varName);
                        if (combo!=null) {
                            String key = combo.GetSelectedItemKey();
                            if (BTValidate.isNumber(key)) {
                                try {
                                    Double val = Double.parseDouble(key);
                                    vars.put(varName, val);
                                } catch (Exception e) {
                                    vars.put(varName, null);
                                }
                            } else {
                                vars.remove(varName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes every output widget from the stored variables: "alias = value units" or "alias = ?"
     * in the table layout, the bare value or "?" in the image layout, and nothing in the empty
     * layout. When restoreInVars is set, text fields and check boxes also get their stored value
     * or else the param's default; list widgets are not restored here.
     */
    protected void restoreVariables(FormulaPageData pageData, List<FormulaParam> formulaParams, boolean restoreInVars) {
        BTVariables vars = pageData.getVariables();
        int prec = getPrecision();
        for (int qq=0; qq<formulaParams.size(); qq++) {
            FormulaParam fp = formulaParams.get(qq);
            if (fp.getType().contentEquals("out")) {
                String varName = fp.getName();
                String sAlias = fp.getAlias();
                String unitsName;
                if (fp.getUnitType()!=null)
                    unitsName = fp.getUnitType();
                else
                    unitsName = "";
                if (fields.containsKey(varName)) {
                    TextView tv = (TextView) fields.get(varName);
                    if (tv!=null) {
                        Double val=null;
                        if (vars.containsKey(varName)) {
                            val = vars.getAsDouble(varName);
                        }
                        if (ViewType == 1) {
                            if (val != null) {
                                if (sAlias==null) sAlias = varName;
                                tv.setText(sAlias + " = " + BTUtils.FormatOutput(val, prec) + " " + unitsName);
                            } else {
                                if (sAlias==null) sAlias = varName;
                                tv.setText(sAlias + " = ?");
                            }
                        } else if (ViewType == 2) {
                            if (val != null) {
                                tv.setText(BTUtils.FormatOutput(val, prec));
                            } else {
                                tv.setText("?");
                            }
                        }
                    }
                }
            }
            if (restoreInVars) {
                if (fp.getType().contentEquals("in")) {
                    String varName = fp.getName();
                    if (fields.containsKey(varName)) {
                        if (fields.get(varName) instanceof EditText) {
                            EditText et = (EditText) fields.get(varName);
                            if (et!=null) {
                                if (vars.containsKey(varName)) {
                                    Double val = vars.getAsDouble(varName);
                                    // A variable stored as null clears the field rather than
                                    // falling back to the default.
                                    et.setText(val!=null? BTUtils.FormatOutput(val, prec) : "");
                                } else {
                                    et.setText(fp.getDefValue()!=null? BTUtils.FormatOutput(fp.getDefValue(), prec) : "");
                                }
                            }
                        } else if (fields.get(varName) instanceof CheckBox) {
                            CheckBox check = (CheckBox) fields.get(varName);
                            if (check!=null) {
                                if (vars.containsKey(varName)) {
                                    Double val = vars.getAsDouble(varName);
                                    check.setChecked(val != 0);
                                } else {
                                    check.setChecked(fp.getDefValue() != 0);
                                }
                            }
                        } else if (fields.get(varName) instanceof ImageCheckBox) {
                            ImageCheckBox icb = (ImageCheckBox) fields.get(varName);
                            if (icb!=null) {
                                if (vars.containsKey(varName)) {
                                    Double val = vars.getAsDouble(varName);
                                    icb.setChecked(val != 0);
                                } else {
                                    icb.setChecked(fp.getDefValue() != 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the "pref_precision" string preference, defaulting to "3": "5" gives 5, while text
     * that is not an integer falls back to 3. rootView must be set.
     */
    protected int getPrecision () {
        int prec = 3;
        String stored = PreferenceManager.getDefaultSharedPreferences(rootView.getContext()).getString("pref_precision", "3");
        try {
            prec = Integer.valueOf(stored);
        } catch (NumberFormatException ignored) {
        }
        return prec;
    }

    /**
     * The info button's parent is the row that UpdateFullView tagged with the variable name; only
     * the table layout attaches this listener.
     */
    private View.OnClickListener onInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup vv = (ViewGroup) v.getParent();
            String tag = (String)vv.getTag();
            showInfoAboutVariable(tag);
        }
    };

    /**
     * Shared by check boxes and recalc buttons; errors appear as a toast.
     */
    private View.OnClickListener onCalculateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runCalculate(true);
        }
    };

    /**
     * Used only by the image layout's check boxes.
     */
    private ImageCheckBox.OnCheckedChangeListener onCheckStateChanged = new ImageCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ImageCheckBox buttonView, boolean isChecked) {
            runCalculate(true);
        }
    };

    /**
     * Runs after every edit with errors hidden, so a half-typed value such as "-" produces no
     * toast.
     */
    protected TextWatcher onTextInputChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            runCalculate(false);
        }
    };

    private View.OnClickListener onCloseFormulaClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Navigation.CloseCurrentFormulaPage();
        }
    };

    /**
     * A new list selection recalculates without showing errors.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            runCalculate(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {}
    };

    /**
     * Removes itself before building, so the overlay is built once per registration, and clearing
     * the flag lets a later UpdateImageView register again. The rootView check stops work after
     * onDestroy; when the observer is no longer alive the overlay is still built but the flag
     * stays set.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (rootView!=null) {
                ViewTreeObserver vto = rootView.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnGlobalLayoutListener(this);
                    isSetGlobalListener = false;
                }
                CreateVariablesOnImageView();
            }
        }
    };

}
