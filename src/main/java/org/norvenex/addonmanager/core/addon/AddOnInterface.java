package org.norvenex.addonmanager.core.addon;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.registry.Registry;

/**
 * An add-on archive interface.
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
public interface AddOnInterface {

    /**
     * Gets the location of the archive.
     * 
     * @return the add-on file or directory location
     */
    File getLocation();

    /**
     * Alters the location of the add-on (the location given to the archive)
     * 
     * @param location the new location
     */

    void setLocation(final String location);

    /**
     * Gets the add-on artifact id
     * 
     * @return the add-on artifact id
     */
    String getArtifactId();

    /**
     * Gets the name of the add-on.
     * 
     * @return the name of the add-on.
     */
    String getName();

    /**
     * Gets the full description of the add-on.
     * 
     * @return the full description of the add-on.
     */
    String getDescription();

    /**
     * Gets the Ofbiz Version associated with this addon
     * 
     * @return the ofbizVersion associated with this addon
     */
    String getOfbizVersion();

    /**
     * Gets the version of the add-on.
     * 
     * @return the version of the add-on.
     */
    String getVersion();

    /**
     * Gets whether the add-on is sealed. Sealed add-on are read-only and cannot be edited through patches.
     * 
     * @return whether the add-on is sealed, hence read-only
     */
    boolean isSealed();

    /**
     * @return the add-on archive.
     */
    AddOnArchive getArchive();

    /**
     * Seals the add-on once edition of the add-on is done. This operation updates the version of the add-on in add-on
     * descriptor and keep a version of the add-on.
     * 
     * @param finalVersion the add-on final version
     * @param registry the registry whose ivy file for the add-on is updated
     * @return the add-on final location
     */
    File seal(final String finalVersion, final Registry registry);

    /**
     * Gets the path of files modified by patches of add-ons.
     * 
     * @return set containing path of all files that will be patched relative of ofbiz home
     */
    Set<String> getPathsToPatch();

    /**
     * Gets all the patch handled by this add-on.
     * 
     * @param path the path of the file to patch expressed as a path relative to the OFBiz's home directory, using the
     *            grails convention : a path separator is "/", a folder path ends with a "/" path separator and file path
     *            doesn't end with a "/" character
     * @return the list of patches defined in the add-on for the specified file.
     */
    List<Patch> getPatchs(final String path);
}
