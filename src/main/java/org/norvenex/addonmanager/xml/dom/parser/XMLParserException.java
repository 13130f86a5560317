/*
 * Builds parser errors whose message is a printf-style format prefixed with the reader's current
 * line and column, using the last argument as the cause when it is a Throwable.
 */
package org.norvenex.addonmanager.xml.dom.parser;

import java.util.Formatter;

public class XMLParserException extends Exception {
	private static final long serialVersionUID = -1252527018001011234L;
	
	public XMLParserException(XMLParser parser, String message, Object... args) {
		// The same args feed both formatting and cause extraction, so a trailing Throwable is also
		// a format argument.
		super(formatMessage(parser, message, args), extractCause(args));
	}
	
	private static Throwable extractCause(Object... args) {		
		if(args.length > 0) {
			Object lastArg = args[args.length - 1];
			
			if(lastArg instanceof Throwable)
				return (Throwable)lastArg;
			else
				return null;
		}
		else
			return null;
	}
	
	private static String formatMessage(XMLParser parser, String message, Object... args) {
		Formatter formatter = new Formatter();		
		String initialMsg = formatter.format(message, args).toString();
		formatter.close();
		
		formatter = new Formatter();
		formatter.format("[%d, %d] %s", parser.getReader().getCurrentLine(), parser.getReader().getCurrentColumn(), initialMsg);		
		String out = formatter.toString();
		formatter.close();
		
		return out;
	}

}
