package app.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.base.ConfigurableBase;
import logging.Logger;
import app.model.StartupClassEntry;
import app.util.StringUtils;

/**
 * Singleton holding settings read once from StaticConfig.xml in the config directory. When the
 * file is missing or unreadable, every field keeps its Java default, and the db getters below fall
 * back to built-in values.
 */
public class ServerConfig extends ConfigurableBase {

    private String applicationTitle;
    private boolean ajpEnabled;
    private String controllerPath;
    private String dbDriver;
    private String dbPassword;
    private int dbPort;
    private String dbName;
    private String dbShutdownUrl;
    private String dbUrl;
    private String dbUser;
    private int dbType;

    private boolean initializeDbAtStartup;
    private String perlPath;
    private boolean sslEnabled;
    private String valveClassName;
    private boolean dynamicPages;
    private String dynamicPath;
    private String versionCheckUrl;
    private String patchOneUrl;
    private String patchTwoUrl;
    private boolean hostBased;
    private String operationFilter;
    private boolean rdbmsEnabled;
    private String vmParams;


    private List<StartupClassEntry> startupClasses = new ArrayList<StartupClassEntry>(10);
    private List<StartupClassEntry> cleanupClasses = new ArrayList<StartupClassEntry>(10);



    /**
     * The first call builds the instance and reads the file. Later calls return that same object
     * without rereading, so changes to StaticConfig.xml need a restart.
     */
    public static ServerConfig getInstance() {

        if (instance == null)
            instance = new ServerConfig();

        return instance;
    }


    private static ServerConfig instance = null;

        /**
         * The loadConfig result is dropped, so a failed load still yields a usable instance whose
         * fields are null, 0 or false.
         */
        private ServerConfig() {
            loadConfig();
        }


    public List<Runnable> getCleanupRunnables() {
        return instantiateRunnables(cleanupClasses, "Cleanup");
    }


    /**
     * Builds a fresh instance per entry on every call, in list order, through the public no-arg
     * constructor. An entry whose class is missing, not a Runnable, or fails to construct is
     * logged and skipped, so the result can be shorter than the list. The threaded flag is not
     * consulted here.
     */
    private List<Runnable> instantiateRunnables(List<StartupClassEntry> entries, String description) {

        List<Runnable> result = new ArrayList<Runnable>(entries.size());

        Object newInstance;

        for (int i=0; i<entries.size(); i++) {
            StartupClassEntry holder = entries.get(i);
            newInstance = null;

            try {
                newInstance = Class.forName(holder.getClassName()).newInstance();
                if (newInstance instanceof Runnable)
                    result.add((Runnable)newInstance);
                else
                    Logger.log(Logger.ERROR, this, description + " class " + holder.getClassName() + " does not implement the Runnable interface");
            }
            catch (ClassNotFoundException ex1) {
                Logger.log(Logger.ERROR, this, description + " class not found. Cannot instantiate " + holder.getClassName());
            }
            catch (Exception ex) {
                Logger.log(Logger.ERROR, this, "Error instantiating " + description + " class. " + holder.getClassName() +". " + ex.getMessage());
            }

        }

        return result;
    }

    public List<Runnable> getStartupRunnables() {
        return instantiateRunnables(startupClasses, "Startup");
    }


    public String getConfigDir() {
        // Example: a data dir of "/srv/app/" gives "/srv/app/config/". An empty data dir gives a
        // "config" path relative to the working directory.
        String candidate = getDataDir() +"config" + StringUtils.FILE_SEPARATOR;
        return candidate;
    }


    public String getControllerPath() {
        return controllerPath;
    }

    public String getDataDir() {
        // The sradef.data.path system property wins over the SYN_DATA_DIR environment variable. If
        // both are absent the result is "", which callers treat as the working directory.
        String envValue = (System.getenv("SYN_DATA_DIR") == null ? "" : System.getenv("SYN_DATA_DIR"));
        String candidate = System.getProperty("sradef.data.path", envValue);
        if (candidate.isEmpty())
            return candidate;
        // Ensures exactly one trailing separator, so callers can append names directly: "/data"
        // becomes "/data" plus FILE_SEPARATOR, while "/data/" is unchanged.
        if (candidate.endsWith("/") || candidate.endsWith("\\"))
            return candidate;
        return candidate + StringUtils.FILE_SEPARATOR;
    }

