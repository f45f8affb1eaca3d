/*
 * Holds process-wide static state for a batch of pictures. This state is a list of Package4Image
 * records, the final results and orientations for each picture, and mode flags. Images are written
 * as JPEG at quality 80 under the app's files directory in DIR_NAME. The returned full paths are
 * stored in the package fields, and loadImageByType reads them back through those fields.
 * initialize empties the list, resets both indices and deletes the saved files.
 */
package com.android.cameratesting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teldelio.khanbi.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Singelton {
	public static Bitmap sFinalResult;
	private static final String TAG = Singelton.class.getSimpleName();
	
	/**
	 * List position is not the picture number; packages are found by their index field through a
	 * linear search.
	 */
	public static List<Package4Image> lstImages = new ArrayList<Package4Image>(); 
	public static Map<Integer, Bitmap> sFinalResults = new HashMap<Integer, Bitmap>();
	private static List<Integer> sOrientations = new ArrayList<Integer>();
	
	public static boolean isGalleryMode = false;

	/**
	 * Type codes pick both the file name prefix on save and the path field on load.
	 */
	public static int TYPE_VIEW_IMAGE = 0;
	public static int TYPE_PROCESS_IMAGE = 1;
	public static int TYPE_CROPPED_IMAGE = 2;
	
	public static boolean isSingleMode = true;
	public static String DIR_NAME = "BatchPictures";
	
	public static String STR_VIEW_IMAGE_PREFIX = "view_image_";
	public static String STR_PROCESS_IMAGE_PREFIX = "process_image_";
	public static String STR_CROPPED_IMAGE_PREFIX = "cropped_image_";
	
	public static int thumbHeight = 0;
	public static int curIndex = 0;
	public static int selectedIndex = 0;
	public static int curOperation = -1; 
 
	/*
	 * Stores a copy of the final result for the given picture, replacing any earlier one.
	 */
	public static void saveFinalResultForMultiMode(int index, Bitmap bitmap) {
		if (sFinalResults.containsKey(index)) {
			sFinalResults.remove(index);
			Logger.d("FinalResultForMultiMode", "There is an item present for "+index+" removing it");
		}
		Bitmap clonedBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
		sFinalResults.put(index, clonedBitmap);
		Logger.d("FinalResultForMultiMode", "Added final result for "+index);
	}
	public static void saveOrientationForPicture(int orientation, int total) {
		// With total 1 the list is cleared first, so a single picture always sits at position 0.
		// The log uses indexOf, which reports the first equal value, so saving 1 twice logs
		// position 0 both times.
		if (total == 1 && sOrientations.size() > 0) {
			sOrientations.clear();
		}
		sOrientations.add(orientation);
		Logger.d(TAG,"Saved "+orientation+" for pic "+sOrientations.indexOf(orientation));
	}
	
	public static void clearOrientations() {
		if (sOrientations.size() > 0) {
			sOrientations.clear();
		}
		Logger.d(TAG, "Orientations Cleared");
	}
	
	public static void clearImageCache() {
		lstImages.clear();		
		curIndex = 0;
		Logger.d(TAG, "image cache cleared");
	}
	
	
	/**
	 * An index with no saved orientation yields 1.
	 */
	public static int getOrientationForPicture(int index){
		int orientation = 1;
		try {
			orientation = sOrientations.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orientation;
	}
	
	public static void clearFinalResultCache()
	{
		if (sFinalResults != null) {
			sFinalResults.clear();
		}		
	}
	
	public static void initialize(Context context) {
		lstImages.clear();
		curIndex = 0;
		selectedIndex = 0;
		
		// File.delete removes only an empty directory, so the saved images go first.
		File orgDir = new File( context.getFilesDir() + File.separator + DIR_NAME);
		
		if (orgDir.exists())
		{
			try{
				// A failure while deleting is printed and skipped, so initialize still resets the
				// in-memory state.
				for (File file : orgDir.listFiles())
					file.delete();
				orgDir.delete();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		Logger.d(TAG, "initialized  reset everything...");
	}
	
	public static String saveImageByType(Context context, Bitmap buffer, int type, int nIndex)
	{
		String fileName = "";
		
		// View and process names depend only on nIndex, so saving again overwrites the same file.
		if (type == TYPE_VIEW_IMAGE)
			fileName = STR_VIEW_IMAGE_PREFIX+nIndex+".jpg";
		else if (type == TYPE_PROCESS_IMAGE)
			fileName = STR_PROCESS_IMAGE_PREFIX+nIndex+".jpg";
		else if (type == TYPE_CROPPED_IMAGE) // a new file per crop: page numbers change when pages are deleted
			fileName = STR_CROPPED_IMAGE_PREFIX+nIndex+"_"+System.currentTimeMillis()+".jpg";
		
		return saveImage(context, buffer, fileName);
	}
	
	public static String saveImageByType(Context context, Bitmap buffer, int type)
	{
		String fileName = "";
		
		// Numbers the file by the current list size, e.g. with 3 packages it writes
		// view_image_3.jpg; crops saved here get no timestamp.
		if (type == TYPE_VIEW_IMAGE)
			fileName = STR_VIEW_IMAGE_PREFIX+lstImages.size()+".jpg";
		else if (type == TYPE_PROCESS_IMAGE)
			fileName = STR_PROCESS_IMAGE_PREFIX+lstImages.size()+".jpg";
		else if (type == TYPE_CROPPED_IMAGE)
			fileName = STR_CROPPED_IMAGE_PREFIX+lstImages.size()+".jpg";
		
		return saveImage(context, buffer, fileName);
	}
	
	public static String saveImage(Context context, Bitmap buffer, String fileName) {
		// Recreates the directory first, so the first save after initialize works.
		createRecordDir(context);
		
		try {
			String fullFilePathName = context.getFilesDir() + File.separator + DIR_NAME + File.separator + fileName;
			File targetFile = new File(fullFilePathName);
			
			try (FileOutputStream fos = new FileOutputStream(targetFile)) {
				buffer.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
			
			// Returns the full path on success and "ERROR:" plus the exception text on failure;
			// callers store the result as is.
			fileName = fullFilePathName;
		}
		catch (Exception e) {
			e.printStackTrace();
			fileName = "ERROR:"+e.toString();
		}
		
		return fileName;
	}
	
	public static Bitmap loadImageByType(int type, int index)
	{
		// A missing package makes the field access throw NullPointerException; an unknown type
		// leaves an empty path, which loads as null.
		final Package4Image pack = getPackageWithIndex(index);		
		
		String fileName="";
		if (type == TYPE_VIEW_IMAGE)
			fileName = pack.strViewImage;
		else if (type == TYPE_PROCESS_IMAGE)
			fileName = pack.strProcessImage;
		else if (type == TYPE_CROPPED_IMAGE)
			fileName = pack.strCroppedImage;
		
		return loadImage(fileName);
	}
	
	public static Bitmap loadImageByType(int type)
	{
		// Picks the package whose index field equals the list size minus one, not the last list
		// entry.
		final Package4Image pack = getPackageWithIndex(lstImages.size()-1);
		
		String fileName="";
		if (type == TYPE_VIEW_IMAGE)
			fileName = pack.strViewImage;
		else if (type == TYPE_PROCESS_IMAGE)
			fileName = pack.strProcessImage;
		else if (type == TYPE_CROPPED_IMAGE)
			fileName = pack.strCroppedImage;
		
		return loadImage(fileName);
	}

	
	public static Bitmap loadImage(String fileName)
	{
		Bitmap buffer = null;
		try {
			// decodeFile yields null for a missing or undecodable file, and the catch maps any
			// exception to null as well.
			buffer = BitmapFactory.decodeFile(fileName);
		}		
		catch (Exception e) {
			
		}
		
		return buffer;
	}
	
	private static void createRecordDir(Context context)
	{
		File orgDir = new File( context.getFilesDir() + File.separator + DIR_NAME);
		if (!orgDir.exists())
		{
			orgDir.mkdirs();			
		}
	}
	
	public static Package4Image getPackageWithIndex(int index)
	{
		Logger.d(TAG, "total items: "+lstImages.size()+" looking for index: "+index);
		for (Package4Image pack : lstImages)
		{
			// Returns the first package with a matching index, or null when there is none.
			if (pack.index == index)
			{
				return pack;
			}
		}
		
		return null;
	}
		
}
