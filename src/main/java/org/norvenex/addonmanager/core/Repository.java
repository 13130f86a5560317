package org.norvenex.addonmanager.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.commons.io.IOUtils;

/**
 * The add-on manager store in its data directory. Trees are kept as text files in ".store/trees",
 * one line per item (hash, a space, the path). Recorded file contents are kept once per distinct
 * content in ".store/contents", named by their hash. The leading dot keeps the store out of the way
 * of add-ons, which live in the data directory under their own name.
 */
public class Repository {

    private static final String STORE_DIR = ".store";
    private static final String TREES_DIR = "trees";
    private static final String CONTENTS_DIR = "contents";

    private AddOnManager addOnManager;

    public Repository(AddOnManager addOnManager) {
        this.addOnManager = addOnManager;
    }

    public File getFile(String name) {
        return new File(addOnManager.getDataDir(), name);
    }

    /**
     * Returns null when no tree was ever written under this id. The tree is rooted at the OFBiz home.
     */
    public Tree readTree(String id) {
        File treeFile = new File(getStoreDir(TREES_DIR), id);
        if (!treeFile.exists()) {
            return null;
        }
        Tree tree = new Tree(this, addOnManager.getOfbizLocation());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(treeFile), StandardCharsets.UTF_8))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The hash holds no space, so the path is everything after the first one.
                int separator = line.indexOf(' ');
                tree.addOrUpdateItem(new TreeItem(this, line.substring(separator + 1), line.substring(0, separator)));
            }
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to read tree '%s' : %s", id, ex.getMessage(), ex);
        }
        return tree;
    }

    /**
     * Stores the content of every item the store does not hold yet, taken from the tree's root, then
     * replaces the tree file as a whole.
     */
    public void writeTree(String id, Tree tree) {
        File treesDir = getStoreDir(TREES_DIR);
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("tree", ".tmp", treesDir);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8)) {
                for (String path : tree.getPaths()) {
                    TreeItem item = tree.getTreeItem(path);
                    if (!getContentFile(item.getHash()).exists()) {
                        storeContent(tree.getFile(path));
                    }
                    writer.write(item.getHash() + " " + path + "\n");
                }
            }
            Files.move(tmpFile.toPath(), new File(treesDir, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to write tree '%s' : %s", id, ex.getMessage(), ex);
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    public void deleteTree(String id) {
        new File(getStoreDir(TREES_DIR), id).delete();
    }

    File getContentFile(String hash) {
        return new File(getStoreDir(CONTENTS_DIR), hash);
    }

    /**
     * Copies the file's content into the store unless it is already there, and returns its hash.
     * The copy is hashed as it is written, so the name always matches what was kept.
     */
    String storeContent(File file) {
        File contentsDir = getStoreDir(CONTENTS_DIR);
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("content", ".tmp", contentsDir);
            MessageDigest digest = newDigest();
            try (InputStream in = new DigestInputStream(new FileInputStream(file), digest);
                    OutputStream out = new FileOutputStream(tmpFile)) {
                IOUtils.copy(in, out);
            }
            String hash = HexFormat.of().formatHex(digest.digest());
            File contentFile = new File(contentsDir, hash);
            if (!contentFile.exists()) {
                Files.move(tmpFile.toPath(), contentFile.toPath());
            }
            return hash;
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to store content of '%s' : %s", file.getAbsolutePath(), ex.getMessage(), ex);
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    private File getStoreDir(String name) {
        File dir = new File(getFile(STORE_DIR), name);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new AddOnManagerException("Unable to create repository directory '%s'", dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Hex SHA-256 digest of the file's content.
     */
    public static String computeHash(File file) {
        MessageDigest digest = newDigest();
        try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
            IOUtils.consume(in);
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to compute hash of '%s' : %s", file.getAbsolutePath(), ex.getMessage(), ex);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new AddOnManagerException("SHA-256 is not available", ex);
        }
    }

}
