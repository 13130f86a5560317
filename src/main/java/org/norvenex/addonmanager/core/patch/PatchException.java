package org.norvenex.addonmanager.core.patch;

import org.norvenex.addonmanager.core.AddOnManagerException;

/**
 * Thrown by the patch classes. Being an {@link AddOnManagerException}, its message reaches the user
 * unchanged when an add-on is installed.
 */
public class PatchException extends AddOnManagerException {

    private static final long serialVersionUID = -4385719302865140211L;

    /**
     * @param message Formatted message, see {@link java.util.Formatter} syntax
     * @param args String formatting arguments, optionally ending with the cause
     */
    public PatchException(String message, Object... args) {
        super(message, args);
    }

}
