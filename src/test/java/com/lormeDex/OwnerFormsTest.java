package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.data.model.FormOption;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnerFormsTest {
	@Rule public final Standin standin = new Standin();

	@Test
	public void formsAreCheckedSavedAndReadBack() throws Exception {
		MyApp app = MyAppTest.open("101");
		JsonObject row = standin.store().find("admin_apps", "biz_id", "101");
		entry(app, 2);
		EditText email = (EditText) app.findViewById(R.id.formContainer).findViewWithTag("biz_e_mail");
		assertEquals("hello@cornercafe.example", email.getText().toString());
		email.setText("hello at cafe");
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
		email.setText("team@cornercafe.example");
		((EditText) app.findViewById(R.id.formContainer).findViewWithTag("biz_website")).setText("https://cornercafe.example/menu?day=mon");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> row.get("biz_email").getAsString().equals("team@cornercafe.example"));
		assertEquals("https://cornercafe.example/menu?day=mon", row.get("biz_website").getAsString());
		assertEquals("team@cornercafe.example", OwnerHost.appData("101").getEmail());

		app.onBackPressed();
		entry(app, 0);
		Standin.until(() -> app.findViewById(R.id.formContainer).findViewWithTag("biz_short_name") != null);
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());

		app.onBackPressed();
		entry(app, 1);
		Standin.until(() -> app.findViewById(R.id.formContainer).findViewWithTag("biz_time_zone") != null);
		Spinner zone = (Spinner) app.findViewById(R.id.formContainer).findViewWithTag("biz_time_zone");
		assertEquals("-5", ((FormOption) zone.getSelectedItem()).getValue());
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> "ltr".equals(row.get("biz_dir").getAsString()) && standin.store().table("admin_apps").get(0).has("time_zone"));

		app.onBackPressed();
		entry(app, 6);
		LinearLayout modules = (LinearLayout) app.findViewById(R.id.listContent);
		((Switch) modules.getChildAt(1).findViewById(R.id.moduleVisible)).setChecked(false);
		Standin.until(() -> module(row, 1).get("visible").getAsString().equals("0"));
		modules.getChildAt(2).findViewById(R.id.moveUp).performClick();
		Standin.until(() -> module(row, 1).get("mod_id").getAsString().equals("9"));
		assertEquals("26", module(row, 2).get("mod_id").getAsString());
	}

	@Test
	public void itemFormsEditAndAddItemsThatAreReadBack() throws Exception {
		MyApp app = MyAppTest.open("101");
		entry(app, 8);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		entry(app, 0);
		View form = app.findViewById(R.id.formContainer);
		assertEquals("Noa Barista", ((EditText) form.findViewWithTag("be_name")).getText().toString());
		assertTrue(form.findViewWithTag("v_day_6") != null);
		((EditText) form.findViewWithTag("be_mail")).setText("noa@");
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewWithTag("be_mail")).setText("noa@cornercafe.example");
		((EditText) form.findViewWithTag("be_name")).setText("Noa Levi");
		app.findViewById(R.id.btn_save_form).performClick();
		JsonObject noa = standin.store().find("admin_items", "be_id", "1");
		Standin.until(() -> noa.get("be_name").getAsString().equals("Noa Levi"));

		app.onBackPressed();
		app.onBackPressed();
		entry(app, 12);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		entry(app, 1);
		((EditText) app.findViewById(R.id.formContainer).findViewWithTag("md_head")).setText("Pastries");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> standin.store().find("admin_items", "name", "Pastries") != null);
		assertEquals(2, standin.store().find("admin_items", "name", "Pastries").get("id").getAsInt());
		app.onBackPressed();
		app.onBackPressed();
		entry(app, 12);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		for (int kind = 9; kind < 16; kind++) {
			app.onBackPressed();
			entry(app, kind);
			Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() > 0);
			entry(app, 0);
			assertTrue("form " + kind, ((LinearLayout) app.findViewById(R.id.formContainer)).getChildCount() > 0);
			app.onBackPressed();
		}
	}

	/** Opens the dashboard's entry at the position. */
	static void entry(MyApp app, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static JsonObject module(JsonObject app, int position) {
		JsonArray modules = app.getAsJsonArray("modules");
		return modules.get(position).getAsJsonObject();
	}
}
