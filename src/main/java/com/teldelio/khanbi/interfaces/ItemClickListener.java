/*
 * Marker type for click listeners; it adds nothing to View.OnClickListener.
 */
package com.teldelio.khanbi.interfaces;

import android.view.View;

public interface ItemClickListener extends View.OnClickListener  {
}
