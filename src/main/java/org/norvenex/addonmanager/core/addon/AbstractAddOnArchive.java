package org.norvenex.addonmanager.core.addon;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.patch.PatchService;

/**
 * Abstract add-on archive implementation. Provide all methods needed to manage patches
 */
public abstract class AbstractAddOnArchive implements AddOnArchive {

    /**
     * Regular expression used to identify patch files in an add-on.
     */
    private static final Pattern PATCH_FILE_PATTERN = Pattern.compile("(.*)\\.(\\d+)\\.([^.]+)\\.(o?patch)$");
    /**
     * Location of the archive.
     */
    private File location;

    /**
     * List of patches provided by files in the add-on. Map key is the archive path, map value is patches ordered by patch
     * key.
     */
    private TreeMap<String, TreeMap<Integer, String>> patchIndex;

    /**
     * Constructs a new instance for the specified archive location.
     * 
     * @param location the location of the archive
     */
    public AbstractAddOnArchive(File location) {
        this.location = location;
    }

    /**
     * Gets the value of field 'location'.
     * 
     * @return the value of field 'location'.
     */

    public File getLocation() {
        return location;
    }

    /**
     * Sets the value of field 'location'.
     * 
     * @param location the value for field 'location'.
     */

    public void setLocation(final String location) {
        this.location = new File(location);
    }

    /**
     * Turns the null that doReadFile returns for a missing entry into an AddOnManagerException, so
     * callers of readFile never receive null.
     */
    public InputStream readFile(String path) {
        InputStream in = doReadFile(path);
        if (in == null)
            throw new AddOnManagerException("Unable to read file '%s' from add-on archive : file does not exist", path);
        return in;
    }

    /**
     * Performs reading an existing file in the archive.
     * 
     * @param path the path of the file inside the archive, relative to archive root
     * @return an input stream on the file content or null if file does not exist
     */
    protected abstract InputStream doReadFile(String path);

    /**
     * Constructs patch index.
     */
    private void buildPatchIndex() {
        // Rebuilt from scratch from getContents(); every write or delete sets the index back to
        // null so the next lookup calls this again. Inner maps are keyed by the numeric patch
        // order, so their values iterate from the lowest order up.
        patchIndex = new TreeMap<String, TreeMap<Integer, String>>();
        for (String fullpath : getContents()) {
            // The whole entry must match. For "a/b.xml.2.t.patch", group 1 is "a/b.xml", group 2
            // is "2", group 3 is "t" and group 4 is "patch". An entry ending in ".opatch" marks an
            // optional patch.
            Matcher m = PATCH_FILE_PATTERN.matcher(fullpath);
            if (m.matches()) {
                // Must convert back to a format usable by file api
                String path = m.group(1);
                // Keys use the platform separator, the same conversion every public method applies
                // to its path argument, so lookups match whichever separator the caller used.
                if (!AddOnManager.IS_WINDOWS_OS) {
                    path = path.replace("\\", "/");
                } else {
                    path = path.replace("/", "\\");
                }
                // Group 2 is digits only, but a run too long for an int makes parseInt throw
                // NumberFormatException. Two entries with the same order for one path keep only
                // the one met last in getContents().
                int patchOrder = Integer.parseInt(m.group(2));
                TreeMap<Integer, String> patchFiles = patchIndex.get(path);
                if (patchFiles == null) {
                    patchFiles = new TreeMap<Integer, String>();
                    patchIndex.put(path, patchFiles);
                }
                // The full entry name is stored unconverted, because it is what readFile and
                // deleteFile are given later.
                patchFiles.put(patchOrder, fullpath);
            }
        }
    }

    /**
     * Gets all patch files defined for a path in the add-on
     * 
     * @param path the path
     * @return list of patch files found in the add-on
     */
    private Set<String> getPatchFiles(final String path) {

        String testPath = path;
        if (!AddOnManager.IS_WINDOWS_OS) {
            testPath = testPath.replace("\\", "/");
        } else {
            testPath = testPath.replace("/", "\\");
        }
        // Insertion order keeps the ascending patch order of the inner TreeMap.
        Set<String> patchFileSet = new LinkedHashSet<String>();
        if (patchIndex == null)
            buildPatchIndex();
        TreeMap<Integer, String> patchFiles = patchIndex.get(testPath);
        if (patchFiles != null) {
            for (String patchFile : patchFiles.values()) {
                patchFileSet.add(patchFile);
            }
        }
        return patchFileSet;
    }

