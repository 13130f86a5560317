package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.util.io.ToByteArrayStreamConsumer;

/**
 * Parses and detects XML patches but never generates them: every generatePatches overload returns
 * null.
 */
public class XPathPatchFactory implements PatchFactory {
    public static final Log logger = LogFactory.getLog("addonmanager.patch");
    @Override
    public Set<String> getSupportedPatchTypeId() {
        Set<String> supportedPatchTypeIds = new LinkedHashSet<String>();
        supportedPatchTypeIds.add(XPathPatch.PATCH_TYPE_ID);
        return supportedPatchTypeIds;
    }

    @Override
    public boolean isFileTypeSupported(File file) {
        Scanner scanner = null;
        try {
            scanner = new Scanner(file);
        } catch (FileNotFoundException ex) {
            return false;
        }
        try {
            // Only the first line is checked. It must be an XML declaration with at least one
            // character after "<?xml". An empty file, or a first line without the declaration, is
            // rejected.
            if (scanner.hasNextLine() && scanner.nextLine().matches("^<\\?xml(.+)$")) {
                return true;
            } else {
                return false;
            }
        } finally {
            scanner.close();
        }
    }

    @Override
    public List<Patch> generatePatches(File oldFile, File newFile, AddOnManager adm) {
        // Returns null, not an empty list, so callers must check for null.
        return generatePatches(oldFile, newFile, false, adm);
    }

    @Override
    public List<Patch> generatePatches(File oldFile, File newFile, boolean isRevert, AddOnManager adm) {
        // Generating xpath patches is not supported.
        return null;
    }

    @Override
    public List<Patch> generatePatches(File oldFile, File newFile, String nb, boolean isRevert, AddOnManager adm) {
        // nb is dropped since nothing is generated.
        return generatePatches(oldFile, newFile, isRevert, adm);
    }

    @Override
    public List<Patch> generatePatches(File oldFile, File newFile, String nb, AddOnManager adm) {
        return generatePatches(oldFile, newFile, nb, false, adm);
    }

    @Override
    public Patch parsePatch(String patchTypeId, InputStream in) {
        // Reads the whole stream into memory. The patch type id is not consulted.
        ToByteArrayStreamConsumer consumer = new ToByteArrayStreamConsumer(in);
        consumer.run();
        if (consumer.getException() != null) {
            throw new PatchException("An unexpected exception occured during reading patch data", consumer.getException());
        }
        return new XPathPatch(this, consumer.getByteArray());
    }

}
