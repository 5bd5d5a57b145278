package de.elbevia.picapport.userservices;

/**
 * Thrown when the logged on user lacks a permission or may not touch an object.
 */
public class NotAuthorisedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotAuthorisedException(String message) {
        super(message);
    }
}
