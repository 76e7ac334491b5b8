package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Handles file operations */
public class FileUtil {

	public static String encodedValueA = "V"+"W"+ "u" + "F"+ "W" +"Q" + "7" +"/"+ "Q"+
	"t"+ "J"+"p"+ "S"+ "c" +"L"+ "g" +"W" +"i"+ "Z"+"s";

	public static String encodedValueB = "QJZy"+ "Dn";

	/** A key piece of NotificationHelper.getQuestionKeyA: a hidden value of the original build, not supplied with these sources. */
	public static String encodedValueC = "";
	/** Copy the file to a desired location; a source equal to the destination is left as is */
	public static boolean copyFile(File src, File dst) throws IOException {
		
		if(src.getAbsolutePath().equals(dst.getAbsolutePath())){
			return true;
		}
		
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}
	/**
	 * Returns the path of the named file within the image directory, creating it if missing.
	 * Returns an empty string if the file cannot be created.
	 */
	public static  String getOrCreateImageFile( String fileName){
		String directorypath=TCApplication.getInstance().getFilesDir() + "/images";
		File directory = new File(directorypath);
		directory.mkdirs();
		File f=new File(directory, fileName);
		if (f.exists()) {
			return f.getAbsolutePath();
		} 
		 
		try {
			 f.createNewFile();

		} catch (IOException e) {
			AppConstants.Logger.logWithTag("FileUtil", "Error while creating the file : " + e.getMessage());
			return "";
		}
		return f.getAbsolutePath();
	}
}
