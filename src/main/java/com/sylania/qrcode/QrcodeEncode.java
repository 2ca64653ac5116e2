/*
 * Turns a string into a SIZE by SIZE black-on-white QR code bitmap, or null when the writer
 * rejects the text.
 */
package com.sylania.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** QR code pictures. */
public class QrcodeEncode
{
	private static final int SIZE = 400;

	/** A black on white QR code of text, null when it can't be encoded. */
	public static Bitmap StringToBitmap(String text)
	{
		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
		}
		catch (WriterException e)
		{
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// The pixels are row-major: with width 400, module (x 3, y 2) lands at index 2 * 400 + 3 =
		// 803.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals the width, so each matrix row maps to exactly one bitmap row.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
