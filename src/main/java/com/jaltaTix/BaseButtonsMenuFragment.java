package com.jaltaTix;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Module;
import com.paptap.R;

import devTools.ImageLoader;
import devTools.Utils;

/**
 * The buttons menu of a business's app: a button for each top-level module (level "1") of the session,
 * with the module's theme icon and its name. A tap opens the module; the button of the open module is
 * highlighted; the chat's button has the chat's badge. A button's index is the module's position in the
 * session's module list.
 */
public abstract class BaseButtonsMenuFragment extends BizBaseFragment {

	public View menuView;
	/** The unread count, kept by BizBaseActivity.updateNotificationBadges. */
	public TextView notificationBadge;
	private ViewGroup buttons;

	/** The bar at the bottom (layout 1): icons over names, in a row. */
	public void setupMenuOne(int index) {
		setupMenu(R.layout.menu_button, true, index);
	}

	/** The side menu (layout 2): an icon and a name on each row. */
	public void setupMenuTwo(int index) {
		setupMenu(R.layout.menu_button_row, true, index);
	}

	/** The side menu of layout 3, over the theme's menu background. */
	public void setupMenuThree(int index) {
		setupMenu(R.layout.menu_button_row, false, index);
	}

	/** The grid at the bottom (layout 4): nothing highlighted. */
	public void setupMenuItems() {
		setupMenu(R.layout.menu_button, true, -1);
	}

	private void setupMenu(int buttonLayout, boolean menuBackground, int index) {
		bizId = AppData.Session.biz.getBizId();
		bizNumMod = AppData.Session.getBizNumMod();
		levelNo = "1";
		parentId = "0";
		imageLoader = new ImageLoader(activity);
		notificationBadge = (TextView) menuView.findViewById(R.id.menuBadge);
		buttons = (ViewGroup) menuView.findViewById(R.id.menuButtons);
		if (menuBackground)
			menuView.setBackgroundColor(Color.parseColor(AppData.Session.theme.getMenuColor()));

		String theme = AppData.Session.theme.getTemplateName();
		for (int i = 0; i < AppData.Session.modules.size(); i++) {
			final Module module = AppData.Session.modules.get(i);
			if (!module.getLevelNo().equals("1"))
				continue;
			View button = inflater.inflate(buttonLayout, buttons, false);
			button.setTag(i);
			((TextView) button.findViewById(R.id.menuButtonName)).setText(module.getName());
			if (module.getModuleId().equals("7"))
				((BizBaseActivity) activity).setChatBadgeView((TextView) button.findViewById(R.id.menuButtonBadge));
			imageLoader.loadSvg(String.format("%s/templates/%s/mod%s.svg", Utils.getPref("themeUrl", activity), theme, module.getModuleId()),
					String.format("mod%s.svg", module.getModuleId()), (ImageView) button.findViewById(R.id.menuButtonIcon),
					String.format("theme/%s", theme), buttonColor(false), 28, 28);
			final int position = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BizBaseActivity host = (BizBaseActivity) activity;
					host.selectedMenuItem = position;
					host.previousModule = module.getModuleId();
					host.previousId = position;
					openModule(module.getModuleId(), false);
				}
			});
			buttons.addView(button);
		}
		selectItem(index);
	}

	/** Highlights the button of that index (-1: none). */
	public void selectItem(int index) {
		for (int i = 0; i < buttons.getChildCount(); i++)
			mark(buttons.getChildAt(i), buttons.getChildAt(i).getTag().equals(index));
	}

	/** Back from the module of button from to the one of button to. */
	public void moveSelection(int from, int to) {
		mark(buttons.findViewWithTag(from), false);
		mark(buttons.findViewWithTag(to), true);
	}

	private void mark(View button, boolean selected) {
		if (button == null)
			return;
		int color = Color.parseColor(buttonColor(selected));
		((TextView) button.findViewById(R.id.menuButtonName)).setTextColor(color);
		Utils.tintImage((ImageView) button.findViewById(R.id.menuButtonIcon), color);
	}

	/** The highlight colour for the open module's button, else the one readable on the menu. */
	private String buttonColor(boolean selected) {
		return selected ? AppData.Session.theme.getHighlightColor() : Utils.getContrastColor(AppData.Session.theme.getMenuColor());
	}
}
