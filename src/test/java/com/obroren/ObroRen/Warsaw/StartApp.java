package com.obroren.ObroRen.Warsaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Pstart, see README): the stand-in server, then the launcher
 * activity under Robolectric, followed to MainActivity; a PNG of each screen goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server on 127.0.0.1:" + TestSupport.server().getPort());
		MainActivity main = TestSupport.firstStart().get();
		// The title is filled in after setup, so an empty text means the guide has not been read
		// yet.
		TestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.guideTitle)).getText().length() > 0, 20000);
		System.out.println("SplashScreen -> MainActivity: " + ((TextView) main.findViewById(R.id.guideTitle)).getText());
		// The Robolectric shadow records the last loadDataWithBaseURL call, so null means the city
		// page has not been loaded yet.
		TestSupport.idleUntil(() -> shadowOf((WebView) main.findViewById(R.id.webViewCityDetails)).getLastLoadDataWithBaseURL() != null, 20000);
		String page = shadowOf((WebView) main.findViewById(R.id.webViewCityDetails)).getLastLoadDataWithBaseURL().data;
		System.out.println("city page: " + Jsoup.parse(page).text());
		screenshot(main, "MainActivity");
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because Bitmap.createBitmap throws when the
		// width or height is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The path is relative to the working directory, and an existing folder is left as it is.
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// The quality value 100 is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + name + " -> " + file.getPath());
	}
}
