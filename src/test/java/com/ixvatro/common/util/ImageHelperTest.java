/*
 * Tests ImageHelper's static image functions under Robolectric, with native graphics so that
 * bitmaps hold real pixels. The tests cover drawable lookup by name within ImageHelper.PACKAGE,
 * the order of fallbacks for line icons, desaturation in place, and saving and loading PNG files.
 * ImageHelper's PACKAGE is static, and repeated lookups return the same bitmap object until
 * clearImage is called. For this reason tests set PACKAGE themselves and clear the names they
 * override.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvatro.efa.basic.Line;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** ImageHelper: drawables by name, the line-icon fallback chain, desaturation, PNG files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void drawablesAreFoundOnlyInTheAppPackage() {
		// Cleared first, so the lookup under another package cannot be answered from an earlier
		// result.
		ImageHelper.clearImage("poi_poicyclehire");
		ImageHelper.PACKAGE = "com.ixvatro.companion";
		// A hyphen in the name is read as an underscore: poi-poicyclehire and poi_poicyclehire
		// return the same bitmap.
		assertNull(ImageHelper.getBitmap(ctx, "poi-poicyclehire"));
		ImageHelper.PACKAGE = ctx.getPackageName();
		Bitmap icon = ImageHelper.getBitmap(ctx, "poi-poicyclehire");
		assertNotNull(icon);
		assertSame(icon, ImageHelper.getBitmap(ctx, "poi_poicyclehire"));
		assertNotNull(ImageHelper.getMotIcon(ctx, 107));
		assertNull(ImageHelper.getBitmap(ctx, "no_such_icon"));
	}

	@Test
	public void lineIconTakesTheMostSpecificName() {
		ImageHelper.PACKAGE = ctx.getPackageName();
		// Each name gets a different drawable, so assertSame shows which name the lookup chose.
		String[] names = { "line_s_1_1", "mot1_ddb_branch10", "line_sev", "mot1_ddb" };
		String[] drawables = { "hirecycle_cork", "hirecycle_dublin", "hirecycle_galway", "hirecycle_limerick" };
		for (int i = 0; i < names.length; i++) {
			ImageHelper.setSpecificBitmap(ctx, names[i], drawables[i]);
		}
		// For number S 1, MOT 1, branch 10 and network DDB, line_s_1_1 wins. If it is missing,
		// mot1_ddb_branch10 is next, then line_ with the number alone (" SEV " gives line_sev),
		// then mot1_ddb, then plain mot1 for network vrr with no branch.
		assertSame(ImageHelper.getBitmap(ctx, "line_s_1_1"), ImageHelper.getLineIcon(ctx, "S 1", "10", "DDB", 1));
		assertSame(ImageHelper.getBitmap(ctx, "mot1_ddb_branch10"), ImageHelper.getLineIcon(ctx, "S 2", "10", "DDB", 1));
		assertSame(ImageHelper.getBitmap(ctx, "line_sev"), ImageHelper.getLineIcon(ctx, " SEV ", "11", "DDB", 1));
		assertSame(ImageHelper.getBitmap(ctx, "mot1_ddb"), ImageHelper.getLineIcon(ctx, "S 2", "11", "DDB", 1));
		assertSame(ImageHelper.getBitmap(ctx, "mot1"), ImageHelper.getLineIcon(ctx, "S 2", null, "vrr", 1));
		Line line = new Line();
		line.setNumber("S 1"); // the number wins over the name
		line.setName("sev");
		line.setMotType(1);
		assertSame(ImageHelper.getBitmap(ctx, "line_s_1_1"), ImageHelper.getLineIcon(ctx, line));
		for (String name : names) {
			// Clears the overrides so later lookups of these names no longer return the
			// substituted drawables.
			ImageHelper.clearImage(name);
		}
	}

	@Test
	public void desaturationAveragesTheChannels() {
		Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.rgb(255, 0, 0));
		bitmap.setPixel(1, 0, Color.rgb(30, 60, 90));
		ImageHelper.desaturateBitmap(bitmap);
		// Each channel becomes the integer mean: (255 + 0 + 0) / 3 = 85 and (30 + 60 + 90) / 3 =
		// 60.
		assertEquals(Color.rgb(85, 85, 85), bitmap.getPixel(0, 0));
		assertEquals(Color.rgb(60, 60, 60), bitmap.getPixel(1, 0));
	}

	@Test
	public void savedPngLoadsBack() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(2, 1, Color.BLUE);
		File png = new File(tmp.getRoot(), "icon.png");
		assertTrue(ImageHelper.saveBitmap(png, bitmap));
		Bitmap back = ImageHelper.loadBitmap(png);
		assertEquals(3, back.getWidth());
		assertEquals(Color.BLUE, back.getPixel(2, 1));

		File none = new File(tmp.getRoot(), "none.png");
		// Saving null returns false and creates no file.
		assertFalse(ImageHelper.saveBitmap(none, null));
		assertFalse(none.exists());
		Files.write(none.toPath(), "not an image".getBytes());
		// A file that cannot be decoded as an image loads as null.
		assertNull(ImageHelper.loadBitmap(none));
	}
}
