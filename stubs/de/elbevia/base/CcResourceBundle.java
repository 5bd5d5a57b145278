// Replacement for outside code (de.elbevia.base, not served by any registry): the base of the class-based bundles.
package de.elbevia.base;

import java.util.ListResourceBundle;

public abstract class CcResourceBundle extends ListResourceBundle {
}
