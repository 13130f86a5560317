package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * A patch.
 * <p>
 * One patch instance is generated (<em>see {@link PatchFactory}</em>) to be able to apply the patch to a file.
 */
public interface Patch {
    /**
     * Gets the value of optional attribut.
     * @return the optional
     */
    boolean isOptional();

    /**
     * Apply the patch onto the targeted data.
     * @param path : path of target file
     * @param file : file which will be modify
     * @return Patch list: list of patches to revert to the previous version of the file
     */
    List<Patch> apply(String path, File file);

    /**
     * Gets the patch type id for this patch.
     * <p>
     * This id is used by the {@link PatchFactory} to detect the {@link PatchFactory} to process the patch.
     *
     * @return The patch type id for this patch. @see {@link PatchFactory#getSupportedPatchTypeId()}
     */
    String getPatchTypeId();

    /**
     * Gets the {@link InputStream} of the patch.
     * <p>To avoid multiplication copies of patch, this method should only be used to generate one output stream for the whole patch.
     * @return The {@link InputStream} of the patch or <code>null</code> if the patch is not available.
     */
    InputStream getPatchStream();

    /**
     * Gets a byte copy of the internal representation of the patch data.
     * @return the byte copy of to be consider only for a small patch size.
     */
    byte[] getInternalRepresentation();

}
