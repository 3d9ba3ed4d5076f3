/*
 * Ties a picture id and validity flag to a Button whose id sets the item's grid place; items match
 * by equal picture ids.
 */
package com.dm.XmasGrabber;

import android.widget.Button;

public class GameItem {
	public Integer mPicId = 0;
	public Button mView = null;
	public boolean mValid = false;
	
	public GameItem() {
		super();
	}
	public GameItem(Button obj, Integer pid, boolean valid) {
		super();
		
		mPicId = pid;
		mValid = valid;
		mView = obj;
	}
	public GameItem(GameItem aItem) {
		mPicId = aItem.mPicId;
		mValid = aItem.mValid;
		mView = aItem.mView;
	}
	
	//Item views are laid out in rows of 8.
	public int getRow( int begin_id) {
		// With begin_id 100 and view id 119, row is 2 and column 3; an item with no view gives row
		// 0, column 0.
		return (mView == null) ? 0:(mView.getId() - begin_id) / 8;
	}
	public int getCol( int begin_id) {
		return (mView == null) ? 0:(mView.getId() - begin_id) % 8;
	}

	public boolean theSame( GameItem aItem) {
		if (aItem == null) return false;
		
		return mPicId.equals( aItem.mPicId);
	}
}
