/*
 * Turns the remove-file arguments into a RemoveFileCommand. An -addon flag followed by a value
 * sets the add-on name, and every other argument is added as a path. The keyword, usage line and
 * help text describe this same syntax.
 */
package org.norvenex.addonmanager.cli;

import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.command.RemoveFileCommand;

public class RemoveFileCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(String[] args) {
		RemoveFileCommand cmd = new RemoveFileCommand();
		
		boolean ignoreNext = false;
		
		for (int index = 0 ; index < args.length ; index ++) {
			if (ignoreNext) {
				ignoreNext = false;
				continue;
			}
			
			String param = args[index];

			// A trailing -addon with nothing after it fails the bounds check and is added as a
			// path. Otherwise the next argument becomes the name, and ignoreNext skips it on the
			// next pass.
			if ("-addon".equals(param) && index < args.length - 1) {
				cmd.setAddOnName(args[index + 1]);
				ignoreNext = true;
			}
			else {
				cmd.addPath(param);
			}
		}		
			
		return cmd;
	}

	@Override
	public String getCommandKeyword() {
		return "remove-file";
	}

	@Override
	public String getUsage() {
		return "remove-file [-addon name] <path> [<path> [...]]"+"\n    -> alias : rf";
	}
	@Override
	public String getHelp(){
		StringBuilder help = new StringBuilder("The remove-file will remove this file(s) from currently edited addon. modification are not lost");
		help.append("\n\t\n").append("Command Usage");
		help.append("\n\t\n").append(" adm ").append(getUsage());
		help.append("\n\t\t").append("-addon");
		help.append("\n\t\t\t").append("The name of the addon from wich this file modifications should be removed");
		help.append("\n\t").append("Command Arguments");
		help.append("\n\t\t").append("-file path relative to ofbiz home");
		
		return help.toString();
	}

}
