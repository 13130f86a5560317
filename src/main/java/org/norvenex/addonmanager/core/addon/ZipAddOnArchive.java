/*
 * Reads add-on files from a zip file and refuses every change. getContents and doReadFile each
 * open the zip through openZip and close it before returning, so no handle is kept between calls.
 * writeFile and deleteFile always throw.
 */
package org.norvenex.addonmanager.core.addon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.norvenex.addonmanager.core.AddOnManagerException;

/**
 * A sealed add-on packed in a zip file: it can be read but not altered.
 */
public class ZipAddOnArchive extends AbstractAddOnArchive {

    public ZipAddOnArchive(File location) {
        super(location);
    }

    /**
     * The names of the file entries of the zip, as stored ("/" separated).
     */
    public Set<String> getContents() {
        // LinkedHashSet keeps the order of the entries in the zip; directory entries are left out.
        Set<String> contents = new LinkedHashSet<String>();
        ZipFile zip = openZip();
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    contents.add(entry.getName());
                }
            }
        } finally {
            IOUtils.closeQuietly(zip);
        }
        return contents;
    }

    /**
     * The entry is read whole into memory, so the zip is closed before the stream is returned.
     */
    protected InputStream doReadFile(String path) {
        ZipFile zip = openZip();
        try {
            // Looked up by exact entry name, so path must use "/" as getContents does. An unknown
            // name gives null, and the finally block still closes the zip.
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) {
                return null;
            }
            InputStream in = zip.getInputStream(entry);
            try {
                return new ByteArrayInputStream(IOUtils.toByteArray(in));
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to read '%s' from add-on archive '%s'", path, getLocation().getAbsolutePath(), ex);
        } finally {
            IOUtils.closeQuietly(zip);
        }
    }

    public void writeFile(String path, InputStream content) {
        // Throws whatever the path is, and the content stream is never read.
        throw new AddOnManagerException("Unable to write '%s' : add-on archive '%s' is sealed", path, getLocation().getAbsolutePath());
    }

    public void deleteFile(String path) {
        throw new AddOnManagerException("Unable to delete '%s' : add-on archive '%s' is sealed", path, getLocation().getAbsolutePath());
    }

    private ZipFile openZip() {
        try {
            // A missing file, or one that is not a zip, ends in AddOnManagerException.
            return new ZipFile(getLocation());
        } catch (IOException ex) {
            throw new AddOnManagerException("Unable to open add-on archive '%s'", getLocation().getAbsolutePath(), ex);
        }
    }
}
