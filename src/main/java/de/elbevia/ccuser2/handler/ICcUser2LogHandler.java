package de.elbevia.ccuser2.handler;

/**
 * Handler for the logging of the user management.
 */
public interface ICcUser2LogHandler extends ICcUser2Handler {

}
