package org.norvenex.addonmanager.core.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.registry.RegisteredAddOn;
import org.norvenex.addonmanager.core.registry.Registry;

/**
 * Uninstalls an addon from an OFBiz installation
 */
public class UninstallAddOnCommand extends Command {

	private List<String> addOnNames;
	private Boolean forceRevert = false;
	private Boolean reload = true;

	public void setForceRevert(final boolean pForce) {
		forceRevert = pForce;
	}

	public void setReload(final boolean pReload) {
		reload = pReload;
	}

	public void addAddon(final String name) {
		addOnNames.add(name);
	}

	public UninstallAddOnCommand() {
		addOnNames = new ArrayList<>();
	}

	/**
	 * Command execution
	 */
	@Override
	protected Map<String, Object> doExecute(final AddOnManager addOnManager) {
		// During shutdown nothing is uninstalled, and an empty map is returned.
		if (AddOnManager.getShuttingDown()) {
			return new HashMap<String, Object>();
		}

		// InitCommand runs before the registry is fetched and before any addon is removed.
		addOnManager.executeCommand(new InitCommand());

		final Registry registry = addOnManager.getRegistry();

		for (String addonName : addOnNames) {
			// Only the part after the last dot is used as the registry key.
			if (addonName.contains(".")) {
				addonName = addonName.substring(addonName.lastIndexOf(".") + 1);
			}

			final RegisteredAddOn addon = registry.getAddOn(addonName);

			// With forceRevert, every path the addon patches is reverted in a single RevertCommand
			// before the addon leaves the registry. A name not in the registry has nothing to revert.
			if (forceRevert && addon != null) {
				final RevertCommand cmd = new RevertCommand();

				for (String file : addon.getPathsToPatch()) {
					cmd.addPath(file);
				}

				addOnManager.executeCommand(cmd);
			}

			// reload is passed through to the registry and defaults to true.
			registry.uninstallAddOn(addonName, reload);
		}

		return new HashMap<String, Object>();
	}

}
