package org.norvenex.addonmanager.core.registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.Repository;
import org.norvenex.addonmanager.core.Tree;
import org.norvenex.addonmanager.core.addon.AddOn;
import org.norvenex.addonmanager.core.addon.AddOnArchive;
import org.norvenex.addonmanager.core.addon.DirectoryAddOnArchive;
import org.norvenex.addonmanager.core.patch.Patch;

/**
 * An add-on installed in the registry's stack. Besides the add-on itself, it keeps in the
 * repository the tree of the OFBiz files after it (its post tree) and, for each path it patched,
 * the patches that undo its changes (its revert data).
 */
public class RegisteredAddOn {
    private static final Log logger = LogFactory.getLog("addonmanager.registry");

    private Registry registry;
    private AddOn addOn;
    private RegisteredAddOn previousAddOn;
    private RegisteredAddOn nextAddOn;

    public RegisteredAddOn(Registry registry, AddOn addOn) {
        this.registry = registry;
        this.addOn = addOn;
    }

    /**
     * The name the registry holds the add-on under: its artifact id (the descriptor's own name is
     * a free description).
     */
    public String getName() {
        return addOn.getArtifactId();
    }

    public String getArtifactId() {
        return addOn.getArtifactId();
    }

    public String getGroupId() {
        return addOn.getGroupId();
    }

    public String getVersion() {
        return addOn.getVersion();
    }

    public File getLocation() {
        return addOn.getLocation();
    }

    public void setLocation(String location) {
        addOn.setLocation(location);
    }

    public boolean isSealed() {
        return addOn.isSealed();
    }

    public AddOnArchive getArchive() {
        return addOn.getArchive();
    }

    public Set<String> getPathsToPatch() {
        return addOn.getPathsToPatch();
    }

    public List<Patch> getPatchs(String path) {
        return addOn.getPatchs(path);
    }

    public File seal(String version, Registry registry) {
        return addOn.seal(version, registry);
    }

    public void linkAfter(RegisteredAddOn previous) {
        previousAddOn = previous;
        if (previous != null) {
            previous.nextAddOn = this;
        }
    }

    public void unlink() {
        if (previousAddOn != null) {
            previousAddOn.nextAddOn = nextAddOn;
        }
        if (nextAddOn != null) {
            nextAddOn.previousAddOn = previousAddOn;
        }
        previousAddOn = null;
        nextAddOn = null;
    }

    public RegisteredAddOn getPreviousAddOn() {
        return previousAddOn;
    }

    public RegisteredAddOn getNextAddOn() {
        return nextAddOn;
    }

    /**
     * The state of the files before this add-on: the previous add-on's post tree, else the base
     * tree.
     */
    public Tree getPreTree() {
        if (previousAddOn != null) {
            return previousAddOn.getPostTree();
        }
        return registry.getBaseTree();
    }

    /**
     * The state of the files after this add-on, read afresh from the repository on each call.
     */
    public Tree getPostTree() {
        return getRepository().readTree(getPostTreeId());
    }

    public String getPostTreeId() {
        return getName() + ".post.tree";
    }

    /**
     * The patches that undo this add-on's changes to the path, in the order they are applied.
     */
    public List<Patch> getRevertPatchs(String path) {
        return getRevertArchive().getPatchs(path);
    }

    public void updateRevertData(String path, List<Patch> patches) {
        getRevertArchive().updatePatchs(path, patches);
    }

    /**
     * Applies every patch of the add-on to the OFBiz files, path by path in order. The revert
     * patches each apply returns are recorded at once, ahead of the earlier ones, so a failure
     * later on can still be undone by revertPatchs(). A failing patch throws unless failures are
     * ignored, in which case it is skipped.
     */
    public void applyPatchs(boolean ignoreFailure) {
        AddOnManager addOnManager = registry.getAddOnManager();
        Tree postTree = getPostTree();
        for (String path : getPathsToPatch()) {
            File file = addOnManager.getOfbizHomeRelativeFile(path);
            List<Patch> revertPatchs = new ArrayList<Patch>();
            for (Patch patch : getPatchs(path)) {
                try {
                    for (Patch revertPatch : patch.apply(path, file)) {
                        revertPatchs.add(0, revertPatch);
                    }
                } catch (RuntimeException ex) {
                    if (!ignoreFailure) {
                        throw ex;
                    }
                    logger.warn("Patch of '" + path + "' from add-on " + getName() + " ignored : " + ex.getMessage());
                    continue;
                }
                updateRevertData(path, revertPatchs);
            }
            postTree.addOrUpdateItem(path, true);
        }
        getRepository().writeTree(getPostTreeId(), postTree);
    }

    /**
     * Applies the revert data, so the files are as they were before the add-on.
     */
    public void revertPatchs() {
        AddOnManager addOnManager = registry.getAddOnManager();
        AddOnArchive revertArchive = getRevertArchive();
        for (String path : revertArchive.getPathsWithPatch()) {
            File file = addOnManager.getOfbizHomeRelativeFile(path);
            for (Patch patch : revertArchive.getPatchs(path)) {
                patch.apply(path, file);
            }
        }
    }

    /**
     * Starts the add-on's data in the repository: its post tree is its pre tree.
     */
    public void registered() {
        getRepository().writeTree(getPostTreeId(), getPreTree());
    }

    /**
     * Removes the post tree and the revert data from the repository.
     */
    public void unregistered() {
        getRepository().deleteTree(getPostTreeId());
        try {
            FileUtils.deleteDirectory(getRevertArchive().getLocation());
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to remove the data of add-on '%s'", getName(), ex);
        }
    }

    private Repository getRepository() {
        return registry.getAddOnManager().getRepository();
    }

    /**
     * The revert data sits in a directory of the repository named after the add-on, one patch list
     * per path, stored and read as an add-on archive stores its own patches.
     */
    private AddOnArchive getRevertArchive() {
        return new DirectoryAddOnArchive(getRepository().getFile(getName() + ".revert"));
    }
}
