/*
 * Re-registers one path of an add-on by removing its existing entry and calling addFile again with
 * the options set on this command. The target is the add-on named by setAddOnName, or the add-on
 * currently being edited when no name was set. Unless DOM mode was requested, the target's
 * existing patches for the path are scanned. Any DOM patch among them switches the new
 * registration to DOM mode, so a file already patched through the DOM stays that way.
 */
package org.norvenex.addonmanager.core.command;

import java.util.HashMap;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.patch.DomPatch;
import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.registry.RegisteredAddOn;
import org.norvenex.addonmanager.core.registry.Registry;

/**
 * Adds or updates patches for a file
 */
public class UpdateFileCommand extends PathSetCommand {

    private boolean force = false;

    /**
     * Passed unchanged to addFile; it is empty unless setNb is called.
     */
    private String nb = "";

    private boolean useDom = false;

    private boolean oldDom = false;

    private boolean optional = false;

    private String addOnName = null;

    public void setAddOnName(String addOnName) {
        this.addOnName = addOnName;
        if (this.addOnName.contains(".")) {
            this.addOnName = this.addOnName.substring(this.addOnName.lastIndexOf(".") + 1);
        }
    }

    public void useDom(boolean useDom) {
        this.useDom = useDom;
    }

    public void setOldDom(boolean oldDom) {
        this.oldDom = oldDom;
    }

    public void setNb(String nb) {
        this.nb = nb;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean useForce() {
        return this.force;
    }

    /**
     * Command execution
     */
    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager, String path) {

        final Registry registry = addOnManager.getRegistry();
        // Without an add-on being edited, addFile reports it before anything else is read.
        if (addOnName == null && registry.getCurrentlyEditedAddOn() == null) {
            registry.addFile(optional, addOnName, path, force, nb, useDom, oldDom);
        }

        // A local copy is used so that switching to DOM affects only this path and leaves the
        // field unchanged for later paths.
        boolean useDom = this.useDom;

        // if a dom patch is already defined in the addon, the useDom options
        // will be changed to true
        if (!useDom) {

            RegisteredAddOn targetAddon = null;
            if (addOnName == null) {
                targetAddon = registry.getCurrentlyEditedAddOn();
            } else {
                targetAddon = registry.getAddOn(addOnName);
                if (targetAddon == null) {
                    // The message speaks of removal although this command updates a file.
                    throw new AddOnManagerException("Addon [" + addOnName
                            + "] is not currently installed. File can not be removed non existing addon");
                }
            }

            for (Patch patch : targetAddon.getPatchs(path)) {
                // The first DOM patch found is enough; the rest are not examined.
                if (patch.getPatchTypeId().equals(DomPatch.PATCH_TYPE_ID)) {
                    useDom = true;
                    break;
                }
            }

        }

        // Removing before adding replaces the entry instead of adding a second one. Both calls
        // receive addOnName as set, which may be null.
        registry.removeFile(addOnName, path);
        registry.addFile(optional, addOnName, path, force, nb, useDom, oldDom);

        return new HashMap<String, Object>();
    }

}
