package com.global;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.data.model.AppData;

/**
 * Creates the screens the apps open by name.
 */
public class FragmentFactory {

	/** The owner's screen of that name (a class of com.lormeDex, e.g. "ManageFragment"). */
	public static Fragment create(String name) throws Exception {
		return (Fragment) Class.forName("com.lormeDex." + name).newInstance();
	}

	/**
	 * The business app's screen (a fragment of com.jaltaTix) for a view type (ms_view_type). The menu
	 * is the home template of the business's layout style; a view type no screen shows throws
	 * ClassNotFoundException.
	 */
	public static Fragment createFragment(String viewType) throws ClassNotFoundException {
		String name;
		switch (viewType) {
			case "Menu":
			case "MenuGrid":
				name = menuScreen(AppData.Session.theme.getLayoutStyle());
				break;
			case "WelcomeX": name = "WelcomeFragment"; break;
			case "Push": name = "PushListFragment"; break;
			case "WebBrowser": name = "BrowserFragment"; break;
			case "SocialPost": name = "SocialPostFragment"; break;
			case "Gallery": name = "GalleryFragment"; break;
			case "List": name = "ItemListFragment"; break;
			case "Products": name = "ShopProductsFragment"; break;
			case "Info": name = "BizInfoFragment"; break;
			case "Chat": name = "ChatFragment"; break;
			case "Coupons_Info": name = "CouponFragment"; break;
			case "Order_info": name = "OrderDetailFragment"; break;
			case "Class_Info": name = "CardDetailFragment"; break;
			case "Calendar": name = "AddAppointmentFragment"; break;
			case "Class_Set_Meeting": name = "SetMeetingFragment"; break;
			case "Form": name = "FormFragment"; break;
			case "Map": name = "MapFragment"; break;
			case "Loyalty": name = "LoyaltyCardFragment"; break;
			case "PointsShop": name = "PointsShopFragment"; break;
			case "PersonalZone":
			case "Registration": name = "PersonalZoneFragment"; break;
			default: throw new ClassNotFoundException(viewType);
		}
		try {
			return (Fragment) Class.forName("com.jaltaTix." + name).newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/** The home screen of a template (layout style 111..116); other styles list the menu's items. */
	static String menuScreen(String layoutStyle) {
		switch (layoutStyle) {
			case "111": return "MembershipFragment";
			case "113": return "MembershipFragment2";
			case "114": return "ServiceCardFragment";
			case "115": return "VerticalCardPagerFragment";
			case "116": return "CardPagerFragment";
			default: return "ItemListFragment";
		}
	}

	private final Activity activity;
	private final Fragment fragment;

	/** Starts a screen again, now that what it waited for (a permission) is there. */
	public FragmentFactory(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/** The screen built again (its view made anew, with its arguments). */
	public void start() {
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
	}
}
