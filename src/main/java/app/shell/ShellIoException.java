/*
 * IOException subtype that carries only a message string.
 */
package app.shell;

import java.io.IOException;

public final class ShellIoException extends IOException {
    public ShellIoException(String message) { super(message); }
}