    public String getDbDriver() {
        if (dbDriver == null || dbDriver.trim().length() == 0)
            dbDriver = "org.apache.derby.jdbc.ClientDriver";
        return dbDriver;
    }

    public String getDbName() {
        if (dbName == null || dbName.trim().length() == 0)
            dbName = "Sradef";
        return dbName;
    }

    public String getDbPassword() {
        if (dbPassword == null || dbPassword.trim().length() == 0)
            return "manager";
        return dbPassword;
    }

    public int getDbPort() {
        // Only a configured 0, or a config that never loaded, reaches this default. This getter
        // writes 4401 back into the field; getDbConnectionUrl reads the port through it.
        if (dbPort == 0)
            dbPort = 4401;
        return dbPort;
    }

    public int getDbType() {
        // DatabaseServer starts the Derby network server only for type 2.
        if (dbType == 0)
            dbType = 2;
        return dbType;
    }

    public String getDbUrl() {
        if (dbUrl == null || dbUrl.trim().length() == 0)
            dbUrl = "jdbc:derby://localhost";
        return dbUrl;
    }

    public String getDbUser() {
        if (dbUser == null || dbUser.trim().length() == 0)
            return "system";
        return dbUser;
    }

    public String getDynamicPath() {
        return dynamicPath;
    }



    public String getDbConnectionUrl() {
        if (getDbPort() > 0)
            return getDbUrl() + ":" + getDbPort() + "/" + getDbName() + ";create=true";
        return getDbUrl() + "/" + getDbName() + ";create=true";
    }


    public String getOperationFilter() {
        return operationFilter;
    }

    public File getPatchesDir() {
        // Only the exact string "true", which is also the default, keeps the path relative to the
        // working directory. Any other value places "patches" under the data dir.
        String startingPath = (System.getProperty("sradef.static.files.in.user.dir", "true").equals("true") ? "" : getDataDir());
        File patchesDir;
        if (startingPath.isEmpty())
            patchesDir = new File("patches");
        else
            patchesDir = new File(startingPath, "patches");
        return patchesDir;
    }

    public String getValveClassName() {
        return valveClassName;
    }

    /**
     * A webrootDir system property overrides both absolute branches. The relative form is always
     * "htdocs".
     */
    public String getWebrootDir(boolean absolute) {
        if (absolute) {
            String dataDir = (System.getProperty("sradef.static.files.in.user.dir", "true").equals("true") ? "" : getDataDir());

            if (dataDir != null && dataDir.length() > 0)
                return System.getProperty("webrootDir", dataDir + "/htdocs" );

            String answer = System.getProperty("webrootDir",System.getProperty("user.dir") + "/htdocs" );

            return answer;
        }
        else
            return "htdocs";
    }

    public boolean isDynamicPages() {
        return dynamicPages;
    }

    public boolean isHostBased() {
        return hostBased;
    }

    public boolean isInitializeDbAtStartup() {
        return initializeDbAtStartup;
    }

    public boolean isRdbmsEnabled() {
        return rdbmsEnabled;
    }

