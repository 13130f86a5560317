/*
 * Patch that creates a file which must not yet exist, writing bytes held in a private temp copy
 * taken at construction. apply makes missing parent directories, copies the stored bytes in, and
 * on success returns a DeleteFilePatch as the revert patch; on failure it removes the partial
 * file. getInternalRepresentation returns the stored content read as characters and re-encoded
 * with the platform default charset, giving a readable form for text.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;

public class CreateFilePatch extends AbstractPatch {

	public final static Log logger = LogFactory.getLog("addonmanager.patch");
	public final static String PATCH_TYPE_ID = "cfp";
	
	private File patchDataFile;

	public CreateFilePatch(PatchFactory patchFactory, File file) {
		super(patchFactory, false);
		try {
			this.patchDataFile = duplicateFile(file);
		}
		catch (IOException ex) {
			throw new AddOnManagerException("Unable to duplicate file '%s'", file.getAbsolutePath(), ex);
		}
	}

	public CreateFilePatch(PatchFactory patchFactory, InputStream in) {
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
		// Any existing target, file or directory, is refused so nothing is overwritten; undoing
		// the creation then only needs a delete.
		if (file.exists()) {
			throw new PatchException("Unable to create file '%s'", file.getAbsolutePath());
		}

		// The mkdirs result is not checked; if the parent is still missing, opening the stream
		// below throws and the catch block handles it.
		file.getParentFile().mkdirs();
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
			// Nulled so the finally block skips a second close; the partly written file is then
			// deleted, leaving no new file behind.
			out = null;
			file.delete();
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
		System.out.println("[N] " + path);
		List<Patch> revertPatchSet = new ArrayList<Patch>(1);
		// The DeleteFilePatch carries no data: it deletes whatever file its apply is given, which
		// undoes this creation.
		revertPatchSet.add(new DeleteFilePatch(this.factory));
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
		InputStream in = null;
		StringBuilder sb = new StringBuilder();
		FileReader fr = null;
		try {
			in = getPatchStream();
			char[] buffer = new char[4096];
			int read = 0;
			fr = new FileReader(this.patchDataFile);
			while ((read = fr.read(buffer)) != -1) {
			  sb.append(buffer, 0, read);
			}
		} catch (Exception ex) {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception ignoredException) {
				}
			}
		} finally {
			if (fr != null) {
				try {
					fr.close();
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
		return sb.toString().getBytes();
	}	
}
