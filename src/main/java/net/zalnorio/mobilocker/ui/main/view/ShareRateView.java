/*
 * Vertical LinearLayout that builds a list of tappable rows, each inflated from
 * item_share_rate_list with an image, a text and a click listener. Every addItem overload ends in
 * the string-text version, which inflates, fills, attaches and returns the row; the others first
 * resolve a string resource or afterwards set a view id.
 */
package net.zalnorio.mobilocker.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zalnorio.mobilocker.R;

public class ShareRateView extends LinearLayout {

	/**
	 * Set in init, which both constructors call, so it exists before any addItem.
	 */
	private LayoutInflater layoutInflater;

	public ShareRateView(Context context) {
		super(context);
		init();
	}

	public ShareRateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		layoutInflater = LayoutInflater.from(getContext());
	}

	public View addItem(String itemText, int drawableId, OnClickListener onClickListener) {
		// attachToRoot false applies this layout's params but leaves attaching to addView below,
		// so the row is added exactly once.
		View item = layoutInflater.inflate(R.layout.item_share_rate_list, this, false);
		((ImageView) item.findViewById(R.id.share_rate_list_item_image)).setImageResource(drawableId);
		((TextView) item.findViewById(R.id.share_rate_list_item_text)).setText(itemText);
		item.setOnClickListener(onClickListener);
		addView(item);
		return item;
	}
	
	/**
	 * The id is set after the row is already attached; passing the same id twice leaves two rows
	 * sharing it.
	 */
	public View addItem(int id, String itemText, int drawableId, OnClickListener onClickListener) {
		View item = addItem(itemText, drawableId, onClickListener);
		item.setId(id);
		return item;
	}

	public View addItem(int itemTextResId, int drawableId, OnClickListener onClickListener) {
		return addItem(getContext().getResources().getString(itemTextResId), drawableId, onClickListener);
	}
	
	public View addItem(int id, int itemTextResId, int drawableId, OnClickListener onClickListener) {
		View item = addItem(getContext().getResources().getString(itemTextResId), drawableId, onClickListener);
		item.setId(id);
		return item;
	}

}
