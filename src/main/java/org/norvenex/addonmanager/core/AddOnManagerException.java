package org.norvenex.addonmanager.core;

import java.util.Formatter;

public class AddOnManagerException extends RuntimeException {

    private static final long serialVersionUID = 8251133728162859367L;

    private Object[] args;

    /**
     * Exception with a formatted message; if the last argument is a {@link Throwable} it is used as the cause.
     * @param message Formatted message, see {@link Formatter} syntax
     * @param args String formatting arguments, optionally ending with the cause
     */
    public AddOnManagerException(String message, Object... args) {
        // The message stays an unformatted pattern; formatting happens in getMessage().
        super(message, extractCause(args));
        this.args = args;
    }

    /**
     * A trailing Throwable becomes the cause and is still passed to the formatter, where extra
     * arguments are ignored.
     */
    private static Throwable extractCause(Object... args) {
        if (args.length > 0) {
            Object lastArg = args[args.length - 1];
            if (lastArg instanceof Throwable) {
                return (Throwable) lastArg;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getMessage() {
        // Formats on every call, so a literal "%" in a message must be written "%%".
        Formatter formatter = new Formatter();
        formatter.format(super.getMessage(), args);
        String out = formatter.toString();
        formatter.close();
        return out;

    }

}
