package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.norvenex.addonmanager.core.AddOnManager;

/**
 * Abstract level of the factory for a specific patch type.
 * <p>
 * There is one implementation of this specific level for each patch type's implementation.
 * <p>
 * Implementations are registered in the {@link PatchService}.
 */
public interface PatchFactory {

    /**
     * @return the patch type identifier supported by this factory
     */
    Set<String> getSupportedPatchTypeId();

    /**
     * Test if the file can be patch (this implies that {@link #generatePatches(boolean, File, File, AddOnManager)} will return a valid {@link List} of {@link Patch}es for this {@link File}).
     * @param newFile : the new file (to know the type of the file to patch).
     * @return <code>true</code> if the file can be patch else it will be <code>false</code>
     */
    boolean isFileTypeSupported(File newFile);

    /**
     * Creates patches between the two files for this specific file data type.
     * <p>
     * If you use this method, you cannot be sure to have a valid {@link List} of {@link Patch}es ont the output : ensure to test the output of {@link #isFileTypeSupported(File)} before !
     * <p>
     * This implementation is delegate to the implementation of each specific file type, it must analyze the content of to deliver a valid {@link List} of {@link Patch}es.
     *
     * @param optional
     *            : whether the generated patches are optional
     * @param oldFile
     *            : file in the older version
     * @param newFile
     *            : file in the newer version
     * @param addonManager
     *            : AddOnManager which create the patch file storage
     * @return Patch list
     */
    List<Patch> generatePatches(boolean optional, File oldFile, File newFile, AddOnManager addonManager);

    /**
     * Creates patches between the two files for this specific file data type.
     * <p>
     * If you use this method, you cannot be sure to have a valid {@link List} of {@link Patch}es ont the output : ensure to test the output of {@link #isFileTypeSupported(File)} before !
     * <p>
     * This implementation is delegate to the implementation of each specific file type, it must analyze the content of to deliver a valid {@link List} of {@link Patch}es.
     *
     * @param optional
     *            : whether the generated patches are optional
     * @param oldFile
     *            : file in the older version
     * @param newFile
     *            : file in the newer version
     * @param isRevert
     *            : whether the patches revert a previous patch
     * @param addonManager
     *            : AddOnManager which create the patch file storage
     * @return Patch list
     */
    List<Patch> generatePatches(boolean optional, File oldFile, File newFile, boolean isRevert, AddOnManager addonManager);

    /**
     * Creates patches between the two files for this specific file data type.
     * <p>
     * If you use this method, you cannot be sure to have a valid {@link List} of {@link Patch}es ont the output : ensure to test the output of {@link #isFileTypeSupported(File)} before !
     * <p>
     * This implementation is delegate to the implementation of each specific file type, it must analyze the content of to deliver a valid {@link List} of {@link Patch}es.
     *
     * @param optional
     *            : whether the generated patches are optional
     * @param oldFile
     *            : file in the older version
     * @param newFile
     *            : file in the newer version
     * @param nb
     *            : String containing number of line of the context line of this patch
     * @param addonManager
     *            : AddOnManager which create the patch file storage
     * @return Patch list
     */
    List<Patch> generatePatches(boolean optional, File oldFile, File newFile, String nb, AddOnManager addonManager);

    /**
     * Creates patches between the two files for this specific file data type.
     * <p>
     * If you use this method, you cannot be sure to have a valid {@link List} of {@link Patch}es ont the output : ensure to test the output of {@link #isFileTypeSupported(File)} before !
     * <p>
     * This implementation is delegate to the implementation of each specific file type, it must analyze the content of to deliver a valid {@link List} of {@link Patch}es.
     *
     * @param optional
     *            : whether the generated patches are optional
     * @param oldFile
     *            : file in the older version
     * @param newFile
     *            : file in the newer version
     * @param nb
     *            : String containing number of line of the context line of this patch
     * @param isRevert
     *            : whether the patches revert a previous patch
     * @param addonManager
     *            : AddOnManager which create the patch file storage
     * @return Patch list
     */
    List<Patch> generatePatches(boolean optional, File oldFile, File newFile, String nb, boolean isRevert, AddOnManager addonManager);

    /**
     * Parses the given {@link InputStream} to create a new {@link Patch} object.
     * <p>
     * This {@link Patch} object created is not still usable to be applied on a file, because it lack information about the path of the file to patch.<br>
     * To be used, the {@link Patch} must be used through the {@link PatchService}.
     *
     * @param optional
     *            : whether the patch is optional
     * @param patchTypeId
     *            : The patch type id generated to create this {@link Patch} data. The factory implementation can use it to check its ability to create the specific patch type or not. @see
     *            {@link #getSupportedPatchTypeId()} @see {@link Patch#getPatchTypeId()}
     * @param in
     *            : The {@link InputStream} to extract the patch object from. Its content must be in accordance with the {@link Patch} specification.
     * @return a new {@link Patch} object filled with the content of the given {@link InputStream}.
     */
    Patch parsePatch(boolean optional, String patchTypeId, InputStream in);
}
