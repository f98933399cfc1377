package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LoyaltyFormTest {
	@Rule public final Standin standin = new Standin();

	@Test
	public void stampsAndRewardsAreSavedAndAZeroCountIsRefused() throws Exception {
		MyApp app = MyAppTest.open("101");
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(7).performClick();
		Standin.until(() -> app.findViewById(R.id.listContent) != null && ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(0).performClick();
		Standin.until(() -> app.findViewById(R.id.tabHost) != null);
		TabHost tabs = (TabHost) app.findViewById(R.id.tabHost);
		assertEquals("Coffee card", ((EditText) app.findViewById(R.id.tabHomeContent).findViewWithTag("md_head")).getText().toString());

		tabs.setCurrentTab(1);
		((EditText) app.findViewById(R.id.textBoxNumberOfStamps)).setText("0");
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
		((EditText) app.findViewById(R.id.textBoxNumberOfStamps)).setText("8");
		app.findViewById(R.id.btn_save_form).performClick();
		JsonObject program = standin.store().find("admin_loyalty", "loyalty_id", "1");
		Standin.until(() -> program.get("md_stamp_number").getAsString().equals("8"));
		assertEquals("product", program.get("md_stamp_type").getAsString());
		assertEquals("11", program.get("md_stamp_entry").getAsString());

		tabs.setCurrentTab(2);
		((EditText) app.findViewById(R.id.textBoxNumberOfRewards)).setText("2");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> program.get("md_reward_number").getAsString().equals("2"));
		assertTrue(app.refreshNeeded);
	}
}
