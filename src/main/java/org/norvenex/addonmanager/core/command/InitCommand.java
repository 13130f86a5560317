package org.norvenex.addonmanager.core.command;

import java.util.HashMap;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.registry.Registry;

/**
 * Prepares the data directory and records the base tree. Whatever is already there is kept, so
 * running it again changes nothing.
 */
public class InitCommand extends Command {

    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager) {
        Registry registry = addOnManager.getRegistry();
        // The exclude filters and ivy settings come from the add-on repository location when
        // add-ons.xml names one, else from the bundled copies; no other host is contacted.
        String repositoryUrl = registry.getDefaultRepositoryUrl();
        addOnManager.createDataDirectoryStructure(null, repositoryUrl, null);
        if (!addOnManager.getDataFile("ivysettings.xml").exists()) {
            if (repositoryUrl != null) {
                addOnManager.getIvySettingFile(repositoryUrl + "ivysettings.xml");
            } else {
                addOnManager.getIvySettingFile(AddOnManager.class.getResource("/ivysettings.xml").toString());
            }
        }
        if (registry.getBaseTree() == null) {
            addOnManager.getRepository().writeTree(Registry.BASE_TREE_ID, addOnManager.getCurrentTree());
        }
        return new HashMap<String, Object>();
    }

}
