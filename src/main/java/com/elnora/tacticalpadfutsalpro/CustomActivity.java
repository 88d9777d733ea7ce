/*
 * Imports a file that is opened through a view intent into a Unity player activity, copies it into
 * the app's Documents/Projects folder, and then tells the Unity scene where the copy is.
 * handleIntent resolves a file name and opens an input stream from either a file or a content URI.
 * copyFileToProjectsFolder then writes that stream under a unique name and raises fileCopied.
 * onResume, which follows both onCreate and onNewIntent, sends the path to the
 * AndroidImportManager object once and clears the flag. A static helper also downscales, crops and
 * rotates an image and writes it back over the same path as a JPEG.
 */
package com.elnora.tacticalpadfutsalpro;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomActivity extends UnityPlayerActivity {
	/**
	 * Set by handleIntent and set back to null by copyFileToProjectsFolder, so each opened stream
	 * is copied at most once.
	 */
	InputStream projectFileInputStream = null;
	Integer projectIndex = 0;
	String fileName;
	String projectPath;
	/**
	 * Raised only after a successful copy and cleared in onResume after Unity is told, so each
	 * import is reported a single time.
	 */
	boolean fileCopied = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// call UnityPlayerActivity.onCreate()
		super.onCreate(savedInstanceState);

		Log.i("TacticalPad", "onCreate");

		getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		handleIntent(getIntent());
		
        // The copy runs only when handleIntent managed to open a stream; intents without data
        // leave it null.
        if (projectFileInputStream != null) 
        	copyFileToProjectsFolder();			
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		
	    Log.i("TacticalPad", "new intent");
	    	    	    
	    // Replacing the stored intent makes getIntent return this new one rather than the launch
	    // intent.
	    setIntent(intent);
	    
	    handleIntent(getIntent());
	    
        if (projectFileInputStream != null) 
        	copyFileToProjectsFolder();			
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("TacticalPad", "onResume");
		
		if (fileCopied)
		{
			Log.i("TacticalPad", "Sending message to unity player");
			// The arguments are the receiving GameObject name, the method to call on it, and the
			// copied file's path as the single string argument.
			UnityPlayer.UnitySendMessage("AndroidImportManager", "AndroidProjectImported", projectPath);
			fileCopied = false;
		}
	}
    
	private void copyFileToProjectsFolder()
	{
		Log.i("TacticalPad", "trying to copy file");

     	// The external app files folder is preferred; internal storage is used only when that
     	// Projects folder does not already exist.
     	String projectsPath = getApplication().getExternalFilesDir(null) + "/Documents/Projects";
     	     	     	
     	// verifica se pasta externa existe
     	if (!new File(projectsPath).exists())
     	{
     		Log.i("TacticalPad", "switching to internal storage");
     		
     		// usa armazenamento interno como default
     		projectsPath = getApplication().getFilesDir() + "/Documents/Projects";
     		new File(projectsPath).mkdirs();
 		}     		

		// mantém apenas o nome do arquivo, sem componentes de caminho
		if (fileName != null)
			fileName = new File(fileName).getName();

		File projectFile = new File(projectsPath, fileName);

        // renomeia nome do arquivo caso já exista um com o mesmo nome
        Integer repetNum = 0;
        int suffixLength = 0;
        
        // enquanto arquivo existir, gera nome de arquivo único
        while (projectFile.exists())
        {
        	repetNum++;
     		// The position of the last dot splits the name from its extension, so the number is
     		// put in front of the extension (at the end of a name without one).
     		int index = fileName.lastIndexOf(".");
     		if (index < 0)
     			index = fileName.length();
        	
 			String ext = fileName.substring(index);
 			String newStr = "(" + repetNum + ")" + ext;
 			
 			// Example: if name.ext exists, pass one (suffixLength = 0) replaces .ext with (1).ext to give
 			// name(1).ext; if that exists too, pass two replaces (1).ext with (2).ext.
 			fileName = fileName.substring(0, index - suffixLength) + newStr;
 			projectFile = new File(projectsPath, fileName);
 			// The length of this pass's "(n)" tag, so later passes swap out the previous tag
 			// along with the extension.
 			suffixLength = newStr.length() - ext.length();
        }   
        
        Log.i("TacticalPad", projectFile.getPath());
        
        try
        {
        	copy(projectFileInputStream, projectFile);
        	// projectPath and the flag are set only when copy returns normally, so a failed copy
        	// sends nothing to Unity.
        	projectPath = projectFile.getPath();
        	this.fileCopied = true;
        	
        } catch(IOException e) {
        	Log.i("TacticalPad", "error copying file");
        	Log.i("TacticalPad", e.getMessage());
        }
        
        // Cleared whether or not the copy worked, so a later resume or intent cannot copy the same
        // stream again.
        projectFileInputStream = null;
	}
   
    
    private void handleIntent(Intent intent) 
    {        
    	Log.i("TacticalPad", "handleIntent");
    	
    	// Reset first, so an intent with no data or an unopenable URI leaves nothing for the
    	// callers to copy.
    	projectFileInputStream = null;
    	
    	Uri uri = intent.getData();
    	
    	if (uri == null)
    	{
    		Log.i("TacticalPad", "no URI");
    		return;
    	}

        Log.i("TacticalPad", uri.getPath());        
        Log.i("TacticalPad", uri.getScheme());
        
        // caso seja local
        if (uri.getScheme().equals("file"))
        {
        	// For file URIs the name is just the last path segment.
        	fileName = uri.getLastPathSegment();
        }
        // caso seja email
        else
        {        	
        	ContentResolver cr = getApplication().getContentResolver();  
        	// Other schemes, such as content URIs from mail apps, carry no usable file name in the
        	// path, so the provider's display name is queried instead.
        	fileName = getEmailFileName(cr, uri);
        }

        // obtém stream de arquivo
        try 
        {
        	// ContentResolver opens both file and content URIs, so one call serves both branches.
        	projectFileInputStream = getApplication().getContentResolver().openInputStream(uri);
        } 
               
		catch(Exception e )
        {
			Log.i("TacticalPad", e.getMessage());
            Log.i("TacticalPad", "File not found");           		
        }       
    }
    
    private static String getEmailFileName(ContentResolver cr,Uri uri)  
    {  
        Cursor cursor = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME }, null, null, null);  
        cursor.moveToFirst();  
        // Returns the display name from the first row, or null when the provider does not report
        // that column.
        int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);  
        if (nameIdx >= 0) 
        {  
            return cursor.getString(nameIdx);  
        }  
        else 
        {  
        	return null;  
        }  
    }        
    
    private void copy(InputStream in, File dst) throws IOException 
    {
    	Log.i("TacticalPad", "copying file");
    	OutputStream out = null;
    
    	try
    	{
    		out = new FileOutputStream(dst);
    	} catch (FileNotFoundException e)
		{
			Log.i("TacticalPad", "File not found " + e.getMessage());
			throw e;
		}

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read reports end of stream (-1) or 0 bytes; both streams are
        // closed afterwards.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        
   }    
       
    /**
     * Downscales, crops to the target aspect ratio and applies the EXIF rotation in the same way
     * as the ImageUtils helper, but overwrites the file at path with a JPEG instead of making a
     * temp file. It throws FileNotFoundException when the image cannot be decoded.
     */
    public static void resizeImageAtPath(String path, int maxWidth, int maxHeight) throws FileNotFoundException
    {
		int rot = 0;
		
		// obtém orientação da imagem
		try
		{
			ExifInterface exif = new ExifInterface(path);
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
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);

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
		
		Bitmap sourceBitmap = BitmapFactory.decodeFile(path, options);
		Log.i("Prime31", "found image: " + sourceBitmap);
		
		if (sourceBitmap == null) {
			Log.e("Prime31", "no image at path");
			// Decode failure is signalled by an exception here, not by an empty return.
			throw new FileNotFoundException();
		}
		
		// desejo redimensionar para resolução específica
		Bitmap resizedBitmap = null;
		Log.i("Prime31", "resizing image at path: " + path);
		
		// se não existe valores de resolução específicos, usa os da imagem
		if (maxWidth == 0 && maxHeight == 0) 
		{
			maxWidth = sourceWidth;
			maxHeight = sourceHeight;
		}

		
		// calcula nova escala da imagem
		Log.i("Prime31", "width: " + sourceWidth + "  h: " + sourceHeight);
        Log.i("Prime31", "Desired width: " + maxWidth + "  h: " + maxHeight);        
		
		float scale = Math.max((float)maxWidth / sourceWidth, (float)maxHeight / sourceHeight);
        
		Log.i("Prime31", "Scale width: " + scale + "  h: " + scale);
        
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();      
        matrix.postScale(scale, scale);
        
        // rotaciona caso seja o caso
        if (rot != 0)
        	matrix.postRotate(rot);	                   
        
        // faz recorte proporcional para que largura e altura sejam cobertas com base na escala
		float sourceRatio = (float)sourceWidth / sourceHeight;
		float targetRatio = (float)maxWidth / maxHeight;		
		
		try
        {
			if (sourceRatio < targetRatio) 
	        {
	            // I would have to scale the height
				int h = (int) (sourceWidth / targetRatio + 0.5f);
	            resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, (sourceHeight - h)/2, sourceWidth, h, matrix, true);					
	        } 
	        else if (sourceRatio > targetRatio) 
	        {
	            // I would have to scale the width
	        	int w = (int) (sourceHeight * targetRatio + 0.5f);
	        	resizedBitmap = Bitmap.createBitmap(sourceBitmap, (sourceWidth - w)/2, 0, w, sourceHeight, matrix, true);
	        } 
	        else 
	        {
	            // No need to scale, just cut it out (this is the easy one)
	        	resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
	        }
        } 
		catch (Exception e)
        {        
			Log.i("Prime31", "Falhou createBitmap");
			throw e;
		}
		
        Log.i("Prime31", "Bitmap Created " + path);		        
		
		// substitui o arquivo antigo pelo novo redimensionado
		// Opening the output stream on the source path truncates the original file before the JPEG
		// is written, so it is opened only once the resized bitmap exists.
		FileOutputStream fout = new FileOutputStream(path);
		
        // Quality 100 selects the highest JPEG quality, but the encoding is still lossy.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        try { fout.close(); } catch (IOException e) {}
    }       
}
