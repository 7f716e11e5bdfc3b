package com.lanlazo.imaging;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageConverter
{
	public static ByteBuffer toBuffer(Bitmap srcBitmap)
	{
		// Assumes 4 bytes per pixel.
		int byteCnt = 4 * srcBitmap.getWidth() * srcBitmap.getHeight();
		ByteBuffer b = ByteBuffer.allocate(byteCnt).order(ByteOrder.nativeOrder());
		srcBitmap.copyPixelsToBuffer(b);
		((Buffer) b).rewind();
		return b;
	}

	// Converts ARGB pixels to NV21: the Y plane, followed by interleaved V/U samples.
	public static void argbToYuv420(byte[] yuv, int[] argb, int width, int height)
	{
		// yuv must hold width*height bytes plus two for each 2x2 block, width*height*3/2 for even
		// sizes.
		int index = 0;
		int uvIndex = width * height;

		int pixel = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++)
			{
				int R = (argb[pixel] & 0xFF0000) >> 16;
				int G = (argb[pixel] & 0xFF00) >> 8;
				int B = argb[pixel] & 0xFF;

				// Integer BT.601 coefficients. The +128 is added before the shift. White
				// (255,255,255) gives Y 235, U 128, V 128.
				int Y = (R * 66 + G * 129 + B * 25 + 128 >> 8) + 16;
				int U = (R * -38 - G * 74 + B * 112 + 128 >> 8) + 128;
				int V = (R * 112 - G * 94 - B * 18 + 128 >> 8) + 128;

				yuv[(index++)] = ((byte)(Y < 0 ? 0 : Y > 255 ? 255 : Y));
				// On even rows, pixel = row*width + col, so pixel is even exactly when col is
				// even.
				if ((row % 2 == 0) && (pixel % 2 == 0))
				{
					V = V < 0 ? 0 : V > 255 ? 255 : V;

					U = U < 0 ? 0 : U > 255 ? 255 : U;

					yuv[(uvIndex++)] = ((byte)V);
					yuv[(uvIndex++)] = ((byte)U);
				}
				pixel++;
			}
		}
	}

	public static byte[] bitmapToYuv(Bitmap bitmap)
	{
		int inputWidth = bitmap.getWidth();
		int inputHeight = bitmap.getHeight();

		int[] argb = new int[inputWidth * inputHeight];

		bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

		// One Y byte per pixel plus a V/U pair for each 2x2 block (odd sizes round the blocks up).
		// For example, 640x480 needs 460800 bytes.
		byte[] yuv = new byte[inputWidth * inputHeight + 2 * ((inputWidth + 1) / 2) * ((inputHeight + 1) / 2)];

		argbToYuv420(yuv, argb, inputWidth, inputHeight);

		return yuv;
	}
}
