/*
 * Patch that deletes an existing regular file and carries no data, so getPatchStream is always
 * empty. apply first snapshots the file into a CreateFilePatch, which is returned as the revert
 * patch that recreates it.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilePatch extends AbstractPatch {

	public final static String PATCH_TYPE_ID = "dfp";
	
	public DeleteFilePatch(PatchFactory patchFactory) {
		super(patchFactory, false);
	}

	@Override
	public List<Patch> apply(String path, File file) {
		if (!file.isFile()) {
			throw new PatchException("Unable to patch file '%s'", file.getAbsolutePath());
		}
		List<Patch> revertPatchSet = new ArrayList<Patch>(1);
		// The snapshot is copied before deleting; if the delete fails a PatchException is thrown
		// and the snapshot is never returned.
		revertPatchSet.add(new CreateFilePatch(this.factory, file));
		if (!file.delete()) {
			throw new PatchException("Unable to delete file '%s'", file.getAbsolutePath());
		}
		System.out.println("[D] " + path);
		return revertPatchSet;
	}

	@Override
	public InputStream getPatchStream() {
		return new ByteArrayInputStream(new byte[]{});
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
	public byte[] getInternalRepresentation() {
		return "Delete File Patch : ".getBytes();
	}

}
