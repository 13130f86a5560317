package org.norvenex.addonmanager.core;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of every add-on manager command, run through {@link AddOnManager#executeCommand(Command)}.
 */
public abstract class Command {

    protected final Log logger = LogFactory.getLog("addonmanager.command");

    protected abstract Map<String, Object> doExecute(AddOnManager addOnManager);

}
