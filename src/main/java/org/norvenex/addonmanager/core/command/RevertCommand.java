/*
 * Restores one path under the OFBiz home to the registry's last tree. The recorded content is
 * copied over the file, or the file is deleted when the tree has no item for it.
 */
package org.norvenex.addonmanager.core.command;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.TreeItem;

/**
 * Puts each path back as the registry's last tree holds it: its recorded content, or no file where
 * the last tree has none.
 */
public class RevertCommand extends PathSetCommand {

    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager, String path) {
        TreeItem item = addOnManager.getRegistry().getLastTree().getTreeItem(path);
        File file = addOnManager.getOfbizHomeRelativeFile(path);
        if (item != null) {
            try {
                FileUtils.copyFile(item.getRepositoryFile(), file);
            } catch (IOException ex) {
                throw new AddOnManagerException("Unable to revert '%s' : %s", path, ex.getMessage(), ex);
            }
        } else if (file.isFile()) {
            addOnManager.deletePath(path);
        }
        System.out.println("R " + path);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(path, "R");
        return result;
    }

}
