/*
 * Holds the German texts for the same console commands and exception messages as Res, as a fixed
 * table of key/value pairs that getContents hands out as a copy. The keys match those of Res one
 * for one and in the same order; only the texts differ. The usage lines in the command help keep
 * the English command and argument names such as createuser and roleid, so the syntax shown
 * matches in both languages and only the description before the newline is translated.
 */
package de.elbevia.ccuser2;

import de.elbevia.base.CcResourceBundle;

/******************************************************************************************
 * A class representing a ResourceBundle for commands and the error class exception messages.
 * 
 * 
 *****************************************************************************************/
public final class Res_de extends CcResourceBundle {

    /**
     * Umlauts are written as Unicode escapes (a backslash, the letter u and four hex digits),
     * which the Java compiler turns into the characters before parsing, so the texts come out the
     * same whatever encoding the source file is read with; keep new non-ASCII text in that form. A
     * key present in Res but missing here, or spelled differently, leaves the two tables out of
     * step, so edit both together. The colon-ended texts and fragments such as "ist inaktiv." keep
     * the same form as their English counterparts.
     */
    static final Object[][] contents = { { "Programmname", "CcUser2" },


                                        { "cmd.reloadingData", "Daten werden neu geladen ..." },
                                        { "cmd.reloadingDataFinished", "Daten wurden erfolgreich neu geladen." },


                                        { "cmdhelp-help", "Zeigt hilfe an" },
                                        { "cmdhelp-notavailable", "Keine hilfe verf\u00fcgbar" },
                                        { "cmdhelp-createuser", "Erstellt einen neuen Benutzer.\n>createuser [roleid], [userid], [username], [user description], [password]" }, //$NON-NLS-2$
                                        { "cmdhelp-createrole", "Erstellt eine neue Rolle. \n>createrole [roleid], [rolename], [role description]" }, //$NON-NLS-2$
                                        { "cmdhelp-deleteuser", "L\u00f6scht einen Benutzer. \n>deleteuser [userid]" }, //$NON-NLS-2$
                                        { "cmdhelp-deleterole", "L\u00f6scht eine Rolle. \n>deleterole [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-copyuser", "Kopiert einen Benutzer mit neuer Id, Namen und Passwort. \n>copyuser [srcUserId], [newUserId], [newUserName], [newUserPassword]" }, //$NON-NLS-2$
                                        { "cmdhelp-copyrole", "Kopiert eine Rolle mit neuer Id, Namen und Beschreibung. \n>copyrole [srcRoleId], [newRoleId], [newRoleName], [newRoleDesc]" }, //$NON-NLS-2$
                                        { "cmdhelp-getuserasjson", "Gibt alle Daten eines Benutzers im JSON-Format aus. \n>getuserasjson [userid]" }, //$NON-NLS-2$
                                        { "cmdhelp-getroleasjson", "Gibt alle Daten einer Rolle im JSON-Format aus. \n>getroleasjson [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-assignuser", "F\u00fcgt einen Benutzer zu einer Rolle hinzu. \n>assignuser [userid], [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-unassignuser", "Entfernt einen Benutzer aus einer Rolle. \n>unassignuser [userid], [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-addpermission", "F\u00fcgt ein Recht einer Rolle hinzu. \n>addpermission [roleid], [permission-string]" }, //$NON-NLS-2$
                                        { "cmdhelp-removepermission", "Entfernt ein Recht einer Rolle. \n>removepermission [roleid], [permission-string]" }, //$NON-NLS-2$
                                        { "cmdhelp-reload", "Benutzer- und Gruppendaten werden neu von der Platte geladen." }, //$NON-NLS-2$


                                        { "InvalidIdException.Default", "Unbekannte ID!" },
                                        { "InvalidIdException.UnknownId", "Unbekannte ID:" },
                                        { "InvalidIdException.DuplicatedId", "Bereits vergebene ID:" },
                                        { "IllegalArgumentException.Default", "Unzul\u00e4ssige Parameter" },
                                        { "IllegalArgumentException.SetCantBeEmpty", "Set<?> darf nicht leer sein." },
                                        { "IllegalArgumentException.CantBeNull", "Parameter darf nicht null sein." },
                                        { "IllegalArgumentException.InvalidPassword", "Ung\u00fcltiges Passwort." },
                                        { "IllegalArgumentException.InvalidPasswordToShort", "Passwort ist zu kurz." },
                                        { "IllegalArgumentException.InvalidPasswordToLong", "Passwort ist zu lang." },
                                        { "IllegalArgumentException.InvalidCharsInID", "Ung\u00fcltige Zeichen in ID. Leer- und Sonderzeichen sind nicht erlaubt." },
                                        { "NoSuchMethodException.Default", "Unbekannte Methode!" },
                                        { "NoSuchMethodException.UnknownMethod", "Unbekannte Methode:" },

                                        { "MembershipException.Default", "Fehler in der Gruppenzugeh\u00f6rigkeit." },
                                        { "MembershipException.Between", "Fehler in der Gruppenzugeh\u00f6rigkeit zwischen:" },
                                        { "MembershipException.CantUnassign", "Gruppenzugeh\u00f6rigkeit kann nicht entfernt werden." },
                                        { "AuthenticationException.Default", "Authentifikation fehlgeschlagen" },
                                        { "AuthenticationException.RealmIsInactive", "ist inaktiv." },
                                        { "AuthenticationException.RealmIsExpired", "ist nicht mehr g\u00fcltig." },
                                        { "CcUser2PersistenceDataException.Default", "Fehler am UserManager- Datenhaushalt." },
                                        { "CcUser2PersistenceDataException.Create", "Fehler beim erstellen:" },
                                        { "CcUser2InvalidEncryptionException.Default", "Fehler w\u00e4hrend der Ver- oder Entschl\u00fcsselung." },

    };

    /**
     * As in Res, each call copies the table rather than handing out the static array itself.
     */
    @Override
    public Object[][] getContents() {
        // Only the outer array is copied: rows can be replaced or reordered in the returned copy
        // without effect on contents, while the two-element pair arrays are shared, so changing
        // one changes it here too. The final modifier on contents fixes only the reference; the
        // package-private arrays stay writable from this package.
        return contents.clone();
    }

}
