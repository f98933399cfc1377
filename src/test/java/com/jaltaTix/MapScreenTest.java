/*
 * Opens the cafe app's "About us" page and taps the address element, then checks that a
 * fine-location permission request comes first and that no map screen appears until that request
 * is answered. Once the grant is delivered to the activity, a MapFragment tagged "Map" opens with
 * the address and a MapView inside its wrapper. The BizAppTest and ContentScreensTest helpers do
 * the tapping, the waiting and the page lookup.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.child;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static com.jaltaTix.ContentScreensTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The map screen a page's map element opens (view type "Map"), from the cafe's (101) "About us" page. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	@Rule
	public final Standin standin = new Standin();

	@Test
	public void mapElementOpensTheAddressOnAMapOnceTheLocationIsAllowed() throws Exception {
		BizBaseActivity app = ContentScreensTest.cafe();
		tap(app.findViewById(R.id.menuLayout), "About us");
		String address = "12 Main Street, Springfield";
		// Waits for the fragment and for the address row together, because a tap on a row that has
		// not been built yet would find nothing.
		until(() -> screen(app) instanceof BizInfoFragment && child(page(app), address) != null);
		tap(page(app), address);
		// Robolectric keeps the last request the activity made, so its code and permissions can be
		// echoed back below.
		ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		assertFalse(screen(app) instanceof MapFragment); // no map before the location is allowed
		// Granting on the shadow application alone never calls the activity back, so the test also
		// calls onRequestPermissionsResult with the same request code and a results array of two
		// grants.
		shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
		int granted = PackageManager.PERMISSION_GRANTED;
		app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{granted, granted});
		until(() -> screen(app) instanceof MapFragment);
		assertEquals("Map", screen(app).getTag());
		assertEquals(address, ((TextView) page(app).findViewById(R.id.txtAddress)).getText().toString());
		assertTrue(((ViewGroup) page(app).findViewById(R.id.mapWrapper)).getChildAt(0) instanceof MapView);
	}
}
