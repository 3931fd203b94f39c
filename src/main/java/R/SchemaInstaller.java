/*
 * Creates the database tables, view and indexes behind dynamic pages, and brings older schemas up
 * to date by adding columns that later versions of the tables carry. createSchema calls one
 * builder per object in an order that satisfies references: SITE before DOMAINS and SITEADMIN,
 * SITEADMIN before ADMINPREF, and MAPPING and CATEGORY before the MAPCATEGORY view that joins
 * them. Each builder passes SQL text to one of three check-then-run helpers. Each helper borrows a
 * pooled connection, probes the system catalogs or the column, runs the statement only when the
 * object is missing, reports whether it ran it, and releases the connection in finally, so
 * rerunning on a current schema leaves it as is.
 */
package R;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import app.config.ServerConfig;
import data.DataException;
import app.db.ConnectionPool;
import logging.Logger;

public class SchemaInstaller {
    public SchemaInstaller() {
    }

    /**
     * Does nothing unless the server configuration enables dynamic pages; any DataException from a
     * builder stops the remaining steps, leaving earlier objects in place for the next run.
     */
    public void createSchema() throws DataException {
        if (ServerConfig.getInstance().isDynamicPages()) {
            createSiteTable();
            createMappingTable();
            createCategoryTable();
            createDomainsTable();
            createSiteAdminTable();
            createAdminPrefTable();
            createCustomConfigTable();

            // Created last because the view selects from MAPPING and CATEGORY, including
            // MAPPING.SITENAME, which createMappingTable adds by ALTER.
            createMapCategoryView();
        }
    }

    /**
     * The probe selects the column with "where 1 = 0", which returns no rows but fails if the
     * column or the table is absent. Any SQLException from the probe runs addColumnStr, which need
     * not be an ALTER: createMapCategoryView passes a drop statement. Returns true only when
     * addColumnStr ran; a failure of addColumnStr itself becomes a DataException.
     */
    protected boolean addColumnIfMissing(String tablename, String fieldname,
            String addColumnStr) throws DataException {
        // selecting the column fails when it does not exist;
        // in that case the given statement is run
        Connection conn = null;
        boolean flag = false;

        // Connection failure is thrown before the try/finally, so no connection is released on
        // that path.
        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException se) {
            throw new DataException("Could not connect to database", se);
        }

        try {
            String strSelectStatement = new StringBuilder("select ").append(fieldname)
                    .append(" from ").append(tablename).append(" where 1 = 0")
                    .toString();
            Statement stmt = conn.createStatement();

            try {
                ResultSet rs = stmt.executeQuery(strSelectStatement);
                rs.close();
            } catch (SQLException tableExistsExc) {
                stmt.executeUpdate(addColumnStr);
                flag = true;
            }

            stmt.close();
        } catch (SQLException e) {
            throw new DataException("Could not create new table. " + e.getMessage(), e);
        } finally {
            // Runs on every path after a connection was obtained, including when a DataException
            // is thrown.
            ConnectionPool.getInstance().releaseConnection(conn);
        }

