package de.elbevia.ccuser2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/**
 * Console dispatcher of the user management: a command line "&lt;command&gt; [p1[,p2...]]" runs
 * the public method doCmd_&lt;command&gt;(String args) of the model with the text after the command
 * name.
 */
public class CcUser2UserCmd {

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.ccuser2.Res");

    private static final CcUser2UserCmd instance = new CcUser2UserCmd();

    private CcUser2UserCmd() {
    }

    public static CcUser2UserCmd getInstance() {
        return instance;
    }

    /**
     * Runs one command on the model. An unknown command throws NoSuchMethodException; an exception
     * thrown by the command itself is passed on unwrapped.
     */
    public void executeCmd(CcUser2ManagerModel model, String command) throws Throwable {
        String line = (null == command) ? "" : command.trim();
        if (line.length() == 0) {
            throw new NoSuchMethodException(res.getString("NoSuchMethodException.Default"));
        }
        // The command name ends at the first whitespace; the rest, trimmed, is the argument
        // string, empty when there is none.
        String[] parts = line.split("\\s+", 2);
        String args = parts.length > 1 ? parts[1] : "";

        Method method;
        try {
            method = model.getClass().getMethod("doCmd_" + parts[0], String.class);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException(res.getString("NoSuchMethodException.UnknownMethod") + " " + parts[0]);
        }
        try {
            method.invoke(model, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

}
