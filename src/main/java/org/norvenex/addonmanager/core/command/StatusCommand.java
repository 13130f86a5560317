/*
 * Compares the registry's last tree with a fresh scan of the current tree and maps each differing
 * path to M, N or D in path order. doExecute prints and returns that map, while getItems returns
 * only its paths.
 */
package org.norvenex.addonmanager.core.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.Repository;
import org.norvenex.addonmanager.core.Tree;
import org.norvenex.addonmanager.core.TreeItem;

/**
 * Lists the paths whose current state differs from the registry's last tree: "M" changed, "N" new,
 * "D" deleted.
 */
public class StatusCommand extends Command {

    public List<String> getItems(AddOnManager addOnManager) {
        return new ArrayList<String>(getStates(addOnManager).keySet());
    }

    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager) {
        // A sorted map, so the printed order matches getItems.
        Map<String, Object> result = new TreeMap<String, Object>();
        for (Map.Entry<String, String> entry : getStates(addOnManager).entrySet()) {
            System.out.println(entry.getValue() + " " + entry.getKey());
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private Map<String, String> getStates(AddOnManager addOnManager) {
        Tree lastTree = addOnManager.getRegistry().getLastTree();
        Tree currentTree = addOnManager.getCurrentTree();
        // Example: last {a:h1, b:h2} and current {a:h3, c:h4}, with b gone from disk, gives a M, b
        // D and c N.
        Map<String, String> states = new TreeMap<String, String>();
        // A recorded path gives "D" when no file is found and "M" when the hashes differ. Equal
        // hashes add no entry.
        for (String path : lastTree.getPaths()) {
            TreeItem currentItem = currentTree.getTreeItem(path);
            String currentHash = null;
            if (currentItem != null) {
                currentHash = currentItem.getHash();
            } else {
                // A recorded file the exclude patterns now skip is compared on its own.
                File file = addOnManager.getOfbizHomeRelativeFile(path);
                if (file.isFile()) {
                    currentHash = Repository.computeHash(file);
                }
            }
            if (currentHash == null) {
                states.put(path, "D");
            } else if (!currentHash.equals(lastTree.getTreeItem(path).getHash())) {
                states.put(path, "M");
            }
        }
        // A new file skipped by the exclude patterns is not in the current tree, so it is never
        // reported as "N".
        for (String path : currentTree.getPaths()) {
            if (lastTree.getTreeItem(path) == null) {
                states.put(path, "N");
            }
        }
        return states;
    }

}
