package org.norvenex.addonmanager.cli;

import org.norvenex.addonmanager.core.Command;

/**
 * Builds one kind of command from the raw arguments that follow its keyword on the command line.
 */
public interface CommandFactory {

    /**
     * @param args the arguments after the command keyword
     * @return the command, or null when the arguments are refused
     */
    Command getCommand(String[] args);

    /**
     * @return the keyword that selects this factory, such as "update-file"
     */
    String getCommandKeyword();

    /**
     * @return the one-line usage, ending with the alias of the keyword
     */
    String getUsage();

    /**
     * @return the full help of the command
     */
    String getHelp();
}
