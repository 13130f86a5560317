/*
 * Points installed add-ons at a new directory in the registry. The given location must be an
 * existing directory, or execution throws before anything else happens. In recursive mode it walks
 * the registry from the last add-on back through each previous one, updating every add-on that has
 * a same-named subdirectory holding a valid add-on, and logs and skips any failure. Otherwise it
 * updates only the named add-on from the location itself, and that add-on must be installed.
 * updateAddonLocation does nothing when the canonical paths already match; unless the check is
 * turned off, it refuses a different group id, artifact id or version.
 */
package org.norvenex.addonmanager.core.command;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.addon.AddOn;
import org.norvenex.addonmanager.core.registry.RegisteredAddOn;

public class UpdateAddonLocationCommand extends Command {

	private String addOnName;

	private String location;

	private boolean checkVerionsAndName = true;

	/**
	 * Chooses between scanning subdirectories named after each installed artifact id and using the
	 * location directly for addOnName.
	 */
	private boolean recursive = false;

	public void setAddOnName(String addOnName) {
		this.addOnName = addOnName;
		if (this.addOnName.contains(".")) {
			this.addOnName = this.addOnName.substring(this.addOnName
					.lastIndexOf(".") + 1);
		}
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCheckVerionsAndName(boolean checkVerionsAndName) {
		this.checkVerionsAndName = checkVerionsAndName;
	}

	/**
	 * @param recursive
	 *            the recursive to set
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * @return the recursive
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Command execution
	 */
	@Override
	protected Map<String, Object> doExecute(AddOnManager addOnManager) {

		File locationDir = new File(location);
		if (!locationDir.exists() || !locationDir.isDirectory()) {
			throw new AddOnManagerException("The given location [" + location
					+ "] " + "does not exists or it is not a directory. "
					+ "The location parameters should be a directory.");
		}

		if (isRecursive()) {
			RegisteredAddOn ra = addOnManager.getRegistry().getLastAddOn();
			while (ra != null) {
				// Example: a location of /opt/addons and an artifact id of foo give
				// /opt/addons/foo. A missing entry, or one that is not a directory, is passed over
				// without a log message.
				File addonDir = new File(locationDir, ra.getArtifactId());
				if (addonDir.exists() && addonDir.isDirectory()) {
					AddOn addOn = null;
					try {
						addOn = new AddOn(addonDir);
					} catch (AddOnManagerException ae) {
						addOn = null;
						logger.warn("Found directory with the name of an installed addon ["
								+ ra.getArtifactId()
								+ "] but its content is not a valid addon");
					}

					if (addOn != null) {
						try {
							updateAddonLocation(addOnManager, ra, addOn);
						} catch (Exception e) {
							logger.warn("Location ca not be updated for addon : "
									+ ra.getArtifactId() + " " + e.getMessage());
						}
					}
				}
				ra = ra.getPreviousAddOn();
			}
		} else {
			try {

				RegisteredAddOn ra = addOnManager.getRegistry().getAddOn(
						addOnName);
				if (ra == null) {
					throw new AddOnManagerException(
							"Addon ["
									+ addOnName
									+ "] is not currently installed. location can not be modified for a non installed addon");
				}

				updateAddonLocation(addOnManager, ra, new AddOn(locationDir));

			} catch (IOException ex) {
				logger.warn("Location ca not be updated for addon : "
						+ addOnName);
			}
		}

		return new HashMap<String, Object>();
	}

	protected void updateAddonLocation(AddOnManager addOnManager,
			RegisteredAddOn ra, AddOn addOn) throws IOException {
		// Canonical paths are compared, so relative paths or links that resolve to the same
		// directory count as unchanged and nothing is written.
		if (ra.getLocation().getCanonicalPath()
				.equals(addOn.getLocation().getCanonicalPath())) {
			return;
		}
		if (this.checkVerionsAndName) {
			if (!ra.getArtifactId().equals(addOn.getArtifactId())
					|| !ra.getVersion().equals(addOn.getVersion())
					|| !ra.getGroupId().equals(addOn.getGroupId())) {

				String msg = "The addon at ["
						+ location
						+ "] directory should have the same name and revision of the one installed.";
				msg += "\nInstalled [" + ra.getGroupId() + "."
						+ ra.getArtifactId() + " @ " + ra.getVersion() + "]";
				msg += "\nFound [" + addOn.getGroupId() + "."
						+ addOn.getArtifactId() + " @ " + addOn.getVersion()
						+ "]";
				// The message shows the root location, so in recursive mode it names the parent
				// rather than the add-on's own subdirectory.
				msg += "\nIf you know what you are doing you may use the -i option to ignore name and revision check";
				throw new AddOnManagerException(msg);
			}
		}
		// The registry stores the canonical path, not the string the user gave.
		addOnManager.getRegistry().updateAddonLocation(ra.getArtifactId(),
				addOn.getLocation().getCanonicalPath());
	}

}
