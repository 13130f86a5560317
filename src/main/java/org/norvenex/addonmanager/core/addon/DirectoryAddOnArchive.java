/*
 * Keeps an editable add-on as plain files under its location directory. getContents walks the
 * directory recursively to list file paths relative to it. readFile, writeFile and deleteFile
 * resolve those paths against the location, and generateZipAddOnArchive streams every listed file
 * into a zip and returns a ZipAddOnArchive over it.
 */
package org.norvenex.addonmanager.core.addon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.norvenex.addonmanager.core.AddOnManagerException;

/**
 * An editable add-on kept as plain files in a directory.
 */
public class DirectoryAddOnArchive extends AbstractAddOnArchive {

    public DirectoryAddOnArchive(File location) {
        super(location);
    }

    /**
     * The paths of all files below the directory, relative to it and written with the platform
     * separator, in sorted order. An absent directory has none.
     */
    public Set<String> getContents() {
        Set<String> contents = new TreeSet<String>();
        addContents(getLocation(), "", contents);
        return contents;
    }

    /**
     * prefix grows by one directory name and separator per level: location/a/b.txt is reached with
     * prefix "a/" (on Unix) and recorded as "a/b.txt". Anything that is not a directory is added
     * as a file.
     */
    private void addContents(File dir, String prefix, Set<String> contents) {
        File[] children = dir.listFiles();
        // listFiles gives null for an absent location or a plain file, which ends the walk with
        // nothing added.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addContents(child, prefix + child.getName() + File.separator, contents);
            } else {
                contents.add(prefix + child.getName());
            }
        }
    }

    protected InputStream doReadFile(String path) {
        File file = new File(getLocation(), path);
        // A missing path or a directory gives null rather than an exception.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to read file '%s'", file.getAbsolutePath(), ex);
        }
    }

    public void writeFile(String path, InputStream content) {
        File file = new File(getLocation(), path);
        // The result of mkdirs is not checked; a parent that cannot be made shows up as the write
        // failing.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            // Opened without append, so an existing file is truncated and replaced. The content
            // stream is left open for the caller.
            out = new FileOutputStream(file, false);
            IOUtils.copy(content, out);
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to write file '%s'", file.getAbsolutePath(), ex);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public void deleteFile(String path) {
        File file = new File(getLocation(), path);
        try {
            // forceDelete removes a directory with all it holds, and fails on a path that does not
            // exist.
            FileUtils.forceDelete(file);
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to delete file '%s'", file.getAbsolutePath(), ex);
        }
    }

    /**
     * Zips every file of the directory into the given file, entries named with "/" separators, and
     * answers the sealed archive on it.
     */
    public ZipAddOnArchive generateZipAddOnArchive(File zip) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            for (String path : getContents()) {
                // On Windows "a\b.txt" becomes the entry "a/b.txt", the form ZipAddOnArchive looks
                // entries up by.
                out.putNextEntry(new ZipEntry(path.replace(File.separatorChar, '/')));
                InputStream in = readFile(path);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
            // Closing writes the zip's central directory. Only the failure path closes quietly.
            out.close();
        } catch (IOException ex) {
            IOUtils.closeQuietly(out);
            throw new AddOnManagerException("Unable to write add-on archive '%s'", zip.getAbsolutePath(), ex);
        }
        return new ZipAddOnArchive(zip);
    }
}
