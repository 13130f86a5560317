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

/**
 * Generates, parses and detects plain-text unified-diff patches, using the external diff program
 * for generation.
 */
public class PlainOldPatchFactory implements PatchFactory {

	public static final Log logger = LogFactory.getLog("addonmanager.patch");

	@Override
	public Set<String> getSupportedPatchTypeId() {
		Set<String> supportedPatchTypeIds = new LinkedHashSet<String>();
		supportedPatchTypeIds.add(PlainOldPatch.PATCH_TYPE_ID);
		return supportedPatchTypeIds;
	}

	@Override
	public boolean isFileTypeSupported(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Only the first read, up to 4096 bytes, is inspected; a zero byte there marks the
			// file as binary. For an empty file read is -1, the loop is skipped and the file
			// counts as supported.
			byte[] buffer = new byte[4096];
			int read = in.read(buffer);
			for (int i=0; i<read; i++) {
				if (buffer[i] == 0)
					return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException ignoredException) {}
			}
		}
	}

	@Override
	public List<Patch> generatePatches(File oldFile, File newFile, AddOnManager adm) {
		// starts diff process
        ProcessBuilder processBuilder = new ProcessBuilder() .command("diff" + (AddOnManager.IS_WINDOWS_OS ? ".bat" : ""), "-U6", oldFile.getAbsolutePath(), newFile.getAbsolutePath());
        processBuilder.environment().put("LC_ALL", "C");
		Process diffProcess = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Starting diff process ...");
			}
			diffProcess = processBuilder.start();
		} catch (IOException ex) {
			throw new AddOnManagerException("Unable to launch GNU diff process : %s", ex.getMessage(), ex);
		}
		// launch process output consumers
		if (logger.isDebugEnabled()) {
			logger.debug("Reading diff process output ...");
		}
        // Stderr is drained on its own thread while stdout is read on this one, so neither pipe
        // can fill up and stall diff.
        ToByteArrayStreamConsumer stdErrConsumer = new ToByteArrayStreamConsumer(diffProcess.getErrorStream());
		Thread stdErrConsumerThread = new Thread(stdErrConsumer);
		stdErrConsumerThread.start();
        ToByteArrayStreamConsumer stdOutConsumer = new ToByteArrayStreamConsumer(diffProcess.getInputStream());
		stdOutConsumer.run();
		// get process exitCode
		if (logger.isDebugEnabled()) {
			logger.debug("Reading diff process exit code ...");
		}
		// Left at 2 if the wait is interrupted, which reaches the error branch below.
		int diffResult = 2;
		try {
			diffResult = diffProcess.waitFor();
		} catch (InterruptedException ex) {
			diffProcess.destroy();
		}
		try {
			// Joined before the checks below, so the stderr buffer and its exception are final
			// when read.
			stdErrConsumerThread.join();
		} catch (InterruptedException ex) {}
		// check consumers exception
		if (stdOutConsumer.getException() != null) {
			throw new PatchException("An unexpected exception occured during reading of diff stdout", stdOutConsumer.getException());
		}
		if (stdErrConsumer.getException() != null) {
			throw new PatchException("An unexpected exception occured during reading of diff stderr", stdErrConsumer.getException());
		}
		// construct result
		List<Patch> patchList = new ArrayList<Patch>();
		// Diff exits with 0 for identical files, giving an empty list, 1 when they differ, and 2
		// on trouble.
		switch (diffResult) {
			case 0: {
				break;
			}
			case 1: {
				try {
					// ISO-8859-1 maps every byte to one char and back, so the bytes come through
					// the string search unchanged.
					String diffOutput = new String(stdOutConsumer.getByteArray(), "ISO-8859-1");
					// Everything before the first hunk is dropped, including the "---"/"+++" lines
					// naming temporary paths. For example "--- a\n+++ b\n@@ -1 +1 @@..." is kept
					// from "@@" on. PlainOldPatch.apply writes its own header.
					int offset = diffOutput.indexOf("@@");
					if (offset < 0)
						throw new IllegalStateException("Diff output not recognized");
					patchList.add(new PlainOldPatch(this, diffOutput.substring(offset).getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException ignoredException) {}
				break;
			}
			default:
				throw new PatchException(
						"Diff program returned an error code '%d', stdout='%s', stderr='%s'",
						diffResult,
						new String(stdOutConsumer.getByteArray()),
						new String(stdErrConsumer.getByteArray()));
		}
		return patchList;
	}

	@Override
	public List<Patch> generatePatches(File oldFile, File newFile, String nb, AddOnManager adm) {
		// starts diff process
        ProcessBuilder processBuilder = new ProcessBuilder() .command("diff" + (AddOnManager.IS_WINDOWS_OS ? ".bat" : ""), "-U" + nb, oldFile.getAbsolutePath(), newFile.getAbsolutePath());
        processBuilder.environment().put("LC_ALL", "C");
		Process diffProcess = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Starting diff process ...");
			}
			diffProcess = processBuilder.start();
		} catch (IOException ex) {
			throw new AddOnManagerException("Unable to launch GNU diff process : %s", ex.getMessage(), ex);
		}
		// launch process output consumers
		if (logger.isDebugEnabled()) {
			logger.debug("Reading diff process output ...");
		}
        ToByteArrayStreamConsumer stdErrConsumer = new ToByteArrayStreamConsumer(diffProcess.getErrorStream());
		Thread stdErrConsumerThread = new Thread(stdErrConsumer);
		stdErrConsumerThread.start();
        ToByteArrayStreamConsumer stdOutConsumer = new ToByteArrayStreamConsumer(diffProcess.getInputStream());
		stdOutConsumer.run();
		// get process exitCode
		if (logger.isDebugEnabled()) {
			logger.debug("Reading diff process exit code ...");
		}
		int diffResult = 2;
		try {
			diffResult = diffProcess.waitFor();
		} catch (InterruptedException ex) {
			diffProcess.destroy();
		}
		try {
			stdErrConsumerThread.join();
		} catch (InterruptedException ex) {}
		// check consumers exception
		if (stdOutConsumer.getException() != null) {
			throw new PatchException("An unexpected exception occured during reading of diff stdout", stdOutConsumer.getException());
		}
		if (stdErrConsumer.getException() != null) {
			throw new PatchException("An unexpected exception occured during reading of diff stderr", stdErrConsumer.getException());
		}
		// construct result
		List<Patch> patchList = new ArrayList<Patch>();
		switch (diffResult) {
			case 0: {
				break;
			}
			case 1: {
				try {
					String diffOutput = new String(stdOutConsumer.getByteArray(), "ISO-8859-1");
					int offset = diffOutput.indexOf("@@");
					if (offset < 0)
						throw new IllegalStateException("Diff output not recognized");
					patchList.add(new PlainOldPatch(this, diffOutput.substring(offset).getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException ignoredException) {}
				break;
			}
			default:
				throw new PatchException(
						"Diff program returned an error code '%d', stdout='%s', stderr='%s'",
						diffResult,
						new String(stdOutConsumer.getByteArray()),
						new String(stdErrConsumer.getByteArray()));
		}
		return patchList;
	}

	@Override
	public Patch parsePatch(String patchTypeId, InputStream in) {
		// Reads the whole stream into memory. The patch type id is not consulted.
		ToByteArrayStreamConsumer consumer = new ToByteArrayStreamConsumer(in);
		consumer.run();
		if (consumer.getException() != null) {
			throw new PatchException("An unexpected exception occured during reading patch data", consumer.getException());
		}
		return new PlainOldPatch(this, consumer.getByteArray());
	}

	@Override
	public List<Patch> generatePatches(File oldFile, File newFile, boolean isRevert, AddOnManager adm) {
		// isRevert is ignored, so a revert patch is built exactly like a forward one.
		return generatePatches(oldFile, newFile, adm);
	}

	@Override
	public List<Patch> generatePatches(File oldFile, File newFile, String nb, boolean isRevert, AddOnManager adm) {
		// isRevert is ignored here as well.
		return generatePatches(oldFile, newFile, nb, adm);
	}

}
