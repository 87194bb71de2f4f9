/*
 * Stores and loads images as files named by the caller, in external temp storage, the cache
 * directory, or app-private storage as chosen by getFile. Writing compresses a Bitmap to JPEG and
 * passes it through FileEncryptionHandler.encodeFile; reading by default sends the bytes through
 * decodeFile before BitmapFactory decodes them, so a file must be read with the same useFlash and
 * isEncrypted values it was written with. Further helpers shrink and rotate an image to fit 400
 * pixels, crop a 40-pixel square selfie, and wrap results as drawables.
 */
package com.garvivex.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.garvivex.android.buyerapp.util.FileEncryptionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class ImageHandler {

	public static File getFile(Context context, String filename) {
		return getFile(context, filename, false);
	}
	
	/**
	 * Uses /garvivex/temp/ on external storage when it is mounted, else the app's cache directory;
	 * useFlash files are always in the app's private files directory, so the two never share a
	 * file. The directory is created on demand, and the mkdirs result is not checked.
	 */
	public static File getFile(Context context, String filename, boolean useFlash) {
		File file;
		boolean sdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		// useFlash forces the file into internal storage
		if (sdPresent && !useFlash) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/garvivex/temp/");
			if (!dir.isDirectory() && !dir.exists()) {
				dir.mkdirs();
			}
			file = new File(Environment.getExternalStorageDirectory() + "/garvivex/temp/", filename);
		} else {
			file = useFlash ? context.getFileStreamPath(filename) : new File(context.getCacheDir(), filename);
		}
		return file;
	}
	
	public static byte[] readFile(Context context, String filename, boolean useFlash) {
		File file = ImageHandler.getFile(context, filename, useFlash);
		// File.length() is 0 for a missing file, so a missing file gives an empty array; on a read
		// error the array is returned with whatever was read and zeros after it.
		byte[] data = new byte[(int) file.length()];
		
		try {
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
			stream.read(data);
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	public static byte[] getDecodedFileData(Context context, String filename, boolean useFlash) {
		try {
			// Any exception, from reading, key generation or decoding, is swallowed and turns into
			// null, which getImage treats as a bad file.
			return FileEncryptionHandler.decodeFile(FileEncryptionHandler.generateKey(), ImageHandler.readFile(context, filename, useFlash));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The overloads default useFlash to false, isEncrypted to true and scale to false.
	 */
	public static Bitmap getImage(Context context, String filename) {
		return ImageHandler.getImage(context, filename, false);
	}
	
	public static Bitmap getImage(Context context, String filename, boolean useFlash) {
		return ImageHandler.getImage(context, filename, useFlash, true);
	}

	public static Bitmap getImage(Context context, String filename, boolean useFlash, boolean isEncrypted) {
		return ImageHandler.getImage(context, filename, useFlash, false, isEncrypted);
	}
	
	public static Bitmap getImage(Context context, String filename, boolean useFlash, boolean scale, boolean isEncrypted) {
		Options o = new Options();
		if (scale) {
			// inSampleSize 4 decodes at a quarter of each side, so one sixteenth of the pixels.
			o.inSampleSize = 4;
		}
		o.inPurgeable = true;
		if (isEncrypted) {
			byte[] data = ImageHandler.getDecodedFileData(context, filename, useFlash);
			
	        // When getDecodedFileData returns null the file is deleted and null returned, so the
	        // same bad file is not decoded again.
	        if (data == null) {
	        	File file = ImageHandler.getFile(context, filename, useFlash);
	        	if (file != null) file.delete();
	        	return null;
	        } else {
	        	return BitmapFactory.decodeByteArray(data, 0, data.length, o);
	        }
		} else {
			File file = ImageHandler.getFile(context, filename, useFlash);
			return BitmapFactory.decodeFile(file.toString(), o);
		}
	}
	
	// Scales the image down to at most 400px and applies its EXIF rotation
	public static Bitmap getAdjustedImage(Context context, String filename, boolean useFlash, boolean scale, boolean isEncrypted) {
		try {
			// The EXIF angle is read from the stored file itself before the bitmap is loaded; an
			// IOException from reading it returns null.
			int angle = ImageHandler.getRotationAngle(ImageHandler.getFile(context, filename, useFlash));
			Bitmap image = ImageHandler.getImage(context, filename, useFlash, scale, isEncrypted);
            
            if (image == null) {
                return null;
            }
            
			int width = image.getWidth();
			int height = image.getHeight();
			float maxDimension = 400;
			Matrix matrix = new Matrix();
			// handle scaling
			if (maxDimension < width || maxDimension < height) {
				// scaleDown is the smaller of 400/width and 400/height, so the longer side lands
				// on 400. Example: 1600x1200 gives 0.25 and 0.333 and picks 0.25; each side is
				// rounded to whole pixels, so scaleX = 400/1600 and scaleY = 300/1200, a 400x300
				// result.
				float scaleDown = maxDimension / width;
				if (scaleDown > maxDimension / height) {
					scaleDown = maxDimension / height;
				}

				float scaleX = Math.round(width * scaleDown) / (float) width;
				float scaleY = Math.round(height * scaleDown) / (float) height;
				matrix.postScale(scaleX, scaleY);
			}
			// handle rotation
			if (angle != 0) {
				// postRotate follows the scale, so the already shrunk image is turned;
				// createBitmap with filter true smooths the result.
				matrix.postRotate(angle);
			}
			
			return Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
		} catch (IOException e) {
			return null;
		}
	}
	
	//  extracts the orientation from an image
	public static int getRotationAngle(File imageFile) throws IOException {
	    int angle = 0;

	    android.media.ExifInterface exif = new android.media.ExifInterface(imageFile.getPath());

	    int orientation = exif.getAttributeInt(
	        android.media.ExifInterface.TAG_ORIENTATION,
	        android.media.ExifInterface.ORIENTATION_NORMAL);

	    // Only the three pure rotation tags map to an angle; normal, mirrored, transposed and
	    // unknown orientations give 0.
	    switch(orientation) {
	      case android.media.ExifInterface.ORIENTATION_ROTATE_90:
	        angle = 90;
	        break;
	      case android.media.ExifInterface.ORIENTATION_ROTATE_180:
	         angle = 180;
	         break;
	      case android.media.ExifInterface.ORIENTATION_ROTATE_270:
	         angle = 270;
	         break;
	     }

	     return angle;
	 } 
	
	public static boolean writeToImage(Context context, String filename, Bitmap bitmap, boolean useFlash) {
		try {
			File imageFile = ImageHandler.getFile(context, filename, useFlash);
	        
			ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
			// Quality 100 keeps JPEG loss low; the bytes then go through encodeFile with the key
			// from generateKey, whose decodeFile counterpart getDecodedFileData uses.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
			byte[] data = jpegStream.toByteArray();
			byte[] encoded = FileEncryptionHandler.encodeFile(FileEncryptionHandler.generateKey(), data);
			
			FileOutputStream outStream = new FileOutputStream(imageFile);
			try {
				outStream.write(encoded);
			} finally {
				outStream.close();
			}
			
			
			// After the stream closes the file is fetched again and must exist and be non-empty;
			// otherwise the thrown IOException lands in the catch, and any failure returns false.
			imageFile = ImageHandler.getFile(context, filename, useFlash);
			if (imageFile.length() == 0 || !imageFile.exists()) throw new IOException();
			
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
	
	public static BitmapDrawable getBitmapDrawable(Context context, String filename, boolean useFlash) {
		return ImageHandler.getBitmapDrawable(context, filename, useFlash, false);
	}
	
	/**
	 * Reads the file as encrypted through getImage and wraps the Bitmap with system Resources; a
	 * null Bitmap still yields a drawable.
	 */
	public static BitmapDrawable getBitmapDrawable(Context context, String filename, boolean useFlash, boolean scale) {
		Bitmap image = ImageHandler.getImage(context, filename, useFlash);
		return new BitmapDrawable(Resources.getSystem(), image);
	}

	public static boolean deleteFile(Context context, String filename, boolean useFlash) {
		File image = ImageHandler.getFile(context, filename, useFlash);
		// Returns File.delete's result, so false when the file is missing.
		return image.delete();
	}
	
	public static BitmapDrawable getScaledSelfie(Context context, String filename) {
		// Selfies are always app-private (useFlash true) and read as encrypted; a missing or empty
		// file returns null before any decoding.
		File selfieFile = ImageHandler.getFile(context, filename, true);
		if (!selfieFile.exists() || selfieFile.length() == 0) return null;
		
		Bitmap image = ImageHandler.getImage(context, filename, true);
		
        if (image == null) return null;
        
        Bitmap selfie = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(selfie);
        int width = image.getWidth();
        int height = image.getHeight();
        float maxDimension = 40;

        // scales so the image covers the whole square
        float scale = Math.max(maxDimension / width, maxDimension / height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // width / 2 is integer division, so an odd side shifts the image by up to half a source
        // pixel. For 80x60 at 0.667 the offset is 20 - 26.7 = -6.7 horizontally and 0 vertically.
        matrix.postTranslate(20 - (width / 2 * scale), 20 - (height / 2 * scale)); // centers the image in the square
        canvas.drawColor(Color.BLACK); // sets the background to black
        canvas.drawBitmap(image, matrix, new Paint()); // draws image with matrix
        return new BitmapDrawable(selfie);
    }
}
