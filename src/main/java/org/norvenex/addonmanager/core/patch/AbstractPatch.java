/*
 * Shared base for patches that keep their own copy of patch data: it holds the owning factory and
 * an optional flag, and supplies static helpers that copy a file or stream into a fresh temporary
 * file. duplicateFile and copyStreamToTemporaryFile both create the temp file first, fill it
 * through copyStreamToFile, and delete it again if copying throws.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.norvenex.addonmanager.core.AddOnManager;

/**
 * Each implementation of AbstractPatch 'protect' which means
 * it copy the patch data locally and decouple itself from external dependencies.
 */
public abstract class AbstractPatch implements Patch {
	
	protected PatchFactory factory;
	protected boolean optional = false;
	
	public AbstractPatch(PatchFactory factory, boolean optional){
		this.factory = factory;
		this.optional = optional;
	}
	
	public final static File duplicateFile(File f) throws IOException {
		File tmpFile = File.createTempFile("patch", "adm");
		AddOnManager.deleteOnExit(tmpFile);
		// success stays false if the copy throws, so the finally block removes the half-written
		// temp file before the IOException propagates; a failed delete is ignored.
		boolean success = false;
		try {
			copyFile(f, tmpFile);
			success = true;
		}
		finally {
			if (!success) {
				try {
					tmpFile.delete();
				}
				catch (Exception ignoredException) {
				}
			}
		}
		return tmpFile;
	}

	public final static void copyFile(File srcFile, File destFile) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(srcFile);
			copyStreamToFile(in, destFile);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception ignoredException) {
				}
			}
		}
	}
	
	public final static File copyStreamToTemporaryFile(InputStream in) throws IOException {
		File tmpFile = File.createTempFile("patch", ".adm");
		AddOnManager.deleteOnExit(tmpFile);
		boolean success = false;
		try {
			copyStreamToFile(in, tmpFile);
			success = true;
		}
		finally {
			if (!success) {
				try {
					tmpFile.delete();
				}
				catch (Exception ignoredException) {
				}
			}
		}
		return tmpFile;
	}
	
	public final static void copyStreamToFile(InputStream in, File destFile) throws IOException {
		FileOutputStream out = null;
		try {
			// With append set to false, an existing destFile is truncated and overwritten from the
			// start.
			out = new FileOutputStream(destFile, false);
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = in.read(buffer)) != -1) {
			  out.write(buffer, 0, read);
			}
			// Closing here lets a flush or close failure surface as IOException; the finally close
			// covers the failure path and swallows its own errors.
			out.close();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception ignoredException) {
				}
			}
		}		
	}
	
}