    /**
     * Checks whether a path exists in the add-on, that is there is a file in the add-on whose path starts with the given
     * parameter <code>path</code>
     * 
     * @param path the path to test
     * @return true if the path exist in the add-on, false otherwise
     */
    public boolean existPatch(final String path) {

        // Plain prefix test over every entry, patch or not: "a/b" also matches an entry
        // "a/bc.xml".
        String testPath = path;
        if (!AddOnManager.IS_WINDOWS_OS) {
            testPath = testPath.replace("\\", "/");
        } else {
            testPath = testPath.replace("/", "\\");
        }
        for (String p : getContents()) {
            if (p.startsWith(testPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the paths where patches are stored in the archive
     * 
     * @return set of paths where patches are stored
     */
    public Set<String> getPathsWithPatch() {
        if (patchIndex == null)
            buildPatchIndex();
        // A copy, so callers cannot change the index keys.
        return new LinkedHashSet<String>(patchIndex.keySet());
    }

    /**
     * Gets all patches defined for the file located at the specified path within the add-on.
     * 
     * @param path the path (relative to the add-on root) of the file for which we get the patches
     * @return the list of all patches defined for the file at the specified path.
     */
    public List<Patch> getPatchs(final String path) {

        String testPath = path;
        if (!AddOnManager.IS_WINDOWS_OS) {
            testPath = testPath.replace("\\", "/");
        } else {
            testPath = testPath.replace("/", "\\");
        }
        if (patchIndex == null)
            buildPatchIndex();
        List<Patch> patchs = new ArrayList<Patch>();
        PatchService patchService = new PatchService(true, true, null);
        TreeMap<Integer, String> patchFiles = patchIndex.get(testPath);
        if (patchFiles != null) {
            for (String patchFile : patchFiles.values()) {
                // Matched again to recover the patch type and the optional flag from the file
                // name.
                Matcher m = PATCH_FILE_PATTERN.matcher(patchFile);
                if (m.matches()) {
                    String patchType = m.group(3);
                    InputStream in = null;
                    try {
                        in = readFile(patchFile);
                        patchs.add(patchService.parsePatch("opatch".equals(m.group(4)), patchType, in));
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception ignoredException) {
                            }
                        }
                    }
                }
            }
        }
        return patchs;
    }

    /**
     * Performs update of patches defined for a path in the add-on. You can choose to either replace all existing
     * patches with the given patch set or keep existing patches and add the new one. If existing patch are kept then
     * new patches are added after the existing ones.
     * 
     * @param path the path (relative to the add-on root) of the file for which we set the patches
     * @param patchSet the patches for the file. The order of elements in the list is the order of execution.
     * @param keepLastPatch whether the call will keep existing patches as well as creating the new ones
     */
    public void updatePatchs(final String path, final List<Patch> patchSet, final boolean keepLastPatch) {

        String testPath = path;
        if (!AddOnManager.IS_WINDOWS_OS) {
            testPath = testPath.replace("\\", "/");
        } else {
            testPath = testPath.replace("/", "\\");
        }
        try {
            int i = 0;
            List<Patch> existingPatches;
            Formatter fileName;
            // Replace mode deletes the existing patch files before the new ones are written from
            // order 0. Keep mode reads them first, puts them ahead of the new ones and deletes
            // them too, as they are all written again.
            if (!keepLastPatch) {
                removePatchs(testPath);
            } else {
                existingPatches = getPatchs(testPath);
                patchSet.addAll(0, existingPatches); // Move previous and new onto new list
                removePatchs(testPath);
            }
            // File names are numbered from 0 in list order, which becomes the patch order once the
            // index is rebuilt. For path "x.xml", a type "t" patch followed by an optional one
            // gives "x.xml.0.t.patch" and "x.xml.1.t.opatch".
            for (Patch patch : patchSet) {
                fileName = new Formatter();
                fileName.format("%s.%d.%s." + (patch.isOptional() ? "o" : "") + "patch", testPath, i,
                        patch.getPatchTypeId());
                writeFile(fileName.toString(), patch.getPatchStream());
                fileName.close();
                i++;
            }
        } finally {
            // Cleared in finally so the next lookup rebuilds from the archive even if a write
            // failed partway.
            patchIndex = null;
        }

    }

    /**
     * Performs update of patches defined for a path in the add-on. All previous defined patches are removed and new are
     * added.
     * 
     * @param path the path (relative to the add-on root) of the file for which we set the patches
     * @param patchSet the patches for the file. The order of elements in the list is the order of execution.
     */
    public void updatePatchs(final String path, final List<Patch> patchSet) {
        updatePatchs(path, patchSet, false);
    }

    /**
     * Removes all patches defined for a path in the add-on.
     * 
     * @param path the path for which we remove all patches
     */
    public void removePatchs(final String path) {

        String testPath = path;
        if (!AddOnManager.IS_WINDOWS_OS) {
            testPath = testPath.replace("\\", "/");
        } else {
            testPath = testPath.replace("/", "\\");
        }
        try {
            // getPatchFiles returns a new set, so deleting entries does not disturb this
            // iteration.
            for (String existingPatchFile : getPatchFiles(testPath)) {
                deleteFile(existingPatchFile);
            }
        } finally {
            // Cleared in finally, as in updatePatchs, so a failed delete still forces a rebuild.
            patchIndex = null;
        }
    }
}
