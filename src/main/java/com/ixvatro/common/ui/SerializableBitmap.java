/*
 * Carries a Bitmap through Java serialisation: the field is transient, so writeObject stores the
 * image as a single PNG byte array, or null, and readObject decodes that same array back.
 */
package com.ixvatro.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A Bitmap that survives Java serialisation, written as PNG bytes. */
public class SerializableBitmap implements Serializable {
	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		byte[] png = null;
		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			png = bos.toByteArray();
		}
		// A null array is written even when there is no bitmap, so readObject always finds exactly
		// one object to read.
		out.writeObject(png);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] png = (byte[]) in.readObject();
		bitmap = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
	}
}
