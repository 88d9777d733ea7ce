/*
 * Reads an image's pixel size and EXIF orientation without loading its pixels, and makes a resized
 * copy of an image in the app cache. The resize first reads the EXIF rotation and the bounds, then
 * decodes at a power-of-two subsample. It builds one matrix that scales by the larger of the width
 * and height ratios and then rotates, and crops the centre of the source to the target aspect
 * ratio. It writes the result as a PNG temp file and returns that file's absolute path, or an
 * empty string on any failure.
 */
package com.elnora.tacticalpad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageUtils {

	// retorna largura, altura e orientação de imagem especificada
	public static int[] GetImageSize(String filepath)
	{
		// decodifica imagem para pegar tamanho
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, bounds);
		
		// The third slot stays 0 when the EXIF read below throws; if the decode fails,
		// BitmapFactory leaves both sizes at -1.
		int[] dim = {bounds.outWidth, bounds.outHeight, 0};
		
		Log.i("Utils", "Image Size: " + dim[0] + " x " + dim[1]);				
		
		// obtém orientação da imagem
		try
		{
			ExifInterface exif = new ExifInterface(filepath);
			int orientacao = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			// This is the raw EXIF orientation constant, not degrees; ORIENTATION_NORMAL is
			// returned when the tag is absent.
			dim[2] = orientacao;
		}
		catch(Exception e){}
		
		return dim;
	}

	
	
	// reescala imagem específica para resolução desejada
	public static String resizeImageAtPath(Context context, String filepath, int maxWidth, int maxHeight) throws FileNotFoundException
	{				
		// Stays 0 when EXIF cannot be read, so the image is then only scaled and cropped, never
		// rotated.
		int rot = 0;
		
		// obtém orientação  imagem
		try
		{
			ExifInterface exif = new ExifInterface(filepath);
			int orientacao = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			if (orientacao == ExifInterface.ORIENTATION_ROTATE_90)
				rot = 90;
			else if (orientacao == ExifInterface.ORIENTATION_ROTATE_270)
				rot = 270;
			else if (orientacao == ExifInterface.ORIENTATION_ROTATE_180)
				rot = 180;
			else
				rot = 0;	
		}
		catch(Exception e){}
		
		
		// decodifica imagem para pegar tamanho
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth/outHeight without allocating a bitmap, so the
		// subsample factor can be chosen before the real decode.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, bounds);

		// desejo o mesmo tamanho da imagem original
		int sourceWidth = bounds.outWidth;
		int sourceHeight = bounds.outHeight;
		
		int sampleSize = 1;

		// se largura desejada menor que da imagem
		if (maxWidth > 0 && maxWidth < sourceWidth) {
			// diminui escala a uma taxa de potencia de 2, buscando número maior que desejado
			// depois vou reamostrar para resolução específica
			while ((sourceWidth / 2) > maxWidth) 
			{
				// Example: width 4000 with maxWidth 900 halves to 2000 (sampleSize 2), then to 1000
				// (sampleSize 4), and stops because 500 is not above 900, so the decode stays at least
				// as wide as the target.
				sourceWidth /= 2;
				sourceHeight /= 2;
				sampleSize *= 2;
			}
		}

		
		Log.i("Prime31", "resizeImageAtPath ");
		
		// realiza a decodificação da foto para memória
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inSampleSize = sampleSize;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		Bitmap sourceBitmap = BitmapFactory.decodeFile(filepath, options);
		Log.i("Prime31", "found image: " + sourceBitmap);
		
		if (sourceBitmap == null) {
			Log.e("Prime31", "no image at path");
			return "";
		}
		
		// desejo redimensionar para resolução específica
		Bitmap resizedBitmap = null;
		Log.i("Prime31", "resizing image at path: " + filepath);
		
		// se não existem valores de resolução específicos, usa os da imagem
		if (maxWidth <= 0 || maxHeight <= 0) 
		{
			maxWidth = sourceWidth;
			maxHeight = sourceHeight;
		}

		
		// calcula nova escala da imagem
		Log.i("Prime31", "width: " + sourceWidth + "  h: " + sourceHeight);
        Log.i("Prime31", "Desired width: " + maxWidth + "  h: " + maxHeight);        
		
		// The same factor, the larger of the two ratios, is used on both axes to keep proportions;
		// the other axis's target is met by the crop, not by stretching.
		float scale = Math.max((float)maxWidth / sourceWidth, (float)maxHeight / sourceHeight);
        
		Log.i("Prime31", "Scale width: " + scale + "  h: " + scale);
        
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();      
        matrix.postScale(scale, scale);
        
        // rotaciona caso seja o caso
        Log.i("Prime31", "Rotate: " + rot);
        
        // Rotation is appended after scaling; createBitmap shifts the transformed bounds back to
        // the origin, so no translate step is needed.
        if (rot != 0)
        	matrix.postRotate(rot);	                   
        
        // faz recorte proporcional para que largura e altura sejam cobertas com base na escala
		float sourceRatio = (float)sourceWidth / sourceHeight;
		float targetRatio = (float)maxWidth / maxHeight;		
		
		try
        {
			// Example: a 1000x1000 source with an 800x600 target gives 1.0 < 1.333, so h = 750 and
			// rows 125 to 874 are kept, which scale by 0.8 to 800x600.
			if (sourceRatio < targetRatio) 
	        {
	            // I would have to scale the height
				int h = (int) (sourceWidth / targetRatio + 0.5f);
	            resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, (sourceHeight - h)/2, sourceWidth, h, matrix, true);					
				Log.i("Prime31", "CreateBitmap 1");
	        } 
	        else if (sourceRatio > targetRatio) 
	        {
	            // I would have to scale the width
	        	int w = (int) (sourceHeight * targetRatio + 0.5f);
	        	// Example: a 1000x500 source with a 1:1 target gives w = 500, so columns 250 to
	        	// 749 are cut out.
	        	resizedBitmap = Bitmap.createBitmap(sourceBitmap, (sourceWidth - w)/2, 0, w, sourceHeight, matrix, true);
				Log.i("Prime31", "CreateBitmap 2");
	        } 
	        else 
	        {
	            // No need to scale, just cut it out (this is the easy one)
	        	resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
				Log.i("Prime31", "CreateBitmap 3");
	        }
        } 
		catch (Exception e)
        {        
			// createBitmap throws if the crop rectangle falls outside the decoded bitmap, for
			// example when the decoder rounds the subsampled size differently from the halved
			// values.
			Log.i("Prime31", "Falhou createBitmap");
			return "";
		}

		
		// grava a imagem redimensionada num arquivo temporário
		FileOutputStream fout = null;

		// obtém extensão do arquivo de imagem
		String ext = filepath.lastIndexOf(".") < 0 ? "" : filepath.substring(filepath.lastIndexOf("."));
		
        File writeFile = null;
		File path = context.getCacheDir();

		Log.i("Prime31", "Create new file");
		// salva novamente arquivo no handle novo
		try {
		    // The temp file goes in the app's cache directory.
		    writeFile = File.createTempFile("tmp_", "png", path);
		    Log.i("Prime31", "Temp file created " + writeFile.getAbsolutePath() );		    		    
	        fout = new FileOutputStream(writeFile);
		    
			// PNG is lossless, so the quality value 100 has no effect on the output.
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
	        
			// The stream is closed before the path is returned, so a reader of the file sees all
			// of the written bytes.
			fout.close();
			writeFile.deleteOnExit();
			
			Log.i("Prime31", "Returning: " + writeFile.getAbsolutePath() );
			
			// Callers must treat an empty string as failure; a real result is always an absolute
			// path.
			return writeFile.getAbsolutePath();
		} catch (Exception e) {
		    Log.i("Prime31", "Error: " + e.getMessage() );
		    Log.i("Prime31", "Returning nothing");
		    return "";
		}
	}	
}
