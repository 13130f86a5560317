package org.norvenex.addonmanager.core.addon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.registry.Registry;

/**
 * Instances of this class represent OFBiz add-ons (or add-on archives) in add-on manager.
 * 
 * The add-on manager defines two types of add-ons :
 * <ul>
 * <li><strong>directory</strong> add-ons are add-ons which are defined within a directory structures which can be
 * modified through patch application, which are edited in IDE and so on
 * <li><strong>packaged</strong> add-ons (as opposed to directory add-ons) are add-ons that have been bundled in a zip
 * file and then cannot be altered (such as patch application)
 * </ul>
 * 
 * The archive contained an artifact named "add-on.xml" (called add-on descriptor). As part of add-on properties, we can
 * find its "groupId" and "aritfactId" used to uniquely identify it in registry. Groupid should reflects who publish it
 * his server and artifactId uniquely identify the add-on on the server
 * 
 * An Ivy file is also needed in same directory as "add-on.xml"
 */

public class AddOn implements AddOnInterface {

    /** The logger. */
    private static final Log logger = LogFactory.getLog("addonmanager.addon");

    /**
     * The add-on descriptor used by Add-on Manager.
     */
    private static final String ADDON_DESCRIPTOR_FILENAME = "add-on.xml";
    /** The ivy modules file name. */
    private static final String IVY_FILENAME = "ivy.xml";
    /**
     * The default version used for new add-ons.
     */
    private static final String DEFAULT_VERSION = "SNAPSHOT";

    /**
     * The archive encapsulating this add on.
     */
    private AddOnArchive archive;

    /**
     * The add-on descriptor.
     */
    private AddOnDescriptor addOnDescriptor;

    /** Whether the add-on is sealed. It is sealed if it cannot be modified anymore */
    private boolean sealed = true;

    /**
     * Constructs an add-on instance (that is manage add-on descriptor inside the location) where the location can be
     * directory or file.
     * 
     * @param location the add-on archive file or directory.
     */
    public AddOn(final File location) {
        // A directory gives an editable add-on and is the only case that unseals. A file is opened
        // as a zip and stays sealed by the field default. Anything else, including a missing path,
        // is rejected.
        if (location.isDirectory()) {
            archive = new DirectoryAddOnArchive(location);
            sealed = false;
        } else if (location.isFile()) {
            archive = new ZipAddOnArchive(location);
        } else
            throw new AddOnManagerException("Invalid add-on location '%s'", location);
        // The descriptor is read once, here; a missing add-on.xml throws through readFile.
        addOnDescriptor = new AddOnDescriptor(archive.readFile(ADDON_DESCRIPTOR_FILENAME));
    }

    /**
     * Alters the location of the add-on (the location given to the archive)
     * 
     * @param location the new location
     */

    public void setLocation(final String location) {
        // Only the archive is replaced; the descriptor read by the constructor is kept. A
        // directory location unseals the add-on and a zip seals it, as in the constructor.
        File locationFile = new File(location);
        if (locationFile.isDirectory()) {
            archive = new DirectoryAddOnArchive(locationFile);
            sealed = false;
        } else if (locationFile.isFile()) {
            archive = new ZipAddOnArchive(locationFile);
            sealed = true;
        } else
            throw new AddOnManagerException("Invalid add-on location '%s'", locationFile);
    }

    /**
     * Gets the location of the archive
     * 
     * @return the add-on file or directory location
     */
    public File getLocation() {
        return archive.getLocation();
    }

    /**
     * Gets the add-on artifact id
     * 
     * @return the add-on artifact id
     */
    public String getArtifactId() {
        return addOnDescriptor.getArtifactId();
    }

    /**
     * Gets the name of the add-on.
     * 
     * @return the name of the add-on.
     */
    public String getName() {
        return addOnDescriptor.getName();
    }

    /**
     * Gets the group id of the add on
     * 
     * @return group id of add on
     */
    public String getGroupId() {
        return addOnDescriptor.getGroupId();
    }

    /**
     * Gets the Ofbiz Version associated with this addon
     * 
     * @return the ofbizVersion associated with this addon
     */
    public String getOfbizVersion() {
        return addOnDescriptor.getOfbizVersion();
    }

    /**
     * Gets the full description of the add-on.
     * 
     * @return the full description of the add-on.
     */
    public String getDescription() {
        return addOnDescriptor.getDescription();
    }

    /**
     * Gets the version of the add-on.
     * 
     * @return the version of the add-on.
     */
    public String getVersion() {
        return addOnDescriptor.getVersion();
    }

    /**
     * Gets whether the add-on is sealed. Sealed add-on are read-only and cannot be edited through patches
     * 
     * @return whether the add-on is sealed, hence read-only
     */
    public boolean isSealed() {
        return sealed;
    }

    /**
     * @return the add-on archive.
     */
    public AddOnArchive getArchive() {
        return archive;
    }

