/*
 * Removes the path passed to doExecute from the registry entry of the add-on named by
 * setAddOnName.
 */
package org.norvenex.addonmanager.core.command;

import java.util.HashMap;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.registry.Registry;

/**
 * Removes a pathset
 */
public class RemoveFileCommand extends PathSetCommand {

	private String addOnName = null;

	public void setAddOnName(String addOnName) {
		this.addOnName = addOnName;
		// Example: "org.example.foo" is stored as "foo".
		if (this.addOnName.contains(".")) {
			this.addOnName = this.addOnName
					.substring(this.addOnName.lastIndexOf(".") + 1);
		}
	}

	/**
	 * Command execution
	 */
	@Override
	protected Map<String, Object> doExecute(AddOnManager addOnManager,
			String path) {
		final Registry registry = addOnManager.getRegistry();
		// If setAddOnName was never called, the name passed to the registry is null.
		registry.removeFile(this.addOnName, path);
		return new HashMap<>();
	}

}
