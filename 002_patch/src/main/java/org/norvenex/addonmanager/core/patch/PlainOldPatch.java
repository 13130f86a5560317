package org.norvenex.addonmanager.core.patch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;

/**
 * A unified-diff patch held as raw hunk bytes, applied by running the external patch program on a
 * temporary copy of the target file.
 */
public class PlainOldPatch extends AbstractPatch {

    public static final Log logger = LogFactory.getLog("addonmanager.patch");

    public static final String PATCH_TYPE_ID = "pop";

    private byte[] data;

    public PlainOldPatch(PlainOldPatchFactory factory, byte[] data) {
        super(factory);
        this.data = data;
    }

    @Override
    public byte[] getInternalRepresentation() {
        // Returns a copy, so callers cannot change the bytes this patch holds.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public List<Patch> apply(String filepath,File fileToPatch) {
		File tmpFileToPatch = null;
		File tmpPatchFile = null;
		FileOutputStream patchStream = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Duplicating file to patch '" + fileToPatch.getAbsolutePath() + "' ...");
			}
			// Patch runs against a duplicate, so the real file is overwritten only after patch
			// exits with 0.
			tmpFileToPatch = duplicateFile(fileToPatch);
	        // create patch file
	        tmpPatchFile = File.createTempFile("patch", ".adm");
	        AddOnManager.deleteOnExit(tmpPatchFile);
	        if (logger.isDebugEnabled()) {
	            logger.debug("Creating patch file '" + tmpPatchFile.getAbsolutePath());
	        }
	        patchStream = new FileOutputStream(tmpPatchFile, false);
	        Formatter header = new Formatter();
	        // The stored data begins at the first "@@" hunk, so this header is prepended to form a
	        // complete unified diff naming the duplicate's file name.
	        header.format("Index: %s%n", tmpFileToPatch.getName());
	        header.format("--- %s%n", tmpFileToPatch.getName());
	        header.format("+++ %s%n", tmpFileToPatch.getName());
	        patchStream.write(header.toString().getBytes());
	        patchStream.write(data);
	        patchStream.close();
	        // starts patch process
	        Process patchProcess = null;
	        try {
	        	// Patch runs in the duplicate's directory and gets only its bare file name, which
	        	// matches the names written in the header.
	        	ProcessBuilder patchProcessBuilder = new ProcessBuilder("patch" + (AddOnManager.IS_WINDOWS_OS ? ".bat" : ""), "-f", "--posix", tmpFileToPatch.getName(), tmpPatchFile.getAbsolutePath());
	        	patchProcessBuilder.directory(tmpFileToPatch.getParentFile());
	            // Merging stderr into stdout lets the single reader below drain everything the
	            // process prints.
	            patchProcessBuilder.redirectErrorStream(true);
	            // LC_ALL=C keeps the tool's output untranslated.
	            patchProcessBuilder.environment().put("LC_ALL", "C");
	            if (logger.isDebugEnabled()) {
	                logger.debug("Starting patch process '" + patchProcessBuilder.toString() + "' ...");
	            }
	            patchProcess = patchProcessBuilder.start();
	        } catch (Exception ex) {
	            throw new PatchException("Unable to launch GNU patch program : %s", ex.getMessage(), ex);
	        }
	        if (logger.isDebugEnabled()) {
	            logger.debug("Reading patch process output ...");
	        }
	        BufferedReader reader = new BufferedReader(new InputStreamReader(patchProcess.getInputStream()));
	        StringBuilder patchProcessOutput = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            patchProcessOutput.append(line);
	        }
	        reader.close();
            logger.debug(patchProcessOutput.toString());
	        if (logger.isDebugEnabled()) {
	            logger.debug("Reading patch process exit code ...");
	        }
	        // Stays 2 if the wait is interrupted, so an interrupted run falls into the failure
	        // branch.
	        int patchExitCode = 2;
	        try {
	        	patchExitCode = patchProcess.waitFor();
	        } catch (InterruptedException ex) {
	        	patchProcess.destroy();
	    	}
	        switch (patchExitCode) {
	            case 0: {
                    // The revert patch diffs the patched duplicate against the still untouched
                    // original and is taken before the copy. Applying it later restores the
                    // current content.
                    List<Patch> revertPatchs = factory.generatePatches(tmpFileToPatch, fileToPatch, null);
                    copyFile(tmpFileToPatch, fileToPatch);
                    System.out.println("[P] " + filepath);
                    return revertPatchs;
	            }
	            default:
	                throw new PatchException("Patch failed for File: " + filepath);
	        }
		} catch (IOException ex) {
            throw new PatchException("An unexpected exception occured during patch for file: " + filepath + "  message was %s" , ex.getMessage(), ex);
		} finally {
			try { patchStream.close(); } catch (Exception ignoredException) {}
			try { tmpFileToPatch.delete(); } catch (Exception ignoredException) {}
            try { tmpPatchFile.delete(); } catch (Exception ignoredException) {}
        }
    }

	@Override
	public String toString() {
		return new String(data);
    }

	@Override
	public String getPatchTypeId() {
		return PATCH_TYPE_ID;
	}

	@Override
	public InputStream getPatchStream() {
		return new ByteArrayInputStream(data);
	}

}
