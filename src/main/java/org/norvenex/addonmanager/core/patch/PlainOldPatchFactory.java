/*
 * Creates and reads plain diff patches for PlainOldPatch. generatePatches runs the external diff
 * program in unified format on two files. It drains diff's stdout on the calling thread and its
 * stderr on a second thread, then waits for the exit code. Code 0 gives an empty list, 1 gives one
 * patch holding the output from the first "@@" onward, and any other code throws a PatchException.
 * parsePatch wraps the bytes read from a stream, and isFileTypeSupported treats a file as text
 * when its first read block holds no zero byte. The isRevert overloads ignore that flag and
 * delegate.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.util.io.ToByteArrayStreamConsumer;

public class PlainOldPatchFactory implements PatchFactory {

	public final static Log logger = LogFactory.getLog("addonmanager.patch");

	/**
	 * Returns a new set on each call, holding only the "pop" id.
	 */
	public Set<String> getSupportedPatchTypeId() {
        final Set<String> supportedPatchTypeIds = new LinkedHashSet<String>();

        supportedPatchTypeIds.add(PlainOldPatch.PATCH_TYPE_ID);
        return supportedPatchTypeIds;
    }

    public boolean isFileTypeSupported(File file) {
        // check first 4kb of file for binary content
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[4096];

            // Only one read call is made, so at most 4096 bytes are checked, and fewer if read
            // returns a short count. An empty file gives -1, which skips the loop and counts as
            // text.
            int read = in.read(buffer);
            for (int i = 0; i < read; i++) {
                if (buffer[i] == 0)  {
                    in.close();
                    return false;
                }
            }
            in.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * oldFile is the diff's left side and newFile its right, so the returned patch turns oldFile's
     * content into newFile's. addonManager is not read here.
     */
    public List<Patch> generatePatches(final boolean optional, final File oldFile, final File newFile, final AddOnManager addonManager) {

        // diff -U6 file_old file_new
        final ProcessBuilder processBuilder =
            new ProcessBuilder(
                "diff" + (AddOnManager.IS_WINDOWS_OS ? ".bat" : ""),
                "-U6",
                oldFile.getAbsolutePath(),
                newFile.getAbsolutePath()
            );

        // LC_ALL=C runs diff in the C locale, so its messages and formats do not depend on the
        // user's locale.
        processBuilder.environment().put("LC_ALL", "C");

        Process diffProcess = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting diff process ...");
            }

            diffProcess = processBuilder.start();
        } catch (final IOException ex) {
            throw new AddOnManagerException("Unable to launch GNU diff process : %s", ex.getMessage(), ex);
        }

        // read stdout
        if (logger.isDebugEnabled()) {
            logger.debug("Reading diff process output ...");
        }

        // stderr is read on its own thread while stdout is read here. Draining both at the same
        // time keeps diff from blocking when either pipe's buffer fills.
        final ToByteArrayStreamConsumer stdErrConsumer = new ToByteArrayStreamConsumer(diffProcess.getErrorStream());
        final Thread stdErrConsumerThread = new Thread(stdErrConsumer);
        stdErrConsumerThread.start();

        final ToByteArrayStreamConsumer stdOutConsumer = new ToByteArrayStreamConsumer(diffProcess.getInputStream());
        // run() is called directly, so stdout is read to its end on this thread before the exit
        // code is awaited.
        stdOutConsumer.run();

        // read exit code
        if (logger.isDebugEnabled()) {
            logger.debug("Reading diff process exit code ...");
        }

        // Starts at 2 so that an interrupted wait, after destroy, ends in the error branch.
        int diffResult = 2;
        try {
            diffResult = diffProcess.waitFor();
        } catch (final InterruptedException e) {
            diffProcess.destroy();
        }

        try {
            // Joining ensures the stderr bytes and any read exception are complete before they are
            // checked. An interrupt here is swallowed.
            stdErrConsumerThread.join();
        } catch (final InterruptedException ex) {
            ;
        }

        // Read failures are reported before the exit code is looked at.
        if (stdOutConsumer.getException() != null) {
            throw new PatchException("An unexpected exception occured during reading of diff stdout", stdOutConsumer.getException());
        }

        if (stdErrConsumer.getException() != null) {
            throw new PatchException("An unexpected exception occured during reading of diff stderr", stdErrConsumer.getException());
        }

        final List<Patch> patchList = new ArrayList<Patch>();

        switch (diffResult) {
            case 0:
                // files are equal - return an empty patch set
                break;

            case 1:
                try {
                    // ISO-8859-1 maps each byte to exactly one char and back, so the bytes come
                    // through the String round trip unchanged.
                    final String diffOutput = new String(stdOutConsumer.getByteArray(), "ISO-8859-1");
                    // Everything before the first "@@" is dropped, which removes the ---/+++ lines
                    // holding the two absolute paths. For example, "--- /a/x\n+++ /b/x\n@@ -1 +1
                    // @@\n-old\n+new\n" keeps only "@@ -1 +1 @@\n-old\n+new\n", and apply later
                    // writes its own header.
                    final int offset = diffOutput.indexOf("@@");

                    if (offset < 0) {
                        // Exit code 1 with no hunk marker in the output is rejected.
                        throw new IllegalStateException("Diff output not recognized");
                    }
                    patchList.add(new PlainOldPatch(this, diffOutput.substring(offset).getBytes("ISO-8859-1"), optional));

                    break;
                } catch (final UnsupportedEncodingException ignoredException) {
                    // we should never land here since ISO-8859-1 is always supported
                    break;
                }

            default:

                // Exit code 2 or higher, or the default left by an interrupted wait, ends here.
                // Both captured streams are decoded with the platform charset for the message.
                throw new PatchException(
                        "Diff program returned an error code '%d', stdout='%s', stderr='%s'",
                        diffResult,
                        new String(stdOutConsumer.getByteArray()),
                        new String(stdErrConsumer.getByteArray())
                        );
        }
        return patchList;
    }

    /**
     * Works like the four-argument version except that nb sets the number of context lines and is
     * appended directly after -U. For example, nb "1" gives the option "-U1". The two bodies are
     * otherwise identical.
     */
    public List<Patch> generatePatches(final boolean optional, final File oldFile, final File newFile, final String nb, final AddOnManager addonManager) {

        // par exemple : diff -U1 file_old file_new
        final ProcessBuilder processBuilder =
            new ProcessBuilder(
                "diff" + (AddOnManager.IS_WINDOWS_OS ? ".bat" : ""),
                "-U" + nb,
                oldFile.getAbsolutePath(),
                newFile.getAbsolutePath()
            );

        processBuilder.environment().put("LC_ALL", "C");

        Process diffProcess = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting diff process ...");
            }

            diffProcess = processBuilder.start();
        } catch (final IOException ex) {
            throw new AddOnManagerException("Unable to launch GNU diff process : %s", ex.getMessage(), ex);
        }

        // read stdout
        if (logger.isDebugEnabled()) {
            logger.debug("Reading diff process output ...");
        }

        final ToByteArrayStreamConsumer stdErrConsumer = new ToByteArrayStreamConsumer(diffProcess.getErrorStream());
        final Thread stdErrConsumerThread = new Thread(stdErrConsumer);
        stdErrConsumerThread.start();

        final ToByteArrayStreamConsumer stdOutConsumer = new ToByteArrayStreamConsumer(diffProcess.getInputStream());
        stdOutConsumer.run();

        // read exit code
        if (logger.isDebugEnabled()) {
            logger.debug("Reading diff process exit code ...");
        }

        int diffResult = 2;
        try {
            diffResult = diffProcess.waitFor();
        } catch (final InterruptedException e) {
            diffProcess.destroy();
        }

        try {
            stdErrConsumerThread.join();
        } catch (final InterruptedException ex) {
            ;
        }

        if (stdOutConsumer.getException() != null) {
            throw new PatchException("An unexpected exception occured during reading of diff stdout", stdOutConsumer.getException());
        }

        if (stdErrConsumer.getException() != null) {
            throw new PatchException("An unexpected exception occured during reading of diff stderr", stdErrConsumer.getException());
        }

        final List<Patch> patchList = new ArrayList<Patch>();

        switch (diffResult) {
            case 0:
                // files are equal - return an empty patch set
                break;

            case 1:
                try {
                    final String diffOutput = new String(stdOutConsumer.getByteArray(), "ISO-8859-1");
                    final int offset = diffOutput.indexOf("@@");

                    if (offset < 0) {
                        throw new IllegalStateException("Diff output not recognized");
                    }
                    patchList.add(new PlainOldPatch(this, diffOutput.substring(offset).getBytes("ISO-8859-1"), optional));

                    break;
                } catch (final UnsupportedEncodingException ignoredException) {
                    // we should never land here since ISO-8859-1 is always supported
                    break;
                }

            default:

                throw new PatchException(
                        "Diff program returned an error code '%d', stdout='%s', stderr='%s'",
                        diffResult,
                        new String(stdOutConsumer.getByteArray()),
                        new String(stdErrConsumer.getByteArray())
                        );
        }

        return patchList;
    }

    /**
     * Reads the whole stream into memory on this thread and wraps the bytes as they are.
     * patchTypeId is not checked.
     */
    public Patch parsePatch(boolean optional, String patchTypeId, InputStream in) {

        final ToByteArrayStreamConsumer consumer = new ToByteArrayStreamConsumer(in);
        consumer.run();
        if (consumer.getException() != null) {
            throw new PatchException("An unexpected exception occured during reading patch data", consumer.getException());
        }
        return new PlainOldPatch(this, consumer.getByteArray(), optional);
    }

	public List<Patch> generatePatches(boolean optional, File oldFile, File newFile,
			boolean isRevert, AddOnManager addonManager) {
		// isRevert is ignored, so revert and forward patches are produced the same way.
		return this.generatePatches(optional, oldFile, newFile, addonManager);
	}

	public List<Patch> generatePatches(boolean optional, File oldFile, File newFile,
			String nb, boolean isRevert, AddOnManager addonManager) {
		// isRevert is ignored here too. Only nb changes the diff that is run.
		return this.generatePatches(optional, oldFile, newFile, nb, addonManager);
	}

}