    /**
     * @return true if we successfully loaded the configuration
     */
    private boolean loadConfig() {
        // Returns false before assigning anything when the file is absent or cannot be parsed.
        String configFileNameAbs = getConfigDir() +"StaticConfig.xml";

        if (new File(configFileNameAbs).exists() == false)
            return false;

        if (readConfigFile(configFileNameAbs) == false)
            return false;

        // Any exception, such as a missing startups or cleanups element, ends parsing at that
        // point. Fields and list entries already set stay set.
        try {
            applicationTitle = getEmbeddedNodeValue("applicationTitle");
            controllerPath = getEmbeddedNodeValue("controllerPath", "FrontController");

            // The comparison is case-sensitive, so "False" or "no" leaves RDBMS enabled.
            rdbmsEnabled = !getEmbeddedNodeValue("rdbmsEnabled").equals("false");  // By Default it is enabled. However, if explicitly set to false, we mark it as disabled

            vmParams = getEmbeddedNodeValue("vmParams");
            dbDriver = getEmbeddedNodeValue("dbDriver");
            dbPassword = getEmbeddedNodeValue("dbPassword");
            dbPort = getEmbeddedNodeValueInt("dbPort", 4401);
            dbName = getEmbeddedNodeValue("dbName");
            dbShutdownUrl = getEmbeddedNodeValue("dbShutdownUrl");
            dbUrl = getEmbeddedNodeValue("dbUrl");
            dbUser = getEmbeddedNodeValue("dbUser");
            dbType = getEmbeddedNodeValueInt("dbType", 2);     // Default to "Network"


            // These flags, unlike the threaded attribute, need the exact lowercase "true".
            dynamicPages = getEmbeddedNodeValue("dynamicPages").equals("true");
            dynamicPath = getEmbeddedNodeValue("dynamicPath", "dynamicFiles");

            versionCheckUrl = getEmbeddedNodeValue("versionCheckUrl");
            patchOneUrl = getEmbeddedNodeValue("patchOneUrl");
            patchTwoUrl = getEmbeddedNodeValue("patchTwoUrl");

            operationFilter = getEmbeddedNodeValue("operationFilter");
            hostBased = getEmbeddedNodeValue("hostBased").equals("true");
            sslEnabled = getEmbeddedNodeValue("sslEnabled").equals("true");       // If true, we have SSL enabled
            ajpEnabled = getEmbeddedNodeValue("ajpEnabled").equals("true");       // If true, we have AJP enabled
            initializeDbAtStartup = getEmbeddedNodeValue("initializeDbAtStartup").equals("true");       // If true, we initialize the database at startup
            valveClassName = getEmbeddedNodeValue("valveClassName");
            perlPath = getEmbeddedNodeValue("perlPath");


            // Only element children count, so whitespace and comment nodes between entries are
            // ignored. A missing class attribute yields "", which fails later at instantiation and
            // is logged there.
            Node startupNode = goDeepAndGetElementNode("startups", 3);
            Element oneStartup;
            NodeList children = startupNode.getChildNodes();
            StartupClassEntry startupClass;

            for (int i=0; i<children.getLength(); i++) {
                Node candidate = children.item(i);
                if (candidate.getNodeType() != Node.ELEMENT_NODE) continue;
                oneStartup = (Element)candidate;
                startupClass = new StartupClassEntry();
                startupClass.setClassName(oneStartup.getAttribute("class"));
                if (oneStartup.hasAttribute("threaded"))
                    startupClass.setThreaded(oneStartup.getAttribute("threaded").equalsIgnoreCase("true"));
                else
                    startupClass.setThreaded(false);
                // Document order is kept, and startup runnables are created in that order.
                startupClasses.add(startupClass);
            }

            Node cleanupNode = goDeepAndGetElementNode("cleanups", 3);
            Element oneCleanup;
            children = cleanupNode.getChildNodes();
            StartupClassEntry cleanupClass;

            for (int i=0; i<children.getLength(); i++) {
                Node candidate = children.item(i);
                if (candidate.getNodeType() != Node.ELEMENT_NODE) continue;
                oneCleanup = (Element)candidate;
                cleanupClass = new StartupClassEntry();
                cleanupClass.setClassName(oneCleanup.getAttribute("class"));
                // Cleanup entries are always non-threaded; any threaded attribute is ignored.
                cleanupClass.setThreaded(false);
                cleanupClasses.add(cleanupClass);
            }
        }
        catch(Exception e) {
            Logger.log(Logger.ERROR, this, e.getMessage());
            return false;
        }

        return true;

    }

}
