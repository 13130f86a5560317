/*
 * Parses the adm command line and runs at most one command. main installs a shutdown hook, gets an
 * exit status from run, performs the deferred deletes and exits with that status. run maps
 * keywords and aliases to factories, answers help requests, and runs InitCommand before the chosen
 * command on one AddOnManager.
 */
package org.norvenex.addonmanager.cli;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.command.InitCommand;

/**
 * The adm start: picks the command factory named by the first argument (keyword or alias), runs the
 * init command and then the command on the OFBiz home.
 */
public class Main {

    /**
     * Order matters: the factory at each index gets the alias at the same index of ALIASES, and
     * printUsage lists the factories in this order.
     */
    private static final CommandFactory[] FACTORIES = { new RemoveFileCommandFactory(), new UpdateFileCommandFactory(),
            new UpdateAddonLocationCommandFactory() };

    /**
     * Must be at least as long as FACTORIES, since run reads ALIASES[i] for each factory index;
     * for example "rf" selects RemoveFileCommandFactory.
     */
    private static final String[] ALIASES = { "rf", "up", "ul" };

    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // An action under way is let to finish before the deferred deletes run.
                AddOnManager.setShuttingDown(true);
                // Polls every 100 ms. An interrupt ends the wait early, and the deletes run
                // anyway.
                while (AddOnManager.getInAction()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                AddOnManager.performDeleteOnExit();
            }
        });
        int status = run(args);
        AddOnManager.performDeleteOnExit();
        System.exit(status);
    }

    /**
     * @return the exit status: 0 on success, 1 when the arguments are refused or the command fails
     */
    static int run(String[] args) {
        Map<String, CommandFactory> factories = new LinkedHashMap<String, CommandFactory>();
        for (int i = 0; i < FACTORIES.length; i++) {
            factories.put(FACTORIES[i].getCommandKeyword(), FACTORIES[i]);
            factories.put(ALIASES[i], FACTORIES[i]);
        }
        // No arguments, or "help" alone, prints usage with status 0. With "help" and a name, the
        // name is looked up as a keyword or alias, and anything after it is ignored.
        if (args.length == 0 || ("help".equals(args[0]) && args.length == 1)) {
            printUsage();
            return 0;
        }
        if ("help".equals(args[0])) {
            CommandFactory factory = factories.get(args[1]);
            if (factory == null) {
                printUsage();
                return 1;
            }
            System.out.println(factory.getHelp());
            return 0;
        }
        CommandFactory factory = factories.get(args[0]);
        // The keyword is dropped before the factory sees the rest, so "adm rf a b" passes {"a",
        // "b"}.
        Command command = factory == null ? null : factory.getCommand(Arrays.copyOfRange(args, 1, args.length));
        if (command == null) {
            printUsage();
            return 1;
        }
        try {
            AddOnManager addOnManager = new AddOnManager();
            // Init runs before every command. Only AddOnManagerException becomes status 1; other
            // runtime exceptions leave run.
            addOnManager.executeCommand(new InitCommand());
            addOnManager.executeCommand(command);
            return 0;
        } catch (AddOnManagerException ex) {
            System.err.println(ex.getMessage());
            return 1;
        }
    }

    private static void printUsage() {
        System.out.println("Usage: adm <command> [options]   (adm help <command> for a command's help)");
        for (CommandFactory factory : FACTORIES) {
            System.out.println("  adm " + factory.getUsage());
        }
    }
}
