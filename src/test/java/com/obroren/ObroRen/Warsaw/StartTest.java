/*
 * Checks that the first start unpacks the bundled Warsaw guide (content.xml, manifest.xml and a
 * non-empty mini_img folder) and caches the pl.png flag, and then that MainActivity's title
 * becomes Warsaw.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartUnpacksTheBundledGuideAndShowsTheCity() throws Exception {
		MainActivity main = TestSupport.firstStart().get();

		String guideDir = MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/";
		assertTrue(new File(guideDir + "content.xml").exists());
		assertTrue(new File(guideDir + "manifest.xml").exists());
		// list() gives null when the folder is missing, so this line then fails with a
		// NullPointerException rather than an assertion error.
		assertTrue(new File(guideDir + "mini_img").list().length > 0);
		assertTrue(new File(Helpers.FLAG_CACHE_DIR_PATH + "pl.png").exists());
		TestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.guideTitle)).getText().length() > 0, 20000);
		assertEquals("Warsaw", ((TextView) main.findViewById(R.id.guideTitle)).getText().toString());
	}
}