        return flag;
    }

    /**
     * Looks the index up by name in SYS.SYSCONGLOMERATES and runs createIndexScript only when the
     * count is zero. Errors from the lookup or the create are logged rather than thrown, and the
     * method then returns false; only a failure to create the first Statement becomes a
     * DataException.
     */
    protected boolean createIndexIfMissing(String indexName, String createIndexScript)
            throws DataException {
        Connection conn = null;
        boolean flag = false;

        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException se) {
            throw new DataException("Could not connect to database", se);
        }

        try {
            // Upper-cased because the catalog stores unquoted names in upper case; for example the
            // script's idx_custConf is found as IDX_CUSTCONF. If indexName differs from the name
            // in the script, the count stays zero and the create is attempted on every run.
            String strSelect = new StringBuilder("select count(*) from SYS.SYSCONGLOMERATES where ISINDEX = true and CONGLOMERATENAME = '")
                    .append(indexName.toUpperCase()).append("'").toString();
            Statement stmt = conn.createStatement();

            try {
                ResultSet rs = stmt.executeQuery(strSelect);
                // count(*) without grouping returns exactly one row, so next() is not checked.
                rs.next();
                int count = rs.getInt(1);
                rs.close();
                stmt.close();

                if (count == 0) {
                    // A fresh Statement is needed because the previous one was closed after the
                    // lookup.
                    stmt = conn.createStatement();
                    stmt.executeUpdate(createIndexScript);
                    stmt.close();
                    flag = true;
                }
            } catch (SQLException tableExistsExc) {
                Logger.log(Logger.ERROR, this,
                        tableExistsExc.getMessage(), tableExistsExc);
            }
        } catch (SQLException e) {
            throw new DataException("Could not create new table. " + e.getMessage(), e);
        } finally {
            ConnectionPool.getInstance().releaseConnection(conn);
        }

        return flag;
    }

    /**
     * Checks SYS.SYSTABLES for a table ('T') or view ('V') with this exact name, which is why
     * createMapCategoryView can use it for a view. The name is compared as given, so callers pass
     * upper-case names matching how unquoted identifiers are stored. Returns true only when the
     * create statement ran; any SQL error, including a failing create, becomes a DataException.
     */
    protected boolean createTableIfMissing(String tablename, String strCreateStatement)
            throws DataException {
        Connection conn = null;
        boolean flag = false;

        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException se) {
            throw new DataException("Could not connect to database", se);
        }

        try {
            String strSelectStatement = new StringBuilder("select tablename from SYS.SYSTABLES where tablename = '")
                    .append(tablename).append("' and TABLETYPE in ('T', 'V')")
                    .toString();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(strSelectStatement);

            if (rs.next()) {
                rs.close();
            } else {
                rs.close();
                stmt.executeUpdate(strCreateStatement);
                flag = true;
            }

            stmt.close();
        } catch (SQLException e) {
            throw new DataException("Could not create new table. " + e.getMessage(), e);
        } finally {
            ConnectionPool.getInstance().releaseConnection(conn);
        }

        return flag;
    }

    /**
     * SAID references SITEADMIN, so this must run after createSiteAdminTable, as createSchema
     * orders it.
     */
    private void createAdminPrefTable() throws DataException {
        // The constructor argument is only an initial capacity; the buffer grows if the statement
        // is longer.
        StringBuffer strSqlCreate = new StringBuffer(174);
        strSqlCreate.append("create table ADMINPREF(")
                .append("\r\n");
        strSqlCreate.append("    PID int generated always as identity,")
                .append("\r\n");
        strSqlCreate.append("    SAID INTEGER REFERENCES SITEADMIN(SAID),")
                .append("\r\n");
        strSqlCreate.append("    PNAME varchar(32),").append("\r\n");
        strSqlCreate.append("    PVALUE varchar(255)").append("\r\n");
        strSqlCreate.append(")");
        createTableIfMissing("ADMINPREF", strSqlCreate.toString());
    }

    private void createCategoryTable() throws DataException {
        StringBuffer strSqlCreate = new StringBuffer(62);
        strSqlCreate.append("create table CATEGORY(").append("\r\n");
        strSqlCreate.append("    CATID int generated always as identity,")
                .append("\r\n");
        strSqlCreate.append("    PARENTID int,").append("\r\n");
        strSqlCreate.append("    DESCRIPTION varchar(200),").append("\r\n");
        strSqlCreate.append("    PARENTTREE varchar(100),").append("\r\n");
        strSqlCreate.append("    primary key (CATID)").append("\r\n");
        strSqlCreate.append(")");
        createTableIfMissing("CATEGORY", strSqlCreate.toString());

        // Added SITENAME
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE CATEGORY ADD SITENAME varchar(128)");

        // The create statement has no SITENAME, so this ALTER adds it both to new tables and to
        // tables from before that column existed.
        if (addColumnIfMissing("CATEGORY", "SITENAME", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"DOMAINNAME\" field to CATEGORY table");
        }
    }

    /**
     * Holds settings keyed by application, site and setting name; the unique index keeps one
     * PVALUE per such triple.
     */
    private void createCustomConfigTable() throws DataException {
        StringBuffer strSqlCreate = new StringBuffer(197);
        strSqlCreate.append("create table CUSTOMCONFIG(")
                .append("\r\n");
        strSqlCreate.append("    CID int generated always as identity primary key,")
                .append("\r\n");
        strSqlCreate.append("    APPNAME varchar(32),").append("\r\n");
        strSqlCreate.append("    SITENAME varchar(128),").append("\r\n");
        strSqlCreate.append("    PNAME varchar(32),").append("\r\n");
        strSqlCreate.append("    PVALUE varchar(8192)").append("\r\n");
        strSqlCreate.append(")");
        createTableIfMissing("CUSTOMCONFIG", strSqlCreate.toString());

        // Create an index on appname, sitename, and pname
        strSqlCreate.setLength(0);
        strSqlCreate.append(
                "create unique index idx_custConf on CUSTOMCONFIG(APPNAME, SITENAME, PNAME)");
        // The name given here is the upper-case form of idx_custConf so the catalog lookup matches
        // it.
        createIndexIfMissing("IDX_CUSTCONF", strSqlCreate.toString());
    }

    /**
     * SITENAME references SITE(SITENAME), so createSiteTable must have run first.
     */
    private void createDomainsTable() throws DataException {
        StringBuffer strSqlCreate = new StringBuffer(182);
        strSqlCreate.append("create table DOMAINS(").append("\r\n");
        strSqlCreate.append("    DID int generated always as identity,")
                .append("\r\n");
        strSqlCreate.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),")
                .append("\r\n");
        strSqlCreate.append("    HOSTNAME varchar(255),").append("\r\n");
        strSqlCreate.append("    CREATEDON TIMESTAMP,").append("\r\n");
        strSqlCreate.append("    primary key (DID)").append("\r\n");
        strSqlCreate.append(")");
        createTableIfMissing("DOMAINS", strSqlCreate.toString());
    }

    /**
     * The LEFT JOIN keeps mappings whose CATID matches no category; for those, and for categories
     * with no parent, the CASE expressions yield PARENTID -1, CATDESC '' and CATTREE 'root'.
     * Otherwise CATTREE is the category's PARENTTREE, a dot and its CATID, so a category 7 under
     * tree root.3 gives root.3. followed by 7.
     */
    private void createMapCategoryView() throws DataException {
        StringBuffer strSqlCreate = new StringBuffer(599);
        strSqlCreate.append("create view MAPCATEGORY").append("\r\n");
        strSqlCreate.append("as").append("\r\n");
        strSqlCreate.append(
                "select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME, MAPPING.SITENAME,")
                .append("\r\n");
        strSqlCreate.append("        CASE WHEN CATEGORY.PARENTID is null THEN -1")
                .append("\r\n");
        strSqlCreate.append("            ELSE CATEGORY.PARENTID").append("\r\n");
        strSqlCreate.append("        END AS PARENTID,").append("\r\n");
        strSqlCreate.append("\r\n");
        strSqlCreate.append(
                "        CASE WHEN CATEGORY.DESCRIPTION is null THEN ''")
                .append("\r\n");
        strSqlCreate.append(
                "            ELSE CATEGORY.DESCRIPTION").append("\r\n");
        strSqlCreate.append("        END AS CATDESC,").append("\r\n");
        strSqlCreate.append("\r\n");
        strSqlCreate.append(
                "        CASE WHEN CATEGORY.PARENTID is null THEN 'root'")
                .append("\r\n");
        strSqlCreate.append(
                "            ELSE CATEGORY.PARENTTREE || '.' || CHAR(CATEGORY.CATID)")
                .append("\r\n");
        strSqlCreate.append("        END AS CATTREE").append("\r\n");
        strSqlCreate.append("\r\n");
        strSqlCreate.append(
                "from SYSTEM.MAPPING LEFT JOIN SYSTEM.CATEGORY ON MAPPING.CATID = CATEGORY.CATID");

        // If an older view already exists this leaves it untouched; the check below handles that
        // case.
        createTableIfMissing("MAPCATEGORY", strSqlCreate.toString());

        // check for the presence of SITENAME in mapcategory, if not drop the view and recreate
        if (addColumnIfMissing("MAPCATEGORY", "SITENAME", "drop view MAPCATEGORY")) {
            // An older view without SITENAME fails the column probe, so addColumnIfMissing runs
            // the drop and returns true; the view is then rebuilt with SITENAME. On a current view
            // the probe succeeds and nothing is dropped.
            createTableIfMissing("MAPCATEGORY", strSqlCreate.toString());
        }

    }

    /**
     * Creates MAPPING with its original columns, then adds each later column by ALTER only if
     * absent, logging each addition. The unique index comes last because it covers SITENAME, which
     * exists only after the first ALTER.
     */
    private void createMappingTable() throws DataException {
        StringBuffer strSqlCreate = new StringBuffer(222);
        strSqlCreate.append("create table MAPPING(").append("\r\n");
        strSqlCreate.append("    ID int generated always as identity,")
                .append("\r\n");
        strSqlCreate.append("    CONTENTFILE varchar(100),").append("\r\n");
        strSqlCreate.append("    SUBJECT varchar(255),").append("\r\n");
        strSqlCreate.append("    DESCRIPTION varchar(1000),").append("\r\n");
        strSqlCreate.append("    KEYWORD varchar(1000),").append("\r\n");
        strSqlCreate.append("    CATID int,").append("\r\n");
        strSqlCreate.append("    SHORTNAME VARCHAR(50),").append("\r\n");
        strSqlCreate.append("    primary key (ID)").append("\r\n");
        strSqlCreate.append(")");

        // Logs only when the table was newly created; an existing table is left as is.
        if (createTableIfMissing("MAPPING", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this, "MAPPING table created successfully.");
        }

        // Added SITENAME
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE MAPPING ADD SITENAME varchar(128)");

        if (addColumnIfMissing("MAPPING", "SITENAME", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"DOMAINNAME\" field to MAPPING table");
        }

        // Added CREATEDON
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE MAPPING ADD CREATEDON TIMESTAMP");

        if (addColumnIfMissing("MAPPING", "CREATEDON", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"CREATEDON\" field to MAPPING table");
        }

        // Added LASTMODIFIED
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE MAPPING ADD LASTMODIFIED TIMESTAMP");

        if (addColumnIfMissing("MAPPING", "LASTMODIFIED", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"LASTMODIFIED\" field to MAPPING table");
        }

        // Added PARENTID
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE MAPPING ADD PARENTID integer");

        if (addColumnIfMissing("MAPPING", "PARENTID", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this, "Added the \"PARENTID\" field to MAPPING table");
        }

        // Added ACCESSKEY
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE MAPPING ADD ACCESSKEY varchar(64)");

        if (addColumnIfMissing("MAPPING", "ACCESSKEY", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"ACCESSKEY\" field to MAPPING table");
        }

        // Creating Index in SHORTNAME
        strSqlCreate.setLength(0);
        // Makes SHORTNAME unique within each site rather than across all sites.
        strSqlCreate.append(
                "create unique index SHORTNAME_IDX ON MAPPING(SITENAME, SHORTNAME)");
        createIndexIfMissing("SHORTNAME_IDX", strSqlCreate.toString());
    }

    /**
     * SITENAME is the primary key that DOMAINS and SITEADMIN reference, so this table is built
     * first. Columns added after the original layout are applied by ALTER only when the probe
     * finds them missing.
     */
    private void createSiteTable() throws DataException {
        StringBuffer strSqlCreate = new StringBuffer(136);
        strSqlCreate.append("create table SITE(").append("\r\n");
        strSqlCreate.append("    SITENAME varchar(128),").append("\r\n");
        strSqlCreate.append("    DIRNAME varchar(128),").append("\r\n");
        strSqlCreate.append("    CREATEDON TIMESTAMP,").append("\r\n");
        strSqlCreate.append("    STATUS char(1),").append("\r\n");
        strSqlCreate.append("    primary key (SITENAME)").append("\r\n");
        strSqlCreate.append(")");
        createTableIfMissing("SITE", strSqlCreate.toString());

        // Added EXPDATE
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE SITE ADD EXPDATE TIMESTAMP");

        if (addColumnIfMissing("SITE", "EXPDATE", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this, "Added the \"EXPDATE\" field to SITE table");
        }

        // Added SITECATEGORY
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE SITE ADD SITECATEGORY varchar(50) ");

        if (addColumnIfMissing("SITE", "SITECATEGORY", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"SITECATEGORY\" field to SITE table");
        }

        // Added METADESC
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE SITE ADD METADESC varchar(1024) ");

        if (addColumnIfMissing("SITE", "METADESC", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"METADESC\" field to SITE table");
        }

        // Added METAKEYWORDSC
        strSqlCreate.setLength(0);
        strSqlCreate.append("ALTER TABLE SITE ADD METAKEYWORDSC varchar(1024) ");

        if (addColumnIfMissing("SITE", "METAKEYWORDSC", strSqlCreate.toString())) {
            Logger.log(Logger.INFO, this,
                    "Added the \"METAKEYWORDSC\" field to SITE table");
        }
    }

    /**
     * Must run after createSiteTable for its SITENAME reference and before createAdminPrefTable,
     * whose SAID refers to this table.
     */
    private void createSiteAdminTable() throws DataException {
        // this table doubles as the login table

        StringBuffer strSqlCreate = new StringBuffer(263);
        strSqlCreate.append("create table SITEADMIN(").append("\r\n");
        strSqlCreate.append("    SAID  int generated always as identity,")
                .append("\r\n");
        strSqlCreate.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),")
                .append("\r\n");
        strSqlCreate.append("    LOGIN varchar(128),").append("\r\n");
        strSqlCreate.append("    PASSWORD varchar(32),").append("\r\n");
        strSqlCreate.append("    ACCESSLEVEL int,").append("\r\n");
        // Rows inserted without CREATEDON get the current timestamp from the database.
        strSqlCreate.append("    CREATEDON TIMESTAMP default CURRENT_TIMESTAMP,")
                .append("\r\n");
        strSqlCreate.append("    primary key (SAID)").append("\r\n");
        strSqlCreate.append(")");
        createTableIfMissing("SITEADMIN", strSqlCreate.toString());
    }
}
