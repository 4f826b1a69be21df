package net.talveren.asdk.core.ui;

/**
 * The handle of a command a page sent, passed to the command listeners with the command's
 * parameters.
 */
public interface CommandInterface {
}
