package org.norvenex.addonmanager.core.addon;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.norvenex.addonmanager.core.patch.Patch;

/**
 * The Interface AddOnArchive.
 */
public interface AddOnArchive {

    /**
     * Gets the value of field 'location'.
     * 
     * @return the value of field 'location'.
     */
    File getLocation();

    /**
     * Sets the value of field 'location'.
     * 
     * @param location the value for field 'location'.
     */
    void setLocation(final String location);

    /**
     * Gets the contents of the add-on.
     * 
     * @return the list of contents.
     */
    Set<String> getContents();

    /**
     * Performs reading an existing file in the archive.
     * 
     * @param path the path of the file inside the archive, relative to archive root
     * @return an input stream on the file content
     */
    InputStream readFile(final String path);

    /**
     * Writes a file in the archive.
     * 
     * @param path the path of the file to write inside the archive, relative to the archive root
     * @param content the content of the file.
     */
    void writeFile(final String path, final InputStream content);

    /**
     * Deletes the specified file or directory inside the archive.
     * 
     * @param path the path of the file or directory to delete inside the archive, relative to the root of the archive.
     */
    void deleteFile(final String path);

    /**
     * Checks whether a path exists in the add-on, that is there is a file in the add-on whose path starts with the given
     * parameter <code>path</code>
     * 
     * @param path the path to test
     * @return true if the path exist in the add-on, false otherwise
     */
    boolean existPatch(final String path);

    /**
     * Gets the paths where patches are stored in the archive
     * 
     * @return set of paths where patches are stored
     */
    Set<String> getPathsWithPatch();

    /**
     * Gets all patches defined for the file located at the specified path within the add-on.
     * 
     * @param path the path (relative to the add-on root) of the file for which we get the patches
     * @return the list of all patches defined for the file at the specified path.
     */
    List<Patch> getPatchs(final String path);

    /**
     * Performs update of patches defined for a path in the add-on. You can choose to either replace all existing
     * patches with the given patch set or keep existing patches and add the new one. If existing patch are kept then
     * new patches are added after the existing ones.
     * 
     * @param path the path (relative to the add-on root) of the file for which we set the patches
     * @param patchSet the patches for the file. The order of elements in the list is the order of execution.
     * @param keepLastPatch whether the call will keep existing patches as well as creating the new ones
     */
    void updatePatchs(final String path, final List<Patch> patchSet, final boolean keepLastPatch);

    /**
     * Performs update of patches defined for a path in the add-on. All previous defined patches are removed and new are
     * added.
     * 
     * @param path the path (relative to the add-on root) of the file for which we set the patches
     * @param patchSet the patches for the file. The order of elements in the list is the order of execution.
     */
    void updatePatchs(final String path, final List<Patch> patchSet);

    /**
     * Removes all patches defined for a path in the add-on.
     * 
     * @param path the path for which we remove all patches
     */
    void removePatchs(final String path);

}
