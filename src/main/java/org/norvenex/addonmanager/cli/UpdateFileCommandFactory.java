/*
 * Builds an UpdateFileCommand from the update-file arguments. It returns null when there are no
 * arguments or when an unrecognised dash-prefixed option appears. The flags -d, -e and -o switch
 * on DOM patching, the older DOM format and optional mode. The options -size and -addon take the
 * next argument as their value, and any argument not starting with a dash is added as a file path.
 */
package org.norvenex.addonmanager.cli;

import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.command.UpdateFileCommand;

public class UpdateFileCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(String[] args) {
		UpdateFileCommand cmd = new UpdateFileCommand();
		// The command is created before this check but is discarded when the array is empty, so at
		// least one argument is required.
		if (args.length < 1) return null;
		
		boolean ignoreNext = false;
		
		for (int index = 0 ; index < args.length ; index ++) {
			if (ignoreNext) {
				ignoreNext = false;
				continue;
			}
			
			String param = args[index];

			if ("-d".equals(param)) {
				cmd.useDom(true);
				
			} else if ("-e".equals(param)) {
				cmd.setOldDom(true);
				
			} else if ("-o".equals(param)) {
				cmd.setOptional(true);
				
			}  else if ("-size".equals(param) && index < args.length - 1) {
				ignoreNext = true;
				cmd.setNb(args[index+1]);
				
			} else if ("-addon".equals(param) && index < args.length - 1) {
				cmd.setAddOnName(args[index + 1]);
				ignoreNext = true;
				
			} else if (param.startsWith("-")) {
				return null;
				
			} else {
				// For example, {"-addon","x","-d","a.xml"} sets the name to x, enables DOM mode
				// and adds a.xml as the only path.
				cmd.addPath(param);
			}
		}
		
		return cmd;
	}

	@Override
	public String getCommandKeyword() {
		return "update-file";
	}

	@Override
	public String getUsage() {
		return "update-file [-addon name] [ -size X] [-d] <path> [<path> [...]]"+"\n    -> alias : up ";
	}
	
	@Override
	public String getHelp(){
		StringBuilder help = new StringBuilder("The update-file command will update the addon patch for given file by adding new modification to existing ones.");
		help.append("\n\t\n").append("Command Usage");
		help.append("\n\t\n").append(" adm ").append(getUsage());
		help.append("\n\t\t").append("-addon");
		help.append("\n\t\t\t").append("The name of the addon to wich this file modifications should be updated");
		help.append("\n\t\t").append("-size");
		help.append("\n\t\t\t").append("Number of line to take as refernce for comparing a chunk");
		help.append("\n\t\t").append("-d");
		help.append("\n\t\t\t").append("Use xml semantic patch with xapth for node identificaion (produces xxp patches)");
		help.append("\n\t\t").append("-e ****DEPRECATED");
		help.append("\n\t\t\t").append("Use xml semantic patch if possible. This method use a non standard path to identify Nodes (produces dop patches)");

		return help.toString();
	}
}
