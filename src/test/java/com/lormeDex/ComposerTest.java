/*
 * Drives the Composer page editor opened from the owner app. The first test edits a paragraph and
 * adds phone, image and PDF elements, answering the pickers itself. It opens seven other element
 * kinds and closes them without adding them, then reorders and deletes by dragging, saves, and
 * reads the page back through ApiClient. The other tests open a list row's one-element page
 * instead. The helpers share the composer and elements fields, which the opening steps of each
 * test must assign first. Child 0 of elements is not an element, so the child counts are one above
 * the element counts.
 */
package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.data.model.Element;
import com.jaltaTix.BizContentTest;
import com.jaltaTix.ItemListFragment;
import com.jaltaTix.Layout1;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import devTools.ApiClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposerTest {
	@Rule public final Standin standin = new Standin();
	/**
	 * Assigned at the start of each test; every helper below reads these, so none of them may run
	 * before then.
	 */
	private Composer composer;
	private ViewGroup elements;

	@Test
	public void elementsAreEditedAddedMovedDeletedUploadedAndSaved() throws Exception {
		// Granted up front so that the image and file pickers below start without stopping for a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		MyApp app = MyAppTest.open(standin, "101");
		OwnerFormsTest.entry(app, 6);
		((ViewGroup) app.findViewById(R.id.listContent)).getChildAt(0).findViewById(R.id.txtName).performClick(); // "About us"
		// The activity is built from the intent the owner app started, and setup() takes it
		// through create, start and resume.
		composer = Robolectric.buildActivity(Composer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Holds child 0 plus one view per element, hence eleven children for ten elements.
		elements = (ViewGroup) composer.findViewById(R.id.container);
		Standin.until(() -> elements.getChildCount() == 11); // the page's ten elements, as the app shows them
		// the loading screen (a few seconds on the first openings) gives way to the legend tour, closed as a user does
		Standin.until(() -> composer.findViewById(R.id.loadingWrapper).getVisibility() == View.GONE
				&& composer.findViewById(R.id.tourWrapper).getVisibility() == View.VISIBLE);
		composer.findViewById(R.id.btnCloseLegend).performClick();

		// Index 1 is the first element, because child 0 is not one.
		assertEquals("Paragraph", ((TextView) elements.getChildAt(1).findViewById(R.id.elementType)).getText().toString()); // each element's kind
		elements.getChildAt(1).performClick();
		field("md_info").setText("Fresh coffee and tea.");
		ok();
		// The first number is refused with a toast, but the popup stays open, so the same field
		// can be corrected and confirmed again.
		add(R.id.phoneElement);
		field("md_info").setText("call me");
		ok();
		assertEquals(composer.getString(R.string.wrong_phone), ShadowToast.getTextOfLatestToast());
		field("md_info").setText("+12125550199");
		ok();
		add(R.id.imageElement);
		composer.findViewById(R.id.popupData).findViewById(R.id.editImage).performClick();
		answer(new Intent().putExtra("imageFilePath", Uri.fromFile(png())));
		// Waits for the picked image to reach the store's uploads table before confirming, so that
		// OK runs after the upload.
		Standin.until(() -> standin.store().table("uploads").size() == 4);
		ok();
		add(R.id.pdfElement);
		field("md_head").setText("Menu card");
		composer.findViewById(R.id.popupData).findViewById(R.id.addNewInnerLayout).performClick();
		File pdf = new File(composer.getCacheDir(), "menu.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		answer(new Intent().setData(Uri.fromFile(pdf)));
		// The same wait for the PDF: the uploads table grows from four rows to five.
		Standin.until(() -> standin.store().table("uploads").size() == 5);
		ok();
		// Eleven children plus the phone, image and PDF elements gives 14.
		assertEquals(14, elements.getChildCount());
		for (int kind : new int[]{R.id.linkElement, R.id.imageSlider, R.id.bigTextElement, R.id.quoteElement, R.id.audioElement,
				R.id.videoElementAdd, R.id.locationElement}) {
			add(kind);
			// Each kind opens a popup with more than one child, and hidePopup then discards it, so
			// the count below is still 14.
			assertTrue(((ViewGroup) composer.findViewById(R.id.popupData)).getChildCount() > 1);
			composer.hidePopup();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(14, elements.getChildCount());

		View phone = find("Phone");
		// Dropping the phone on the last child moves it to the end: with 14 children it ends at
		// index 13.
		drag(phone, elements.getChildAt(elements.getChildCount() - 1));
		assertEquals(elements.getChildCount() - 1, elements.indexOfChild(phone));
		// Dropping on the delete area removes the image element, so 14 children become 13.
		drag(find("Image"), composer.findViewById(R.id.deleteWrapper));
		assertEquals(13, elements.getChildCount());

		composer.findViewById(R.id.btn_save_form).performClick();
		Standin.until(composer::isFinishing);
		// The screen finishes with this result code once the save completes.
		assertEquals(81, shadowOf(composer).getResultCode());
		List<Element> page = ApiClient.fetchElements("101", "1", "1", "0", "0", "0", composer); // what user_api.php serves the app
		// Thirteen children minus child 0 leaves 12 saved elements.
		assertEquals(12, page.size());
		assertEquals("Paragraph: Fresh coffee and tea.", page.get(0).getType() + ": " + page.get(0).getDescription());
		assertEquals("Phone: +12125550199", page.get(11).getType() + ": " + page.get(11).getContent());
		assertEquals("PDF Menu card", page.get(1).getType() + " " + page.get(1).getTitle());
		assertTrue(page.get(1).getJsonData().getString("1").endsWith("/original/menu.pdf"));
		// An element loaded with the page keeps its type and content through the edits.
		assertEquals("Map: 12 Main Street, Springfield", page.get(8).getType() + ": " + page.get(8).getContent());
		List<Integer> ids = standin.store().table("elements").stream().map(e -> e.get("id").getAsInt()).collect(Collectors.toList());
		// Duplicate ids would make the set smaller than the list, so equal sizes show that every
		// stored element has its own id.
		assertEquals(ids.size(), new HashSet<>(ids).size());
	}

	@Test
	public void aListsRowOpensItsPageInTheComposerWhichSavesItThere() throws Exception {
		MyApp app = openBrunchPage();
		elements.getChildAt(1).performClick();
		field("md_info").setText("Eggs, pancakes and juice from 9 to 15.");
		ok();
		composer.findViewById(R.id.btn_save_form).performClick();
		Standin.until(composer::isFinishing);
		Layout1 business = MyAppTest.preview(app, "Specials");
		// Row 2 of the previewed Specials list opens the saved page, and the wait passes once the
		// edited text is shown there.
		BizContentTest.row(BizContentTest.list(BizContentTest.module(business, "Specials", ItemListFragment.class), R.id.listBtnList, 3), 2).performClick();
		Standin.until(() -> MyAppTest.texts(business.getWindow().getDecorView()).contains("Eggs, pancakes and juice from 9 to 15."));
	}

	@Test
	public void anElementAddedToAPageOfOneElementComesAfterIt() throws Exception {
		openBrunchPage();
		View only = elements.getChildAt(1);
		add(R.id.phoneElement);
		field("md_info").setText("+12125550199");
		ok();
		// Child 0 plus the old element and the new one gives 3, and the old one staying at index 1
		// puts the new one after it.
		assertEquals(3, elements.getChildCount());
		assertEquals(1, elements.indexOfChild(only));
	}

	/** The owner's Specials list, its row "Sunday brunch": its page (one element) in the Composer, the tour closed. */
	private MyApp openBrunchPage() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		OwnerFormsTest.entry(app, 6);
		((ViewGroup) app.findViewById(R.id.listContent)).getChildAt(3).findViewById(R.id.txtName).performClick(); // Specials
		OwnerFormsTest.rows(app, 1, 3).getChildAt(2).findViewById(R.id.txtDescription).performClick(); // "Sunday brunch": its page
		composer = Robolectric.buildActivity(Composer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		elements = (ViewGroup) composer.findViewById(R.id.container);
		// Two children means child 0 plus the page's single element.
		Standin.until(() -> elements.getChildCount() == 2 && composer.findViewById(R.id.loadingWrapper).getVisibility() == View.GONE
				&& composer.findViewById(R.id.tourWrapper).getVisibility() == View.VISIBLE);
		composer.findViewById(R.id.btnCloseLegend).performClick();
		return app;
	}

	private EditText field(String tag) {
		// The popup's inputs are found by tag, so this returns null when no open popup has that
		// tag.
		return (EditText) composer.findViewById(R.id.popupData).findViewWithTag(tag);
	}

	private void ok() {
		composer.findViewById(R.id.btnOkPopUp).performClick();
		// Idling the main looper runs the work posted by the click before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void add(int kind) {
		composer.findViewById(R.id.fab).performClick();
		composer.findViewById(kind).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The picker the screen started answers with the data. */
	private void answer(Intent data) {
		// Takes the intent the screen started last, so answer must come right after the click that
		// opened the picker.
		Intent started = shadowOf(composer).getNextStartedActivity();
		shadowOf(composer).receiveResult(started, Activity.RESULT_OK, data);
	}

	private View find(String type) {
		for (int i = 1; i < elements.getChildCount(); i++)
			if (((Element) elements.getChildAt(i).getTag()).getType().equals(type))
				return elements.getChildAt(i);
		// Fails the test with the type as its message when no element of that type is found.
		throw new AssertionError(type);
	}

	/** A long press on the element, then the finger moved to the target and lifted there. */
	private void drag(View element, View target) {
		// The long press puts the list in drag mode; the following move and lift then act on this
		// element.
		element.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Rect bounds = new Rect();
		target.getGlobalVisibleRect(bounds);
		int[] origin = new int[2];
		// Touch coordinates are relative to the elements container, so its screen origin is
		// subtracted from the target's screen centre: for example, a centre at (200, 500) with the
		// container at (0, 100) gives (200, 400).
		elements.getLocationOnScreen(origin);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, bounds.centerX() - origin[0], bounds.centerY() - origin[1], 0);
			event.setLocation(bounds.centerX() - origin[0], bounds.centerY() - origin[1]);
			// The events go straight to the container's onTouchEvent, not through dispatch from
			// the window.
			elements.onTouchEvent(event);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File png() throws Exception {
		File file = new File(composer.getCacheDir(), "picked.png");
		// A blank 40 by 30 bitmap written as PNG gives the picker result a real image file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
