/*
 * Parses the update-location arguments into an UpdateAddonLocationCommand, or returns null as soon
 * as any argument is not recognised. The flags -i/-I turn off name and version checks, and -r/-R
 * enable recursion. The options -name and -location each take the following argument as their
 * value. The keyword, usage and help text describe this syntax for the command-line help.
 */
package org.norvenex.addonmanager.cli;

import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.command.UpdateAddonLocationCommand;

public class UpdateAddonLocationCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(String[] args) {
		
		UpdateAddonLocationCommand cmd = new UpdateAddonLocationCommand();
		
		boolean ignoreNext = false;
		
		// ignoreNext marks an argument already consumed as the previous option's value, so it is
		// skipped rather than parsed. For example, with {"-name","a","-r"}, index 1 is skipped and
		// index 2 sets recursion.
		for (int index = 0 ; index < args.length ; index ++) {
			if (ignoreNext) {
				ignoreNext = false;
				continue;
			}
			
			String param = args[index];
			// specific options; any unknown parameter makes the command invalid
			if ("-i".equals(param) || "-I".equals(param)) {
				cmd.setCheckVerionsAndName(false);
				
			} else if ("-r".equals(param) || "-R".equals(param)) {
				cmd.setRecursive(true);
				
			} else if ("-name".equals(param) && index < args.length - 1) {
				cmd.setAddOnName(args[index + 1]);
				ignoreNext = true;
				
			} else if ("-location".equals(param) && index < args.length - 1) {
				cmd.setLocation(args[index + 1]);
				ignoreNext = true;
				
			} else {
				// This branch is also reached when -name or -location is the last argument with no
				// value. A missing value therefore yields null rather than a command with that
				// field unset.
				return null;
			}
		}
		
		// Nothing checks that -name or -location were given, so an empty argument array returns a
		// command holding only its defaults.
		return cmd;
	}

	@Override
	public String getCommandKeyword() {
		return "update-location";
	}

	@Override
	public String getUsage() {
		return "update-location [-i] [r] -name <name> -location <location> -> alias : ul ";
	}

	@Override
	public String getHelp() {
		StringBuilder help = new StringBuilder("The update-location command will modify the location for the given addon in the adm registry. This command");
		help.append("\n").append("is helpfull to modify an addon installed from a zip by making it points to a directory in the registry database.");
		
		
		
		help.append("\n\t\n").append("Command Usage");
		help.append("\n\t\n").append(" adm ").append(getUsage());
		
		help.append("\n\t\tWhere :");
		
		help.append("\n\t").append("Command Options :");
		help.append("\n\t\t").append("-name");
		help.append("\n\t\t\t").append("The addon for which the path will be modified");
		help.append("\n\t\t").append("-locatio");
		help.append("\n\t\t\t").append("The new path for the given addon");
		// INFO : command options
		help.append("\n\t\t").append("-i");
		help.append("\n\t\t\t").append("Ignore name and revision checks");
		help.append("\n\t\t").append("-r");
		help.append("\n\t\t\t").append("Recursively check if subfolder contains installed addon and then update location. When provided the name parameters becomes optional");
		return help.toString();
	}

}
