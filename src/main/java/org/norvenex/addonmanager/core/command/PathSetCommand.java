package org.norvenex.addonmanager.core.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Command;

/**
 * A command run once for each of its paths, relative to the OFBiz home, in the order they were
 * added.
 */
public abstract class PathSetCommand extends Command {

    private List<String> paths = new ArrayList<String>();

    public void addPath(String path) {
        paths.add(path);
    }

    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (String path : paths) {
            result.putAll(doExecute(addOnManager, path));
        }
        return result;
    }

    protected abstract Map<String, Object> doExecute(AddOnManager addOnManager, String path);

}
