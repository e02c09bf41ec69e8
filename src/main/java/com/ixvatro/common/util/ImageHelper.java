/*
 * Resolves app drawables and line or transport-mode icons by resource name, keeps the bitmaps it
 * finds in a process-wide static cache, and loads, saves and greys bitmaps from files or HTTP.
 * getBitmap is the central lookup: it normalises the name, checks the cache, and on a miss
 * resolves the drawable under the PACKAGE namespace and caches it. getLineIcon builds a chain of
 * candidate names and returns the first one that getBitmap resolves. setSpecificBitmap and
 * clearImage write into the same cache, so they change what later getBitmap calls return, while
 * the loadBitmap and saveBitmap methods never touch it.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.Log;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.PartialTrip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class ImageHelper {
	/**
	 * Cache shared by getBitmap and setSpecificBitmap; entries are removed only by clearImage, so
	 * every bitmap found stays referenced for the life of the process. Keys written by getBitmap
	 * have '-' replaced by '_'.
	 */
	private static HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	/**
	 * Package whose drawable resources every lookup here resolves against; it is public and not
	 * final, so reassigning it changes all later lookups, while bitmaps already cached stay as
	 * they are.
	 */
	public static String PACKAGE = "com.ixvatro.companion";

	/**
	 * Removes exactly the given key. Since getBitmap stores names with '-' turned into '_', pass
	 * the converted name, otherwise nothing is removed. The next getBitmap call for that name
	 * reloads it from resources.
	 */
	public static void clearImage(String imageName) {
		if (images.containsKey(imageName)) {
			images.remove(imageName);
		}
	}

	/**
	 * Greys the bitmap in place by replacing each pixel's red, green and blue with their integer
	 * average while keeping alpha; the bitmap must be mutable for setPixels to succeed.
	 */
	public static void desaturateBitmap(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// Alpha stays in the top byte, so the value is negative for opaque pixels, and its
			// lower three bytes are zero, so the additions below just fill them in.
			int alpha = pixels[i] & 0xFF000000;
			int red = (pixels[i] & 0x00FF0000) >> 16;
			int green = (pixels[i] & 0x0000FF00) >> 8;
			int blue = (pixels[i] & 0x000000FF);
			// Example: 0xFF102030 gives red 16, green 32 and blue 48, so gray is 32 and the pixel
			// becomes 0xFF202020.
			int gray = (red + green + blue) / 3;
			pixels[i] = alpha + (gray << 16) + (gray << 8) + (gray);
		}
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * Returns the cached or newly loaded bitmap for a drawable name, or null when no such resource
	 * exists, the drawable is not a bitmap, or memory runs out. Misses are not cached, so repeated
	 * calls for a missing name repeat the resource lookup.
	 */
	public static Bitmap getBitmap(Context context, String imageName) {
		imageName = imageName.replaceAll("-", "_");
		Bitmap imageBitmap = null;
		if (images.containsKey(imageName)) {
			imageBitmap = images.get(imageName);
		} else {
			try {
				if (context.getResources() != null) {
					// getIdentifier returns 0 when no drawable of this name exists in PACKAGE.
					int imageResource = context.getResources().getIdentifier(PACKAGE + ":drawable/" + imageName, null, null);
					if (imageResource != 0) {
						try {
							// A drawable that is not a BitmapDrawable, such as a vector, throws
							// ClassCastException here; the outer catch logs it as not found. An
							// OutOfMemoryError is swallowed and leaves the result null.
							BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imageResource);
							if (drawable != null) {
								images.put(imageName, drawable.getBitmap());
								imageBitmap = drawable.getBitmap();
							}
						} catch (OutOfMemoryError e) {
						}
					}
				}
			} catch (Exception e) {
				Log.w("ImageHelper", "Could not find image '" + imageName + "'.");
			}
		}

		return imageBitmap;
	}

	/**
	 * Retrieves a vector drawable from the app resources.
	 * Vector drawable names should have a _vec suffix.
	 * @param context Context used for loading the drawable.
	 * @param drawableName Name of the drawable.
	 * @return The drawable, or null if it could not be loaded.
	 */
	public static VectorDrawable getVectorDrawable(Context context, String drawableName) {
		// The suffix is checked only to log a warning; loading goes ahead either way.
		if (!drawableName.contains("_vec")) {
			Log.w("ImageHelper", "Vector drawables should have a \"_vec\" suffix");
		}

		try {
			// Unlike getBitmap, the result is neither read from nor stored in the cache.
			int imageResource = getDrawableId(context, drawableName);
			if (imageResource != 0) {
				try {
					// A non-vector drawable makes this cast throw ClassCastException, which the
					// outer catch turns into a logged null.
					return (VectorDrawable) context.getResources().getDrawable(imageResource);
				} catch (OutOfMemoryError e) {
				}
			}
		} catch (Exception e) {
			Log.w("ImageHelper", "Could not find vector drawable '" + drawableName + "'.");
		}

		return null;
	}

	/**
	 * Resolves a drawable name, with '-' turned into '_', to its resource id in PACKAGE; 0 means
	 * not found or no resources available.
	 */
	public static int getDrawableId(Context context, String drawableName) {
		drawableName = drawableName.replaceAll("-", "_");
		if (context.getResources() != null) {
			return context.getResources().getIdentifier(PACKAGE + ":drawable/" + drawableName, null, null);
		}

		return 0;
	}

	/**
	 * Uses the line number as the icon name, falling back to the line name when the number is
	 * null.
	 */
	public static Bitmap getLineIcon(Context context, Line line) {
		return getLineIcon(context, line.getNumber() != null ? line.getNumber() : line.getName(), line.getBranch(), line.getNet(), line.getMotType());
	}

	/**
	 * No branch is passed, so the branch-specific candidate in the five-argument overload is
	 * skipped.
	 */
	public static Bitmap getLineIcon(Context context, PartialTrip pt) {
		return getLineIcon(context, pt.getLineName(), pt.getLine().getNet(), pt.getMot());
	}

	public static Bitmap getLineIcon(Context context, String lineName, String net, int motType) {
		return getLineIcon(context, lineName, null, net, motType);
	}

	/**
	 * Tries candidate names from most to least specific and returns the first bitmap getBitmap
	 * resolves, ending with the plain transport-mode icon, which may itself be null. Example:
	 * lineName "S 1", branch "92", net "VVS" and motType 1 try line_s_1_1, mot1_vvs_branch92,
	 * mot1_vvs and then mot1. line_sev is tried only when the trimmed name is "sev".
	 */
	public static Bitmap getLineIcon(Context context, String lineName, String branch, String net, int motType) {
		Bitmap imageBitmap = null;
		if (lineName != null) {
			String imageName = ("line_" + lineName.toLowerCase() + "_" + motType);
			// Spaces, parentheses and dashes all become underscores.
			imageName = imageName.replace(' ', '_').replace('(', '_').replace(')', '_').replace('-', '_');
			imageBitmap = getBitmap(context, imageName);
			if (imageBitmap != null) {
				return imageBitmap;
			}
		}
		if (branch != null && net != null) {
			String imageName = ("mot" + motType + "_" + net.toLowerCase() + "_branch" + branch);
			// Only spaces are replaced here. getBitmap still turns dashes into underscores, but
			// parentheses stay and the branch keeps its case.
			imageName = imageName.replace(' ', '_');
			imageBitmap = getBitmap(context, imageName);
			if (imageBitmap != null) {
				return imageBitmap;
			}
		}
		if (lineName != null) {
			String imageName = ("line_" + lineName.trim().toLowerCase());
			// Only the name "sev" gets an icon that does not depend on the transport mode; other
			// line names skip this step.
			if (imageName.equals("line_sev")) {
				imageBitmap = getBitmap(context, imageName);
				if (imageBitmap != null) {
					return imageBitmap;
				}
			}
		}
		if (net != null) {
			String imageName = ("mot" + motType + "_" + net.toLowerCase());
			imageBitmap = getBitmap(context, imageName);
			if (imageBitmap != null) {
				return imageBitmap;
			}
		}
		return getMotIcon(context, motType);
	}

	/**
	 * Icon for a transport mode alone, named "mot" plus the number (mot5 for motType 5); null if
	 * no such drawable exists.
	 */
	public static Bitmap getMotIcon(Context context, int motType) {
		String imageName = "mot" + motType;
		return getBitmap(context, imageName);
	}

	/**
	 * Reads the whole file into memory one byte at a time through an 8190-byte buffer, then
	 * decodes it. Returns null when the file cannot be read or the bytes are not a decodable
	 * image.
	 */
	static public Bitmap loadBitmap(File file) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis, 8190);

			// Starts at 50 bytes and grows as bytes are appended.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			byte[] imgByte = baf.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Only the underlying file stream holds a file handle, so closing it releases the
			// file.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {

				}
			}
		}
		return bitmap;
	}

	/**
	 * Fetches the URL with HttpURLConnection and decodes the full response body. Any exception,
	 * including the IOException getInputStream throws for an HTTP error status, yields null.
	 */
	static public Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL urlConnect = new URL(url);
			HttpURLConnection con = (HttpURLConnection) urlConnect.openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream is = con.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8190);

			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			byte[] imgByte = baf.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Works like the single-argument loader, but sends cookieString as the Cookie request header
	 * and logs the URL at debug level.
	 */
	static public Bitmap loadBitmap(String url, String cookieString) {
		Bitmap bitmap = null;
		try {
			URL urlConnect = new URL(url);
			Log.d("ImageHelper", urlConnect.toString());
			HttpURLConnection con = (HttpURLConnection) urlConnect.openConnection();
			con.setRequestProperty("Cookie", cookieString);
			con.setDoInput(true);
			con.connect();
			InputStream is = con.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8190);

			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			byte[] imgByte = baf.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Writes the image as PNG, overwriting the file. Returns false for a null image, a file that
	 * cannot be opened, or a failed compression.
	 */
	static public boolean saveBitmap(File file, Bitmap image) {
		FileOutputStream fos = null;
		boolean success = false;
		if (image != null) {
			try {
				fos = new FileOutputStream(file);
				success = image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return success;
	}

	/**
	 * Loads a Bitmap with the specific resource name and puts it under the name <code>imageName</code> into the Bitmap Map <code>images</code>.
	 *
	 * @param context Context used for loading the Bitmap.
	 * @param imageName The name the Bitmap will have in the HashMap <code>images</code>.
	 * @param resourceName The resource name from which to load the Bitmap.
	 */
	public static void setSpecificBitmap(Context context, String imageName, String resourceName) {
		// Unlike getBitmap, resourceName is used verbatim without turning '-' into '_', and the
		// bitmap is cached under the separate key imageName, so a later getBitmap(imageName)
		// returns this resource instead of looking one up. Because getBitmap converts dashes
		// before reading the cache, a key containing '-' is never found there.
		try {
			if (context.getResources() != null) {
				int imageResource = context.getResources().getIdentifier(PACKAGE + ":drawable/" + resourceName, null, null);
				if (imageResource != 0) {
					BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imageResource);
					if (drawable != null) {
						// Replaces any bitmap already cached under this key.
						images.put(imageName, drawable.getBitmap());
					}
				} else {
					MDVLogger.v("ImageHelper", "Could not set specific Bitmap because it couldn't be found!");
				}
			}
		} catch (Exception e) {
			Log.w("ImageHelper", "Could not find image '" + imageName + "'.");
		}
	}
}
