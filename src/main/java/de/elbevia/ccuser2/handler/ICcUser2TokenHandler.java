package de.elbevia.ccuser2.handler;

/**
 * Handler for the logon tokens of the user management.
 */
public interface ICcUser2TokenHandler extends ICcUser2Handler {

}