    /**
     * Seals the add-on once edition of the add-on is done. This operation updates the version of the add-on in add-on
     * descriptor and keep a version of the add-on.
     * 
     * @param finalVersion the add-on final version
     * @param registry the registry whose ivy file for the add-on is updated
     * @return the add-on final location
     */
    public File seal(final String finalVersion, final Registry registry) {
        // Precondition: the add-on is unsealed; sealing twice is rejected.
        if (isSealed())
            throw new AddOnManagerException("Add-on '%s' is already sealed", getArtifactId());
        File destDir = getLocation().getParentFile();
        // The zip sits beside the add-on directory: artifact "foo" sealed as "1.0" gives
        // "foo-1.0.zip".
        File destFile = new File(destDir, getArtifactId() + "-" + finalVersion + ".zip");
        if (destFile.exists())
            try {
                // An existing zip with that name is moved aside by appending the current time in
                // milliseconds to its canonical path, for example "foo-1.0.zip" followed by the
                // digits of the time.
                if (!destFile.renameTo(new File(destFile.getCanonicalPath().concat(System.currentTimeMillis() + ""))))
                    throw new IOException("rename failed");
            } catch (Exception e) {
                throw new AddOnManagerException(
                    "Found '%s' sealed version of add-on '%s' Rename Operation Failed", finalVersion, getArtifactId());
            }

        // The new version is written into the directory's add-on.xml before zipping, so the zip
        // carries the final version.
        addOnDescriptor.setVersion(finalVersion);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            addOnDescriptor.save(out);
        } catch (Exception ex) {
            throw new AddOnManagerException("Fail to update add-on descriptor", ex);
        }
        // The descriptor is serialized to memory first so it can be handed to the archive as an
        // input stream.
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        archive.writeFile(ADDON_DESCRIPTOR_FILENAME, in);
        try {
            in.close();
        } catch (Exception e) {
        }
        // The registry ivy file is updated before the zip is built.
        registry.updateAddonIvyFile(this, finalVersion);
        // From here the add-on reads from the new zip archive. The cast expects the current
        // archive to be a directory one.
        archive = ((DirectoryAddOnArchive) archive).generateZipAddOnArchive(destFile);
        sealed = true;
        return archive.getLocation();
    }

    /**
     * Gets the path of files modified by patches of add-ons.
     * 
     * @return set containing path of all files that will be patched relative of ofbiz home
     */
    public Set<String> getPathsToPatch() {
        return archive.getPathsWithPatch();
    }

    /**
     * Gets all the patch handled by this add-on.
     * 
     * @param path the path of the file to patch expressed as a path relative to the OFBiz's home directory, using the
     *            grails convention : a path separator is "/", a folder path ends with a "/" path separator and file path
     *            doesn't end with a "/" character
     * @return the list of patches defined in the add-on for the specified file.
     */
    public List<Patch> getPatchs(final String path) {
        return archive.getPatchs(path);
    }

    /**
     * Creates a new add-on from scratch in the specified directory. The add-on must be given a name which must not be
     * null. The add-on descriptor is initialized with values that can be updated later.
     * 
     * @param dir the directory that will contain the add-on
     * @param name the add-on name.
     * @return the newly created add-on
     */
    public static AddOn newAddOnFromScratch(final File dir, final String name) {
        // Preconditions: a non-empty name and a location that does not exist yet, so nothing
        // existing is overwritten.
        if (name == null || name.length() == 0)
            throw new AddOnManagerException("Unable to create an add-on with a null or empty name");
        if (dir.exists())
            throw new AddOnManagerException("Unable to create add-on '%s' due to existing location '%s'", name,
                dir.getAbsolutePath());
        // mkdir creates only the last level, so a missing parent directory makes this fail.
        if (!dir.mkdir())
            throw new AddOnManagerException("Unable to create directory '%s' for add-on '%s'", dir.getAbsolutePath(),
                name);
        File descriptorFile = new File(dir, ADDON_DESCRIPTOR_FILENAME);
        FileOutputStream out = null, ivyOut = null;
        try {
            AddOnDescriptor descriptor = new AddOnDescriptor(name);
            // The version must be set before createDefaultIvyFile, which copies it into the ivy
            // revision.
            descriptor.setVersion(DEFAULT_VERSION);
            if (logger.isDebugEnabled())
                logger.debug("Writing file '" + descriptorFile.getAbsolutePath() + "'");
            out = new FileOutputStream(descriptorFile);
            descriptor.save(out);

            File ivyFile = new File(dir, IVY_FILENAME);
            ivyOut = new FileOutputStream(ivyFile);
            descriptor.createDefaultIvyFile(ivyOut);
            out.close();
            ivyOut.close();

        } catch (Exception ex) {
            // On failure the descriptor file is deleted and removal of the new directory is
            // attempted.
            descriptorFile.delete();
            dir.delete();
            if (out != null)
                try {
                    out.close();
                } catch (Exception ignoredException) {
                }
            IOUtils.closeQuietly(ivyOut);
            // Add-on manager exceptions propagate as thrown; anything else is wrapped with the
            // descriptor path.
            if (ex instanceof AddOnManagerException)
                throw (AddOnManagerException) ex;
            throw new AddOnManagerException("An unexpected exception occured while write descriptor '%s'",
                descriptorFile.getAbsolutePath(), ex);
        }
        // Re-opened from disk, so the result is an unsealed directory add-on built from the
        // descriptor just written.
        return new AddOn(dir);
    }
}
