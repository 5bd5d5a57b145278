/*
 * Supplies the German texts and the default account setup for the user services. It holds short
 * captions for the permission groups, a description for each permission id, and the seed data from
 * which UserManager builds a new user system. One key/value table holds three kinds of entries:
 * plain strings, a String[][] under "groups" and "users", and a String[] of permission ids under
 * each group id. Group ids tie the parts together, because UserManager looks up a group's
 * permission list by the same id it reads from the first column of "groups".
 */
package de.elbevia.picapport.userservices;

import de.elbevia.base.CcResourceBundle;

/**
 * Holds no state beyond the static table, which the bundle machinery reads through getContents.
 * The admins list holds 22 permission ids. The family list holds the same ids minus
 * PAP_ADMIN_USER, PAP_ADMIN_GROUP and PAP_ADMIN_ASSIGNIPADRESS, which leaves 19. The guests list
 * holds 4 ids: search, options, dynamic collections and design selection.
 */
public final class Res_de extends CcResourceBundle {
    /**
     * Each row is a key followed by its value. Rows under "groups" are {group id, display name,
     * description}, and rows under "users" are {group id, user id, display name, description}, so
     * a user's first column must name a listed group. The keys "admins", "family" and "guests"
     * must equal those group ids, because createDefaultUserSystem calls getStringArray with the id
     * from the groups table, and renaming only one side breaks that lookup. The permission arrays
     * call Permission.getId() while this class initializes.
     */
    static final Object[][] contents = { { "PermGrpFotoAccess", "Zugriff auf Fotos" },
            { "PermGrpAdmin", "Verwaltung" }, { "PermGrpFeature", "Programmfunktionen" },

            { "pap:admin:user", "Berechtigung zum anlegen, ändern oder löschen von Benutzern." },
            { "pap:admin:user:local",
                    "Berechtigung weitere Benutzer für die eigene Gruppe(n) zulassen." },
            { "pap:admin:group", "Berechtigung zum anlegen, ändern oder löschen von Benutzergruppen." },
            { "pap:admin:changeownpassword", "Berechtigung das eigene Kennwort zu ändern." },
            { "pap:admin:assignipadress",
                    "Berechtigung eine IP-Adresse mit dem eigenen Account zu verknüpfen." },
            { "pap:access:uploads", "Berechtigung Dateien hochzuladen." },
            { "pap:access:ownuploadsvisible",
                    "Uploads eines Benutzers sind für diesen immer sichtbar unabhängig von den Filtereinstellungen." },
            { "pap:access:downloads",
                    "Berechtigung Originaldateien (Fotos in Originalgröße) herunterzuladen / anzuzeigen." },
            { "pap:access:metadata", "Berechtigung Metadaten der Fotos anzuschauen." },
            { "pap:feature:search",
                    "Berechtigung Volltextsuchen durchzuführen (Sichtbarkeit: des globalen Suchfeldes)." },
            { "pap:feature:options",
                    "Berechtigung Suchoptionen einzustellen (Sichtbarkeit: der Suchoptionen)." },
            { "pap:feature:dyncol:view",
                    "Berechtigung 'dynamische Sammlungen' anzuzeigen (Sichtbarkeit: 'dynamische Sammlung)." },
            { "pap:feature:dyncol:edit:glob",
                    "Speichern, ändern und löschen von globalen 'dynamischen Sammlungen'." },
            { "pap:feature:dyncol:edit:group",
                    "Speichern, ändern und löschen von 'dynamischen Sammlungen' innerhalb der eigenen Gruppe(n)." },
            { "pap:feature:dyncol:edit:user",
                    "Speichern, ändern und löschen von 'dynamischen Sammlungen' für das eigene Benutzerkonto." },
            { "pap:feature:offcol", "Berechtigung 'Lokale Sammlungen' anzulegen." },
            { "pap:feature:dirbrowser",
                    "Berechtigung den Verzeichnisbrowser zu benutzen. (Sichtbarkeit: Verzeichnisse)." },
            { "pap:feature:msg:newfotos",
                    "Info über neue Fotos. Wenn gesetzt, bekommt der Benutzer auf der Startseite eine Info wenn neue Fotos vorhanden sind." },
            { "pap:feature:msg:queryresult",
                    "Wenn gesetzt, wird in der Thumbnailanzeige im Titel die Abfrage sowie die Anzahl gefundenen Fotos angezeigt." },
            { "pap:feature:map", "Berechtigung das integrierte Kartenmodul zu benutzen." },
            { "pap:feature:designs:select", "Berechtigung Designs auszuwählen." },
            { "pap:feature:designs:changedefault", "Berechtigung das Standartdesign zu setzen." },
            { "pap:feature:thumbs:canselect", "Berechtigung Fotos in der Thumbnailansicht auszuwählen." },

            { "groups", new String[][] {
                    { "admins", "Systemadministratoren",
                            "Standardgruppe für Systemadministration mit erweiterten Rechten zur Benutzerverwaltung." },
                    { "family", "Familie",
                            "Standardgruppe für Familienmitglieder mit erweiterten Rechten." },
                    { "guests", "Gäste",
                            "Standardgruppe für Gäste mit reduzierten Rechten." } } },

            { "users", new String[][] {
                    { "admins", "admin", "Systemadministrator",
                            "Wichtig! Bei einem neuen System nicht vergessen das Kennwort zu ändern." },
                    { "family", "picapport", "PicApport",
                            "Existiert dieser Benutzer und ist aktiv wird immer automatisch mit diesem Benutzer angemeldet." },
                    { "guests", "gast", "Gast",
                            "Standarduser für Gäste mit reduzierten Rechten." } } },

            { "admins", new String[] {
                    Permission.PAP_ADMIN_USER.getId(),
                    Permission.PAP_ADMIN_GROUP.getId(),
                    Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
                    Permission.PAP_ADMIN_ASSIGNIPADRESS.getId(),
                    Permission.PAP_ACCESS_UPLOADS.getId(),
                    Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
                    Permission.PAP_ACCESS_DOWNLOADS.getId(),
                    Permission.PAP_ACCESS_METADATA.getId(),
                    Permission.PAP_FEATURE_SEARCH.getId(),
                    Permission.PAP_FEATURE_OPTIONS.getId(),
                    Permission.PAP_FEATURE_DYNCOL.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(),
                    Permission.PAP_FEATURE_OFFCOL.getId(),
                    Permission.PAP_FEATURE_DIRBROWSER.getId(),
                    Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(),
                    Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
                    Permission.PAP_FEATURE_MAP.getId(),
                    Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
                    Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(),
                    Permission.PAP_FEATURE_THUMBS_CANSELECT.getId()
            } },

            { "family", new String[] {
                    Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
                    Permission.PAP_ACCESS_UPLOADS.getId(),
                    Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
                    Permission.PAP_ACCESS_DOWNLOADS.getId(),
                    Permission.PAP_ACCESS_METADATA.getId(),
                    Permission.PAP_FEATURE_SEARCH.getId(),
                    Permission.PAP_FEATURE_OPTIONS.getId(),
                    Permission.PAP_FEATURE_DYNCOL.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(),
                    Permission.PAP_FEATURE_OFFCOL.getId(),
                    Permission.PAP_FEATURE_DIRBROWSER.getId(),
                    Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(),
                    Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
                    Permission.PAP_FEATURE_MAP.getId(),
                    Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
                    Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(),
                    Permission.PAP_FEATURE_THUMBS_CANSELECT.getId()
            } },

            { "guests", new String[] {
                    Permission.PAP_FEATURE_SEARCH.getId(),
                    Permission.PAP_FEATURE_OPTIONS.getId(),
                    Permission.PAP_FEATURE_DYNCOL.getId(),
                    Permission.PAP_FEATURE_DESIGN_SELECT.getId()
            } },

    };

    /**
     * Hands out the static table itself rather than a copy, so a caller that changes an entry
     * changes it for every later lookup in this bundle.
     */
    @Override
	public Object[][] getContents() {
        return contents;
    }
}
