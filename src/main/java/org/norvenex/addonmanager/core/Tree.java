package org.norvenex.addonmanager.core;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A recorded state of the files under a root directory, one item per path relative to the root.
 * Paths use the platform separator, as AddOnManager normalizes them.
 */
public class Tree {

    private Repository repository;
    private File root;
    private Map<String, TreeItem> items = new TreeMap<String, TreeItem>();

    public Tree(Repository repository, File root) {
        this.repository = repository;
        this.root = root;
    }

    /**
     * Records every file under the root, hash only, skipping each file or directory whose relative
     * path an exclude pattern matches as a whole (as AddOnManager.getDefaultExcludeFileFilter does).
     */
    public void load(Set<Pattern> excludePatterns) {
        load(root, root.getAbsolutePath().length() + 1, excludePatterns);
    }

    private void load(File dir, int prefixLength, Set<Pattern> excludePatterns) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = normalize(child.getAbsolutePath().substring(prefixLength));
            boolean excluded = false;
            for (Pattern p : excludePatterns) {
                if (p.matcher(path).matches()) {
                    excluded = true;
                    break;
                }
            }
            if (excluded) {
                continue;
            }
            if (child.isDirectory()) {
                load(child, prefixLength, excludePatterns);
            } else if (child.isFile()) {
                items.put(path, new TreeItem(repository, path, Repository.computeHash(child)));
            }
        }
    }

    public TreeItem getTreeItem(String path) {
        return items.get(normalize(path));
    }

    /**
     * Records the file now at the path, keeping a copy of its content in the repository when
     * storeContent is set. A path with no file is removed from the tree.
     */
    public void addOrUpdateItem(String path, boolean storeContent) {
        path = normalize(path);
        File file = getFile(path);
        if (!file.isFile()) {
            items.remove(path);
            return;
        }
        String hash = storeContent ? repository.storeContent(file) : Repository.computeHash(file);
        items.put(path, new TreeItem(repository, path, hash));
    }

    public void addOrUpdateItem(TreeItem item) {
        items.put(item.getPath(), item);
    }

    public void removeItem(String path) {
        items.remove(normalize(path));
    }

    public Set<String> getPaths() {
        return new TreeSet<String>(items.keySet());
    }

    File getFile(String path) {
        return new File(root, normalize(path));
    }

    private static String normalize(String path) {
        if (!AddOnManager.IS_WINDOWS_OS) {
            return path.replace("\\", "/");
        } else {
            return path.replace("/", "\\");
        }
    }

}
