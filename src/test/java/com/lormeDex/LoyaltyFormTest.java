/*
 * Drives the owner app's tabbed loyalty programme form. The first test edits an existing
 * programme: it refuses a zero stamp count, stores nine stamps and then two rewards, and sets
 * refreshNeeded. The second creates a discount programme: a save without a picture is refused, a
 * picked image lets the save go through and moves the form to tab 1, and the stamp and reward tabs
 * are then filled, with an empty reward count not stored. It then checks that the new programme is
 * listed and that a customer of the cafe app sees its card.
 */
package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jaltaTix.BizAppTest;
import com.jaltaTix.BizBaseActivity;
import com.jaltaTix.ContentScreensTest;
import com.jaltaTix.LoyaltyCardFragment;
import com.jaltaTix.LoyaltyTest;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LoyaltyFormTest {
	@Rule public final Standin standin = new Standin();

	@Test
	public void stampsAndRewardsAreSavedAndAZeroCountIsRefused() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(7).performClick();
		// The list holds two rows: row 0 opens the existing programme, and row 1 opens an empty
		// form that creates a new one.
		Standin.until(() -> app.findViewById(R.id.listContent) != null && ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(0).performClick();
		Standin.until(() -> app.findViewById(R.id.tabHost) != null);
		TabHost tabs = (TabHost) app.findViewById(R.id.tabHost);
		assertEquals("Coffee card", ((EditText) app.findViewById(R.id.tabHomeContent).findViewWithTag("md_head")).getText().toString());

		tabs.setCurrentTab(1);
		((EditText) app.findViewById(R.id.textBoxNumberOfStamps)).setText("0");
		app.findViewById(R.id.btn_save_form).performClick();
		// Zero is refused with the required-fields toast and nothing is saved.
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
		((EditText) app.findViewById(R.id.textBoxNumberOfStamps)).setText("9");
		app.findViewById(R.id.btn_save_form).performClick();
		JsonObject program = standin.store().find("loyalty_programs", "loyalty_id", "711");
		Standin.until(() -> program.get("md_stamp_number").getAsString().equals("9"));
		assertEquals("product", program.get("md_stamp_type").getAsString());
		// Saving the stamp count leaves the programme's existing stamp type and entry as they
		// were.
		assertEquals("901", program.get("md_stamp_entry").getAsString());

		tabs.setCurrentTab(2);
		((EditText) app.findViewById(R.id.textBoxNumberOfRewards)).setText("2");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> program.get("md_reward_number").getAsString().equals("2"));
		// Set by the saves above; the check shows that a saved change asks for a refresh.
		assertTrue(app.refreshNeeded);
	}

	@Test
	public void aNewDiscountProgrammeIsCreatedOverItsThreeTabsAndListed() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(7).performClick();
		Standin.until(() -> app.findViewById(R.id.listContent) != null && ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(1).performClick();
		Standin.until(() -> app.findViewById(R.id.tabHost) != null);
		View details = app.findViewById(R.id.tabHomeContent);
		((Spinner) details.findViewWithTag("md_program_type")).setSelection(1);
		((EditText) details.findViewWithTag("md_head")).setText("Happy hour");
		((EditText) details.findViewWithTag("md_desc")).setText("10% off after five stamps.");
		app.findViewById(R.id.btn_save_form).performClick();
		// Type, title and description alone are refused; the same save goes through once a picture
		// is picked.
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.editImage).performClick();
		File picture = new File(app.getCacheDir(), "card.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("imageFilePath", Uri.fromFile(picture)));
		app.findViewById(R.id.btn_save_form).performClick();
		TabHost tabs = (TabHost) app.findViewById(R.id.tabHost);
		// A successful save of a new programme moves the form on to tab 1, and the record is then
		// in the store.
		Standin.until(() -> tabs.getCurrentTab() == 1);
		JsonObject program = standin.store().find("loyalty_programs", "loyalty_id", "713");
		assertEquals("discount", program.get("md_program_type").getAsString());
		assertTrue(program.get("md_pic").getAsString().endsWith(".png"));

		((RadioButton) app.findViewById(R.id.radioOther)).setChecked(true);
		((EditText) app.findViewById(R.id.otherEditText)).setText("Any purchase");
		((EditText) app.findViewById(R.id.textBoxNumberOfStamps)).setText("5");
		app.findViewById(R.id.btn_save_form).performClick();
		// Choosing "other" stores the free text typed next to it as the stamp entry.
		Standin.until(() -> program.has("md_stamp_entry") && program.get("md_stamp_entry").getAsString().equals("Any purchase"));
		tabs.setCurrentTab(2);
		((EditText) app.findViewById(R.id.textBoxNumberOfRewards)).setText("");
		app.findViewById(R.id.btn_save_form).performClick();
		// An empty reward count is refused, so the key is still absent right after the click.
		assertFalse(program.has("md_reward_number"));
		((EditText) app.findViewById(R.id.textBoxNumberOfRewards)).setText("10");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> program.has("md_reward_number"));

		app.onBackPressed();
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		// Back returns to the list, which now has three rows, with the new programme at index 1.
		assertEquals("Happy hour", ((TextView) ((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(1).findViewById(R.id.txtName)).getText().toString());

		BizBaseActivity cafe = ContentScreensTest.cafe(); // a new customer: the business's card, no stamps on it yet
		LoyaltyTest.push(cafe, "Loyalty", "6", "713");
		BizAppTest.until(() -> BizAppTest.screen(cafe) instanceof LoyaltyCardFragment && cafe.findViewById(R.id.stampsWrapper) != null
				&& ((ViewGroup) cafe.findViewById(R.id.stampsWrapper)).getChildCount() > 0);
		// The card's label begins with the five stamps saved above.
		assertEquals("5 + 10%", ((TextView) cafe.findViewById(R.id.cardType)).getText().toString());
		assertEquals("1", ((TextView) cafe.findViewById(R.id.stampCurrentText)).getText().toString()); // the first stamp is the one to collect
	}
}
