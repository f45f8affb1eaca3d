/*
 * Adapts the reside-menu screen to a tablet layout, detected by whether the inflated layout
 * contains the sw800 content view. In that layout the close and menu buttons are hidden, and the
 * menu items are put into fixed left and right panels instead of the sliding menu. Without that
 * view, both methods fall back to the inherited behaviour.
 */
package com.teldelio.khanbi.tab_ui;

import android.view.View;
import android.widget.LinearLayout;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.reside_menu.ResideMenuActivity;

public class TabMainActivity extends ResideMenuActivity {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_tab_main;
	}

	@Override
	protected void initUI() {
		super.initUI();

		// Remove slide menu on tablets
		if (findViewById(R.id.main_content_sw800) != null) {
			findViewById(R.id.left_close_button).setVisibility(View.GONE);
			findViewById(R.id.right_close_button).setVisibility(View.GONE);
			findViewById(R.id.menuBtn).setVisibility(View.GONE);
		}
	}

	@Override
	protected void setUpMenu() {
		// Modify slide menu on tablets
		if (findViewById(R.id.main_content_sw800) == null) {
			super.setUpMenu();
		} else {

			// createMenuItems fills itemHome, itemProfile and the other item fields, so it must
			// run before any addView below.
			createMenuItems();

			//Add left side menu items
			LinearLayout layout_left_menu = (LinearLayout) findViewById(R.id.layout_left_menu);
			layout_left_menu.addView(itemHome);

			//Add right side menu items
			LinearLayout layout_right_menu = (LinearLayout) findViewById(R.id.layout_right_menu);
			layout_right_menu.addView(itemProfile);
			layout_right_menu.addView(itemLanguage);
			layout_right_menu.addView(itemSettings);
			layout_right_menu.addView(itemLogout);
		}
	}

}
