/*
 * Keeps a checked flag on an ImageView. performClick flips it through toggle and setChecked, which
 * refreshes the drawable state so onCreateDrawableState can add state_checked, and then tells the
 * listener.
 */
package com.ixvidex.libs.ui;

import android.content.Context;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * A check box drawn by its picture alone: a tap toggles it, and the picture is given the checked
 * state, so a selector shows checked and unchecked apart.
 */
public class ImageCheckBox extends ImageView implements Checkable {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ImageCheckBox buttonView, boolean isChecked);
	}

	/**
	 * The one extra state that is merged in while the box is checked.
	 */
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked = false;
	private OnCheckedChangeListener listener = null;

	public ImageCheckBox(Context context) {
		super(context);
		// Without this the view ignores touches, so they never reach performClick.
		setClickable(true);
	}

	public void setButtonDrawable(int resId) {
		setImageResource(resId);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * The listener is told only when the state changes.
	 */
	@Override
	public void setChecked(boolean isChecked) {
		if (checked == isChecked) return;
		checked = isChecked;
		// Makes the view rebuild its drawable state, which calls onCreateDrawableState with the
		// new flag.
		refreshDrawableState();
		if (listener != null) listener.onCheckedChanged(this, checked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		toggle();
		// The state is flipped before the click listeners run, so they see the new value.
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is asked for, so there is room to merge the single checked state.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
