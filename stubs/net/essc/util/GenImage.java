// Replacement for outside code (net.essc.util, not served by any registry): loads an image shipped on the class path.
package net.essc.util;

import javax.swing.ImageIcon;

public class GenImage {

    /** Loads net/essc/util/images/&lt;name&gt; from the class path. */
    public static ImageIcon iconFactory(String name) {
        return new ImageIcon(GenImage.class.getResource("images/" + name));
    }
}
