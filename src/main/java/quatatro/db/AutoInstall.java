/*
 * Creates the application's schema and a first administrator account, or drops and recreates
 * everything. Tables are created parents first (etablissements, then utilisateurs, then the tables
 * referencing them) and dropped children first, so foreign keys never block a statement. Every DDL
 * statement goes through DbConnection.execute(sql, message), which only prints ok or ERREUR, so a
 * table that already exists or fails to create does not stop the remaining steps.
 * DbConnection.initialize calls install when no admin user is found or the check fails, and
 * reinstall when forced.
 */
package quatatro.db;

import java.sql.SQLException;

import quatatro.entity.Admin;

public class AutoInstall {

    /**
     * Automatic installation of default resources.
     * 
     * @param dbcnx Database connection
     */
    public static void install(DbConnection dbcnx) {
        
        System.out.println(">>> *** Démarrage d'une installation à chaud *** <<<");
        dbcnx.execute("CREATE TABLE etablissements (ETABLISSEMENT VARCHAR(10) not null, LIBELLE VARCHAR(128) not null, PRIMARY KEY (ETABLISSEMENT))",
                "Création des établissements");
        // ID uses the dialect-specific identity clause from getCreateTableAutoIncrement; USER_NAME
        // is unique because roles references it, and (ETABLISSEMENT, NOM, PRENOM) allows one
        // person of a given name per establishment.
        dbcnx
                .execute("CREATE TABLE utilisateurs (ID INT "
                        + dbcnx.getCreateTableAutoIncrement()
                        + ", USER_NAME VARCHAR(128) not null, USER_PWD VARCHAR(128) not null, USER_TYPE VARCHAR(3) not null"
                        + ", NOM VARCHAR(30) not null, PRENOM VARCHAR(30) not null" + ", MAT_PRINC VARCHAR(128), CLASSE VARCHAR(30)  "
                        + ", ETABLISSEMENT VARCHAR(10)" + ", PRIMARY KEY (ID)" + ", UNIQUE (ETABLISSEMENT,NOM,PRENOM)" + ", UNIQUE (USER_NAME)"
                        + ", FOREIGN KEY(ETABLISSEMENT) REFERENCES etablissements (ETABLISSEMENT) on delete cascade on update restrict"
                        + ")", "Création des utilisateurs");
        dbcnx
                .execute(
                        "CREATE TABLE roles (USER_NAME VARCHAR(128) not null, USER_ROLE VARCHAR(3) not null, PRIMARY KEY (USER_NAME, USER_ROLE), FOREIGN KEY(USER_NAME) REFERENCES utilisateurs (USER_NAME) on delete cascade on update restrict)",
                        "Création des rôles");
        dbcnx
                .execute(
                        "CREATE TABLE dispo (ID_ENSEIGNANT INT NOT NULL, DATE_DISPO DATE NOT NULL, HEURE_DEBUT TIME NOT NULL, HEURE_FIN TIME NOT NULL, DUREE INTEGER NOT NULL, PRIMARY KEY(ID_ENSEIGNANT, DATE_DISPO, HEURE_DEBUT), FOREIGN KEY(ID_ENSEIGNANT) REFERENCES utilisateurs (ID) on delete cascade, CHECK (HEURE_FIN>HEURE_DEBUT), CHECK (DUREE >0 ))",
                        "Création des plages");
        // u1 and u2 stop a teacher or a student from having two appointments with the same date
        // and start time, and u3 allows at most one appointment per teacher-student pair per day.
        dbcnx
                .execute(
                        "CREATE TABLE rdv (ID_ELEVE INT NOT NULL, ID_ENSEIGNANT INT NOT NULL, DATE_DISPO DATE NOT NULL, HEURE_DEBUT TIME NOT NULL, HEURE_FIN TIME NOT NULL, PRIMARY KEY(ID_ELEVE, ID_ENSEIGNANT, DATE_DISPO, HEURE_DEBUT), FOREIGN KEY(ID_ENSEIGNANT) REFERENCES utilisateurs (ID) on delete cascade, FOREIGN KEY(ID_ELEVE) REFERENCES utilisateurs (ID) on delete cascade, constraint u1 UNIQUE (ID_ENSEIGNANT, DATE_DISPO, HEURE_DEBUT), constraint u2 UNIQUE (ID_ELEVE, DATE_DISPO, HEURE_DEBUT), constraint u3 UNIQUE (ID_ENSEIGNANT, ID_ELEVE, DATE_DISPO), CHECK (HEURE_FIN>HEURE_DEBUT))",
                        "Création des rendez-vous");
        dbcnx
                .execute(
                        "CREATE TABLE messages (ETABLISSEMENT VARCHAR(10) not null, DATE_DISPO DATE NOT NULL, MESSAGE VARCHAR(250) not null, PRIMARY KEY(ETABLISSEMENT,DATE_DISPO), FOREIGN KEY(ETABLISSEMENT) REFERENCES etablissements (ETABLISSEMENT) on delete cascade on update restrict)",
                        "Création des messages");

        Admin adm = new Admin();
        adm.nom = adm.getNameForAdmin();
        adm.prenom = "admin";
        adm.setDefaultPwdForSiteAdmin(true);

        // Opens an updatable result set over utilisateurs only to reach its insert row; the rows
        // matched by id=0 are not used, and insert(adm) fills the columns from the bean.
        DbManagerUpdatable dbm = new DbManagerUpdatable(dbcnx, "select * from utilisateurs where id=?", new Object[] { 0 });
        try {
            dbm.insert(adm);
            adm.createRoles(dbcnx);
            System.out.println(adm.prenom + " " + adm.nom + " créé.");
        } catch (SQLException e) {
            e.printStackTrace(System.out);
            System.out.println("L'admin " + adm.prenom + " " + adm.nom + " existe déjà");
        }
        System.out.println(">>> *** Fin de l'installation à chaud *** <<<");

    }

    /**
     * Re install all the database.
     * 
     * @param dbcnx Database connection
     */
    public static void reinstall(DbConnection dbcnx) {

        System.out.println("... Réinstallation ...");
        dbcnx.execute("drop table messages", "Suppression des messages");
        dbcnx.execute("drop table rdv", "Suppression des rendez-vous");
        dbcnx.execute("drop table dispo", "Suppression des plages");
        dbcnx.execute("drop table roles", "Suppression des rôles");
        dbcnx.execute("drop table utilisateurs", "Suppression des utilisateurs");
        dbcnx.execute("drop table etablissements", "Suppression des établissements");

        install(dbcnx);

    }

}
