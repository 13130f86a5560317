/*
 * Patch that replaces a file's whole content with stored bytes, copied at construction from a file
 * or stream into a private temp file. apply snapshots the target into a new BinaryPatch before
 * overwriting it and returns that snapshot as the single revert patch, so applying the returned
 * patch puts the old bytes back.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;

public class BinaryPatch extends AbstractPatch {

	public final static Log logger = LogFactory.getLog("addonmanager.patch");
	public final static String PATCH_TYPE_ID = "bip";
	
	/**
	 * Private temp copy read by getPatchStream, so later changes to the source file do not alter
	 * this patch.
	 */
	private File patchDataFile;

	public BinaryPatch(PatchFactory patchFactory, File file) {
		super(patchFactory, false);
		try {
			this.patchDataFile = duplicateFile(file);
		}
		catch (IOException ex) {
			throw new AddOnManagerException("Unable to duplicate file '%s'", file.getAbsolutePath(), ex);
		}
	}

	public BinaryPatch(PatchFactory patchFactory, InputStream in) {
		super(patchFactory, false);
		try {
			this.patchDataFile = copyStreamToTemporaryFile(in);
			AddOnManager.deleteOnExit(this.patchDataFile);
		}
		catch (IOException ex) {
			throw new AddOnManagerException("Unable to duplicate patch data", ex);
		}
	}

	@Override
	public List<Patch> apply(String path, File file) {
		// Only existing regular files are replaced; directories and missing paths are refused
		// before any snapshot is made.
		if (!file.isFile()) {
			throw new PatchException("Unable to patch file '%s'", file.getAbsolutePath());
		}
		List<Patch> revertPatchSet = new ArrayList<Patch>(1);
		// The snapshot must exist before the FileOutputStream below truncates file, since it is
		// both the revert patch and the restore source if the copy fails.
		revertPatchSet.add(new BinaryPatch(this.factory, file));

		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = getPatchStream();
			out = new FileOutputStream(file, false);
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = in.read(buffer)) != -1) {
			  out.write(buffer, 0, read);
			}
		} catch (Exception ex) {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception ignoredException) {
				}
			}
			// Nulled so the finally block does not close it again. A failure mid-copy would leave
			// file partly overwritten, so its content is put back from the snapshot.
			out = null;
			try {
				copyFile(((BinaryPatch) revertPatchSet.get(0)).patchDataFile, file);
			} catch (IOException ignoredException) {
			}
			throw new PatchException("An unexpected exception occured while applying patch to file '%s'", file.getAbsolutePath());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignoredException) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignoredException) {
				}
			}
		}
		// Reached only after a complete copy; the tag marks a replaced file.
		System.out.println("[P] " + path);
		return revertPatchSet;
	}

	@Override
	public boolean isOptional() {
		return false;
	}

	@Override
	public String getPatchTypeId() {
		return PATCH_TYPE_ID;
	}

	@Override
	public InputStream getPatchStream() {
		try {
			return new FileInputStream(this.patchDataFile);
		}
		catch(FileNotFoundException ex) {
			throw new AddOnManagerException("Unable to access to patch data '%s'", this.patchDataFile, ex);
		}
	}

	@Override
	public byte[] getInternalRepresentation() {
		// Carries only a fixed label, not the patch bytes.
		return "Binary File Patch: ".getBytes();
	}	
}
