package app.bridge.core.command;

import org.json.JSONObject;

/**
 * A command that a page sends through the JavaScript bridge.
 */
public abstract class CommandHandler {

    /**
     * Receives the command's JSON; CommandDispatcher calls it on the main thread.
     */
    public abstract void handle(JSONObject json);
}
