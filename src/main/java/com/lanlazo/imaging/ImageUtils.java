/*
 * Encodes NV21 YUV frames to JPEG, decodes JPEG bytes into Bitmaps, scales them so neither side
 * exceeds a maximum, rotates them and re-encodes them at the requested quality. It can also
 * rewrite a JPEG's EXIF image description without re-encoding the image. processYuv and
 * decodeScaleRotateCompress both go through scaleAndRotate, which chains scaleDimensions,
 * scaleBitmap and rotateBitmap. compressJpeg then recycles the bitmap it encodes.
 */
package com.lanlazo.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ImageUtils
{
	/**
	 * Adds 180 for mirroring and 90 for column-major order, then negates modulo 360 when rows are
	 * reversed; all three true gives 270, then (360 - 270) % 360 = 90. The result is always 0, 90,
	 * 180 or 270.
	 */
	public static int rotationDegrees(boolean undoMirroring,
			boolean undoColumnMajor, boolean undoRowReversal)
	{
		int rot = 0;
		if (undoMirroring) {
			rot += 180;
		}
		if (undoColumnMajor) {
			rot += 90;
		}
		if (undoRowReversal) {
			rot = (360 - rot) % 360;
		}
		return rot;
	}

	public static Bitmap scaleBitmap(Bitmap sourceBitmap, int nWidth, int nHeight)
	{
		// Returns the same instance when the size already matches, so callers cannot assume they
		// get a new bitmap.
		if ((sourceBitmap.getWidth() == nWidth) &&
		    (sourceBitmap.getHeight() == nHeight)) {
			return sourceBitmap;
		}
		sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, nWidth, nHeight, true);
		return sourceBitmap;
	}

	public static Bitmap decodeBytes(byte[] data)
	{
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Pair<Integer, Integer> scaleDimensions(int width, int height, int max)
	{
		// Only shrinks: the longer side becomes max and the other keeps the aspect ratio,
		// truncated, so 4000x3000 with max 1024 uses scale 3.90625 and gives 1024x768. Equal sides
		// take the else branch.
		if ((width > max) || (height > max))
		{
			if (width > height)
			{
				double scale = (double) width / max;
				width = max;
				height = (int)(height / scale);
			}
			else
			{
				double scale = (double) height / max;
				height = max;
				width = (int)(width / scale);
			}
		}
		return new Pair<>(width, height);
	}

	public static byte[] compressJpeg(Bitmap bitmap, int quality)
	{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);
		// Recycles the input, so the caller's bitmap is unusable afterwards, even when scaling and
		// rotation returned the original instance.
		bitmap.recycle();
		byte[] jpegBytes = bao.toByteArray();
		try
		{
			bao.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		return jpegBytes;
	}

	public static byte[] yuvToJpeg(byte[] yuv, int width, int height, int quality)
	{
		if (yuv == null) {
			return null;
		}
		ByteArrayOutputStream bao = null;
		byte[] jpegBuffer = null;
		try
		{
			bao = new ByteArrayOutputStream();
			// The bytes are read as NV21, the layout ImageConverter.argbToYuv420 writes, and the
			// null strides mean rows are tightly packed. Any exception here is printed and null is
			// returned.
			YuvImage image = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
			image.compressToJpeg(new Rect(0, 0, width, height), quality, bao);

			jpegBuffer = bao.toByteArray();
		}
		catch (Exception ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			if (bao != null) {
				try
				{
					bao.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		return jpegBuffer;
	}

	public static byte[] processYuv(byte[] yuv, int nWidth, int nHeight, int quality, int maxDim, int rotation)
	{
		// Quality 100 is used only for this intermediate encode so BitmapFactory can decode the
		// frame; the requested quality is applied once, at the end.
		byte[] jpg = yuvToJpeg(yuv, nWidth, nHeight, 100);
		if (jpg == null) {
			return null;
		}
		Bitmap bitmap = decodeBytes(jpg);
		bitmap = scaleAndRotate(bitmap, maxDim, rotation);
		return compressJpeg(bitmap, quality);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation)
	{
		if (rotation % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		// Rotates about the centre, and createBitmap sizes the result to the rotated bounds, so 90
		// and 270 swap width and height.
		matrix.postRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	private static Bitmap scaleAndRotate(Bitmap bmp, int maxDim, int rotation)
	{
		Pair<Integer, Integer> scaledDim = scaleDimensions(bmp
			.getWidth(), bmp.getHeight(), maxDim);
		bmp = scaleBitmap(bmp, scaledDim.first, scaledDim.second);
		bmp = rotateBitmap(bmp, rotation);
		return bmp;
	}

	public static byte[] decodeScaleRotateCompress(byte[] mediaBytes, int quality, int maxDim, int rotation)
	{
		Bitmap decodedImage = decodeBytes(mediaBytes);
		decodedImage = scaleAndRotate(decodedImage, maxDim, rotation);
		return compressJpeg(decodedImage, quality);
	}

	public boolean saveToFile(byte[] jpegData, File outF)
	{
		return false;
	}

	public boolean convert(byte[] rgb, boolean saveFile)
	{
		return convert(rgb, saveFile, "");
	}

	public boolean convert(byte[] rgb, boolean saveFile, String filename)
	{
		return false;
	}

	public byte[] embedMetadata(byte[] jpeg, String metadata)
	{
		if (jpeg != null)
		{
			// Builds a new output set in big-endian order that holds only the description field,
			// and writes it as the JPEG's EXIF without re-encoding the image data.
			TiffOutputSet metaData = new TiffOutputSet(TiffConstants.BYTE_ORDER_MOTOROLA);
			try
			{
				byte[] bytes = ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_ASCII, metadata, metaData.byteOrder);

				TiffOutputField imageDescription = new TiffOutputField(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION.dataTypes[0], bytes.length, bytes);

				metaData.getOrCreateRootDirectory().add(imageDescription);

				ExifRewriter writer = new ExifRewriter();

				ByteArrayOutputStream bo = new ByteArrayOutputStream(100);

				writer.updateExifMetadataLossless(jpeg, bo, metaData);

				jpeg = bo.toByteArray();
				bo.close();
			}
			catch (ImageWriteException e)
			{
				e.printStackTrace();
			}
			catch (ImageReadException e)
			{
				e.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// On any caught exception the input is returned unchanged, because jpeg is reassigned only
		// after the rewrite succeeds.
		return jpeg;
	}
}
