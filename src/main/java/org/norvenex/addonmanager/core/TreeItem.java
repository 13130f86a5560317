package org.norvenex.addonmanager.core;

import java.io.File;

/**
 * The recorded state of one file of a tree: its path relative to the tree root and the hash of its
 * content.
 */
public class TreeItem {

    private Repository repository;
    private String path;
    private String hash;

    TreeItem(Repository repository, String path, String hash) {
        this.repository = repository;
        this.path = path;
        this.hash = hash;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    /**
     * The content as it was recorded. The repository holds it once the item was recorded with its
     * content or its tree was written.
     */
    public File getRepositoryFile() {
        return repository.getContentFile(hash);
    }

}
