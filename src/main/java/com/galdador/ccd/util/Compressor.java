package com.galdador.ccd.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a flat zip: each entry is named by the last path segment only. Two sources with the same
 * file name give a duplicate entry, which ZipOutputStream rejects, so zip() returns false.
 */
public class Compressor {  
	
    private String[] mFiles;  
    private File[]   mFileHandles;
	private String mZipFile;
	private String TAG = "Compressor";
    private static final int BUFFER = 2048; 
    /**
     * Selects which array zip() reads: mFileHandles when true, mFiles when false.
     */
    private boolean mfromHandle = false;
    
    /* Use String array to do zip */
    public boolean zip (String[] files, String zipFile){
    	mFiles = files;  
    	mZipFile = zipFile;  
    	mfromHandle = false;
    	return zip();
    }
    
    /* Use File handle array to do zip */
    public boolean zip (File[] fileHandle, String zipFile){
    	mFileHandles = fileHandle;  
    	mZipFile = zipFile; 
    	mfromHandle = true;
    	return zip();
    }

    /* Use folder path to do zip */
    public boolean zip(String FolderPath, String zipFile){
    	// Only the folder's direct entries are listed. The result is false when the path is not a
    	// directory or is empty.
    	boolean Done = false;
    	int i = 0;
    	File f = new File(FolderPath);
    	if (f.isDirectory()){
    		File[] fs = f.listFiles();   
    		if (fs.length >= 1) {
        		mfromHandle = false;
        		mFiles = new String[fs.length];
                for(File inf :fs){
                	mFiles[i] = inf.getAbsolutePath(); 
                	Log.d(TAG," add file:"+mFiles[i]);
                	i++;	
                }
                mZipFile = zipFile;  
                Done = zip();
            }
    	}
    	
        return Done;   
    }
   /*
    * Add files to zip file using mFiles or the File[] mFileHandles,
    * */
    
    private boolean  zip(){  
        BufferedInputStream origin = null;   
        ZipOutputStream out = null;
        try  {   
            // An existing file at mZipFile is overwritten.
            FileOutputStream dest = new FileOutputStream(mZipFile);   
            out = new ZipOutputStream(new BufferedOutputStream(  
                    dest));   
            byte data[] = new byte[BUFFER];   
            int fileLength;
            
            if (mfromHandle)
            	fileLength = mFileHandles.length;
            
            else
            	fileLength = mFiles.length;
            for (int i = 0; i < fileLength; i++) {   
                String filePath = null;
                FileInputStream fi = null;
                
            	if (mfromHandle){
            		fi = new FileInputStream(mFileHandles[i]);   
            		filePath = mFileHandles[i].getAbsolutePath();
                }
            	else{
            		fi = new FileInputStream(mFiles[i]);
            		filePath = mFiles[i];
            	}
               
                Log.v(TAG, "Adding: " + filePath);   
                origin = new BufferedInputStream(fi, BUFFER);   
  
                // Strips everything up to the last '/': "/sdcard/log/a.txt" becomes entry "a.txt".
                ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/")+ 1));   
                out.putNextEntry(entry);   
                int count;   
  
                while ((count = origin.read(data, 0, BUFFER)) != -1) {   
                    out.write(data, 0, count);   
                }   
                origin.close();
            }   
            return true;   
        } catch (Exception e)   
        {   
            e.printStackTrace();   
            return false; 
        } finally
        {
        	// Closing out finishes the archive. Each input stream is closed once its file is
        	// copied; origin is closed again here in case a copy stopped midway.
        	try {
				if (out != null)
					out.close();
				if (origin != null)
					origin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }   
}
