package com.teldelio.khanbi.upload;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.interfaces.ResponseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Holds item click listener for list view items. The list view is
 * supposed to be used in upload process dialogs where multiple select
 * can either be present or not.
 *
 */
public class DialogAdapterItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * Tracks selection for a dialog list, and also sets the selected flag on each item so the
	 * adapter can draw it.
	 */
	ArrayAdapter mAdapter;
	List<ResponseObject> mSelectedItems;
	boolean isMultiSelect;
	
	public DialogAdapterItemClickListener(ArrayAdapter pAdapter, boolean pIsMultiSelect) {
		mSelectedItems = new ArrayList<ResponseObject>();
		isMultiSelect = pIsMultiSelect;
		mAdapter = pAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
		// Clicking a selected item clears it; clicking any other item selects it.
		ResponseObject lSelectedItem = (ResponseObject) pParent.getItemAtPosition(pPosition);
		ImageView lImageView = (ImageView) pView.findViewById(R.id.dialog_list_view_item_icon);
		TextView lNameView = (TextView) pView.findViewById(R.id.dialog_list_view_item_name);
				
		// item is already present, so remove it
		if (mSelectedItems.contains(lSelectedItem)) {
			lSelectedItem.setSelected(false);
			mSelectedItems.remove(lSelectedItem);
		}
		
		// item is not present, so mark as selected and add to list
		else {
			lSelectedItem.setSelected(true);
			mSelectedItems.add(lSelectedItem);
		}
		
		// deselect other items for single select mode
		if (!isMultiSelect && mSelectedItems.size() > 0) {
			for(int i = 0; i < pParent.getCount(); i++) {
				ResponseObject lItem = (ResponseObject) pParent.getItemAtPosition(i);
				// Relies on equals(), and so does contains() above, to match list items to
				// selected ones.
				if (!lItem.equals(lSelectedItem)) {
					lItem.setSelected(false);
					mSelectedItems.remove(lItem);
				}
			}
		}
		
		// notify data changed
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Selected single item
	 * @return {@link ResponseObject} if any selected item is present otherwise null
	 */
	public ResponseObject getSelected() {
		// In single-select mode this is the only selected item; in multi-select mode it is the
		// earliest one still selected.
		return (mSelectedItems.size() == 0) ? null : mSelectedItems.get(0);
	}
	
	/**
	 * Gets all selected items. This is only applicable for multi-select items
	 * @return list of selected items
	 */
	public List<ResponseObject> getAllSelected() {
		// Returns the live list, so later clicks change what the caller holds.
		return mSelectedItems;
	}
}
