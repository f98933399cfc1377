package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
	@Rule public final Standin standin = new Standin();

	@Test
	public void dashboardLoadsTheAppAndShowsTheTrialBanner() throws Exception {
		MyApp app = Robolectric.buildActivity(MyApp.class, OwnerHost.intent(MyApp.class, "101")).setup().get();
		Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("ManageFragment") != null);
		assertEquals("Corner Cafe", ((TextView) app.findViewById(R.id.toolbarLabel)).getText().toString());
		LinearLayout entries = (LinearLayout) app.findViewById(R.id.listContent);
		assertEquals(8, entries.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, app.findViewById(R.id.trialLeftWrapper).getVisibility());
		assertEquals("12", ((TextView) app.findViewById(R.id.backToAppDays)).getText().toString());
	}

	@Test
	public void inactiveAccountIsSentToEndTrialAndPlansAreNotPaid() throws Exception {
		MyApp app = Robolectric.buildActivity(MyApp.class, OwnerHost.intent(MyApp.class, "104")).setup().get();
		Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("EndTrialFragment") != null);
		assertEquals(View.GONE, app.findViewById(R.id.toolbar).getVisibility());
		app.findViewById(R.id.btnChoosePlan).performClick();
		Standin.until(() -> app.findViewById(R.id.listContent) != null && ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(1).performClick();
		Standin.until(() -> !standin.store().table("purchases").isEmpty());
		Standin.until(() -> app.getString(R.string.payment_declined).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", app.session.getActive());
		assertTrue(app.getSupportFragmentManager().findFragmentByTag("PlansFragment").isVisible());
	}
}
