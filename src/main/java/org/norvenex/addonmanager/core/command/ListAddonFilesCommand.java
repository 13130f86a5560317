/*
 * Prints the paths an installed add-on patches and returns a map from each path to "Y" or "N". The
 * constructor keeps only the text after the last dot of the given name, so the add-on is looked up
 * by that last segment alone. Only when the add-on is the last one in the registry is each path's
 * hash in its post tree compared with the hash of the file currently on disk. A mismatch prints
 * the path with "(M)" and maps it to "Y". For any other add-on every path is reported as "N"
 * without a check. An unknown name prints a message and returns null.
 */
package org.norvenex.addonmanager.core.command;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.Repository;
import org.norvenex.addonmanager.core.Tree;
import org.norvenex.addonmanager.core.TreeItem;
import org.norvenex.addonmanager.core.registry.RegisteredAddOn;
import org.norvenex.addonmanager.core.registry.Registry;

public class ListAddonFilesCommand extends Command {

    private String addonName;

    public ListAddonFilesCommand(String name) {
        this.addonName = name;
        // Example: "org.example.foo" is kept as "foo".
        if (this.addonName.contains(".")) {
            this.addonName = this.addonName.substring(this.addonName.lastIndexOf(".") + 1);
        }
    }

    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager) {
        final Registry registry = addOnManager.getRegistry();
        Map<String, Object> result = new HashMap<>();
        RegisteredAddOn addOn = registry.getAddOn(addonName);
        final RegisteredAddOn lastAddOn = registry.getLastAddOn();

        if (addOn != null) {
            Tree postTree = addOn.getPostTree();
            System.out.println("Addon files for :" + addonName);
            Set<String> files = addOn.getPathsToPatch();

            if (lastAddOn != null && lastAddOn.getArtifactId().equals(addonName)) {
                for (String file : files) {
                    TreeItem item = postTree.getTreeItem(file);
                    // A path absent from the post tree or from disk gets an empty hash. Two absent
                    // sides therefore compare equal and give "N", while one absent side against a
                    // computed hash gives "Y".
                    String itemHash = item != null ? item.getHash() : "";
                    File currentFile = registry.getCurrentFile(file);
                    String currentHash = currentFile != null ? Repository.computeHash(currentFile) : "";
                    if (itemHash.equals(currentHash)) {
                        System.out.printf(" - %s", file);
                        System.out.println();
                        result.put(file, "N");
                    } else {
                        System.out.printf(" - %s (M)", file);
                        System.out.println();
                        result.put(file, "Y");
                    }
                }
            } else {
                // Earlier add-ons are listed without any hash check, so they never get "Y".
                for (String file : files) {
                    System.out.printf(" - %s", file);
                    System.out.println();
                    result.put(file, "N");
                }
            }

            return result;
        } else {
            System.out.println("Addon " + this.addonName + " does not exist");
            // Callers must handle null here, unlike the map returned for a known add-on, which can
            // be empty.
            return null;
        }
    }

}
