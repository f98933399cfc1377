package com.paptap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.data.model.MarketData;
import com.elroZo.MainApp;
import com.lormeDex.MyApp;
import com.lormeDex.OwnerHost;
import com.market.Main;
import com.paptap.testing.Standin;
import com.selmedor.AppParser;

import devTools.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (README): the stand-in server, then the launcher opened as Android opens it
 * (ACTION_MAIN, no extras), under Robolectric as the host, then the screens that nothing in the app
 * starts, as their host would (the owner's MyApp, which stops at the trial check, and the market's MainApp). Each screen it opens is written to
 * target/start/NAME.png with its visible texts in target/start/NAME.txt. Not a *Test: it runs only
 * when named, `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Rule
	public final Standin standin = new Standin();

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.paptap");
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		Standin.until(() -> main.findViewById(R.id.loadingOverLayout).getVisibility() == View.GONE);
		write(main, "featured");
		// the owner's app, opened as its host (the owner's sign-in and app list) opens it: the stand-in answers the
		// account as its billing leaves it, no plan paid and the trial over, so the app stops at EndTrial (its feature
		// tour closed), and a plan chosen there is declined; nothing here sets the account paid
		MyApp owner = Robolectric.buildActivity(MyApp.class, OwnerHost.intent(MyApp.class, "101")).setup().get();
		Standin.until(() -> owner.getSupportFragmentManager().findFragmentByTag("EndTrialFragment") != null);
		owner.findViewById(R.id.btnCloseLegend).performClick();
		write(owner, "owner");
		owner.findViewById(R.id.btnChoosePlan).performClick();
		Standin.until(() -> owner.findViewById(R.id.listContent) != null && ((ViewGroup) owner.findViewById(R.id.listContent)).getChildCount() == 3);
		((ViewGroup) owner.findViewById(R.id.listContent)).getChildAt(0).performClick();
		Standin.until(() -> owner.getString(R.string.payment_declined).equals(ShadowToast.getTextOfLatestToast()));
		write(owner, "plans");
		System.out.println("start: the plan chosen: " + ShadowToast.getTextOfLatestToast());
		// an app's page in the marketplace, as its host opens it (the app from the stand-in's bizInfo); its
		// window is not shown: laid out, the page lays itself out again after every layout
		Intent page = new Intent(RuntimeEnvironment.getApplication(), MainApp.class).putExtra("market_data", new MarketData())
				.putExtra("app_data", AppParser.parse(new JSONObject(ApiClient.call(null, "bizInfo", "bizid", "101"))));
		MainApp app = Robolectric.buildActivity(MainApp.class, page).create().start().postCreate(null).resume().get();
		Standin.until(() -> ((ViewGroup) app.findViewById(R.id.reviewsWrapper)).getChildCount() > 0);
		write(app, "mainapp");
	}

	/** Draws the activity's window into NAME.png and lists its shown texts in NAME.txt. */
	static void write(Activity activity, String name) throws Exception {
		File dir = new File("target/start");
		dir.mkdirs();
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0) { // a window that is not shown: one layout at the screen's size
			DisplayMetrics screen = activity.getResources().getDisplayMetrics();
			root.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.EXACTLY));
			root.layout(0, 0, screen.widthPixels, screen.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("start: wrote " + new File(dir, name + ".png").getAbsolutePath() + "\n" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
