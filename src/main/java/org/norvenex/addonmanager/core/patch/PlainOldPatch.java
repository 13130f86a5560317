/*
 * Holds the body of a unified diff as raw bytes and applies it to one file by running the external
 * patch program on a temporary copy. apply writes a temporary patch file made of three header
 * lines naming the copy followed by the stored bytes, then runs patch in the copy's directory. On
 * exit code 0 it asks the owning factory to diff the patched copy against the still unpatched
 * target, which yields the revert patches, and only then copies the result over the target. The
 * finally block tries to delete both temporary files whatever the outcome.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;

/**
 * Patch using diff plain text format
 *
 */
public class PlainOldPatch extends AbstractPatch {

	public static final Log logger = LogFactory.getLog("addonmanager.patch");

    public static final String PATCH_TYPE_ID = "pop";

    /**
     * When built by the factory's diff path this text begins at the first "@@" and carries no file
     * header, which apply adds before running patch.
     */
    private byte[] data;

    @Override
	public boolean isOptional() {
		return optional;
	}

	public PlainOldPatch(final PlainOldPatchFactory factory, final byte[] data, final boolean optional) {
        super(factory, optional);
        this.data = data;
    }

    public byte[] getInternalRepresentation() {
        // Hands out a copy, so callers cannot change the stored hunk bytes.
        return Arrays.copyOf(this.data, this.data.length);
    }

    public List<Patch> apply(String path, final File fileToPatch) {

    	File tmpFileToPatch = null;
        File tmpPatchFile = null;

        // An optional patch whose target does not exist is skipped: it prints "[I]" and the path,
        // and returns an empty revert list.
        if (optional && !fileToPatch.exists()) {
            System.out.println("[I] "+path);
            return new ArrayList<Patch>();
    	}

        FileOutputStream patchStream = null;

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("Duplicating file to patch '" + fileToPatch.getAbsolutePath() + "' ...");
            }

            // patch works on this duplicate, and the target itself is overwritten only by copyFile
            // after exit code 0, so a failed run leaves it untouched.
            tmpFileToPatch = duplicateFile(fileToPatch);
            tmpPatchFile = File.createTempFile("patch", ".adm");

            // make sure that the patch file will be deleted on exit
            AddOnManager.deleteOnExit(tmpPatchFile);

            if (logger.isDebugEnabled()) {
                logger.debug("Creating patch file '" + tmpPatchFile.getAbsolutePath());
            }

            // create patch
            patchStream = new FileOutputStream(tmpPatchFile, false);
            final Formatter header = new Formatter();

            // All three header lines give only the copy's bare file name, the same name passed to
            // patch as its file argument while it runs in the copy's directory.
            header.format("Index: %s%n", tmpFileToPatch.getName());
            header.format("--- %s%n", tmpFileToPatch.getName());
            header.format("+++ %s%n", tmpFileToPatch.getName());

            // The header is encoded with the platform default charset, while the hunk bytes are
            // written exactly as stored.
            patchStream.write(header.toString().getBytes());
            patchStream.write(this.data);

            header.close();
            patchStream.close();

            Process patchProcess = null;

            // launch GNU patch
            try {
                // On Windows the command becomes "patch.bat". -f makes patch ask no questions and
                // --posix asks it to follow POSIX behaviour.
                final ProcessBuilder patchProcessBuilder = new ProcessBuilder("patch" + (AddOnManager.IS_WINDOWS_OS ? ".bat" : ""),
                        "-f", "--posix", tmpFileToPatch.getName(), tmpPatchFile.getAbsolutePath());

                patchProcessBuilder.directory(tmpFileToPatch.getParentFile());
                // stderr is merged into stdout, so the single read loop below drains both, and the
                // process cannot stall on a full error pipe.
                patchProcessBuilder.redirectErrorStream(true);
                // LC_ALL=C runs the tool in the C locale, whatever locale the user has.
                patchProcessBuilder.environment().put("LC_ALL", "C");

                if (logger.isDebugEnabled()) {
                    logger.debug("Starting patch process '" + patchProcessBuilder.toString() + "' ...");
                }

                patchProcess = patchProcessBuilder.start();
            } catch (final Exception ex) {
                throw new PatchException("Unable to launch GNU patch program : %s", ex.getMessage(), ex);
            }

            // read stdout and stderr
            if (logger.isDebugEnabled()) {
                logger.debug("Reading patch process output ...");
            }

            final BufferedReader reader = new BufferedReader(new InputStreamReader(patchProcess.getInputStream()));
            final StringBuilder patchProcessOutput = new StringBuilder();
            String line = null;

            // Lines are appended without separators, so the logged output runs them together.
            while ((line = reader.readLine()) != null) {
                patchProcessOutput.append(line);
            }

            reader.close();
            logger.debug(patchProcessOutput.toString());

            if (logger.isDebugEnabled()) {
                logger.debug("Reading patch process exit code ...");
            }

            // read exit code
            int patchExitCode = 2;

            try {
                patchExitCode = patchProcess.waitFor();
            } catch (final InterruptedException ex) {
                patchProcess.destroy();
            }

            switch (patchExitCode) {

            	case 0:
	                // patch successfully applied
            		List<Patch> revertPatchs = this.factory.generatePatches(optional, tmpFileToPatch, fileToPatch, null);
                    copyFile(tmpFileToPatch, fileToPatch);
                    System.out.println("[P] "+path);
                    return revertPatchs;

	            default:
	                // Any nonzero code is a failure, including the default 2 left after an
	                // interrupt, and the target is left as it was.
	                throw new PatchException("Patch failed for File: " + path);
            }

        } catch (final IOException ex) {
            throw new PatchException("An unexpected exception occured during patch for file: " + path + "  message was %s", ex.getMessage(), ex);
        }

        finally {

            try {
                patchStream.close();
            } catch (final Exception ignoredException) {
            }
            try {
                tmpFileToPatch.delete();
            } catch (final Exception ignoredException) {
            }
            try {
                tmpPatchFile.delete();
            } catch (final Exception ignoredException) {
            }
        }
    }

    @Override
    public String toString() {
        // Decodes the stored bytes with the platform default charset.
        return new String(this.data);
    }

    public String getPatchTypeId() {
        return PlainOldPatch.PATCH_TYPE_ID;
    }

	public InputStream getPatchStream() {
		return new ByteArrayInputStream(this.data);
	}

}
