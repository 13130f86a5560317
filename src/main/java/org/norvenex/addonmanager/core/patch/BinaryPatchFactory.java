/*
 * Factory for whole-file BinaryPatch objects: it claims the "bip" type id, accepts every file, and
 * generates at most one patch per file pair, only when the two files' Repository hashes differ.
 * parsePatch rebuilds a patch from a stream whatever type id it is given, and the overloads taking
 * isRevert just delegate, ignoring that flag.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Repository;

public class BinaryPatchFactory implements PatchFactory {

	@Override
	public Set<String> getSupportedPatchTypeId() {
		// A new set is built on each call, so a caller changing it does not affect later calls.
		Set<String> supportedPatchTypeIds = new LinkedHashSet<String>();
		supportedPatchTypeIds.add(BinaryPatch.PATCH_TYPE_ID);
		return supportedPatchTypeIds;
	}

	@Override
	public boolean isFileTypeSupported(File file) {
		return true;
	}

	@Override
	public List<Patch> generatePatches(boolean optional, File oldFile, File newFile, AddOnManager adm) {
		List<Patch> patchSet = new ArrayList<Patch>(1);
		// Equal hashes yield an empty list, meaning no change; when they differ the new file's
		// bytes are copied into the patch. optional is not used.
		if (!Repository.computeHash(oldFile).equals(Repository.computeHash(newFile))) {
			patchSet.add(new BinaryPatch(this, newFile));
		}
		return patchSet;
	}

	@Override
	public Patch parsePatch(boolean optional, String patchTypeId, InputStream in) {
		return new BinaryPatch(this, in);
	}

	@Override
	public List<Patch> generatePatches(boolean optional, File oldFile, File newFile, String nb, AddOnManager adm) {
		List<Patch> patchSet = new ArrayList<Patch>(1);
		if (!Repository.computeHash(oldFile).equals(Repository.computeHash(newFile))) {
			patchSet.add(new BinaryPatch(this, newFile));
		}
		return patchSet;
	}	

	@Override
	public List<Patch> generatePatches(boolean optional, File oldFile, File newFile, boolean isRevert, AddOnManager adm) {
		return generatePatches(optional, oldFile, newFile, adm);
	}

	@Override
	public List<Patch> generatePatches(boolean optional, File oldFile, File newFile, String nb, boolean isRevert, AddOnManager adm) {
		return generatePatches(optional, oldFile, newFile, nb, adm);
	}

}
