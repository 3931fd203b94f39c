package server.apps;

import app.base.ConfigurableBase;
import app.config.ServerConfig;
import data.DataException;
import logging.Logger;
import app.loader.JarClassLoader;
import app.model.RequestMapEntry;
import R.SiteRegistry;
import app.util.FileNameFilter;
import app.util.StringUtils;
import app.util.ZipUtils;

import com.velronia.embeddedtc.EmbeddedTomcat8;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for loading the client applications, i.e. the
 * <DataDir>/clientApps/<SiteName> directories. Each directory contains:
 * 1. A jar file - with the same name as the folder
 * 2. A ClientMappings.xml file (must be the same name everywhere)
 * Folders whose name does not match a site on the server are skipped.
 * 
 * The applications are kept as zip files in the clientApps directory and are
 * extracted before loading. Extracted JSP files whose name does not start with
 * "CC_" are removed.
 * 
 */

public class ClientAppLoader extends ConfigurableBase {
	/**
	 * Fixed when the singleton is built. An empty data dir makes this "clientApps" relative to the
	 * working directory.
	 */
	private String clientAppsDir = (ServerConfig.getInstance().getDataDir() + "clientApps");
	private static ClientAppLoader instance = null;
	private List<ClientAppEntry> loadedApps = new ArrayList<ClientAppEntry>(10);

	/**
	 * Hide the Constructor
	 * 
	 */
	private ClientAppLoader() {
	}

	public static ClientAppLoader getInstance() {
		if (instance == null)
			instance = new ClientAppLoader();
		return instance;
	}

	/**
	 * This method is called to read "ClientMappings.xml" file in each folder and
	 * then we create a ClassLoader for that folder
	 * 
	 * @param workerList The listing of all workers
	 */
	public void loadClientApps(HashMap<String, RequestMapEntry> workerList) {
		File clientAppDir = new File(clientAppsDir);

		if (!clientAppDir.exists())
			return;

		// Extraction runs before the listing so folders unzipped in this pass are loaded in the
		// same pass. Zips are re-extracted on every call.
		extractClientApps(clientAppDir);
		File[] appsDirectories = clientAppDir.listFiles();
		for (int i = 0; i < appsDirectories.length; i++) {
			File candidate = appsDirectories[i];
			if (candidate.isDirectory()) {
				if (SiteRegistry.getInstance().siteExists(candidate.getName()))
					loadClientApp(workerList, appsDirectories[i]);
				else
					Logger.log(Logger.INFO, this,
							"Skipping " + candidate.getName() + ". No site by that name exists on the server");
			}
		}
	}

	/**
	 * This method is called to load the application in a particular folder.
	 * 
	 * @param appDir
	 */
	private void loadClientApp(HashMap<String, RequestMapEntry> workerList, File appDir) {

		// The jar must carry the folder's own name, for example shop/shop.jar.
		String jarFileName = appDir.getAbsolutePath() + StringUtils.FILE_SEPARATOR + appDir.getName() + ".jar";

		if (!new File(jarFileName).exists()) {
			Logger.log(Logger.ERROR, this,
					"Wanted to load a client application from " + appDir.getAbsolutePath() + ", but " + jarFileName
							+ " was NOT found. Will skip loading the application. ");
			return;
		}
		// One loader per app folder, parented by the class loader of EmbeddedTomcat8 and shared by
		// every requestMap in this folder.
		JarClassLoader jarLoader = new JarClassLoader(jarFileName, EmbeddedTomcat8.class.getClassLoader());

		String mappingFile = appDir.getAbsolutePath() + StringUtils.FILE_SEPARATOR + "ClientMappings.xml";
		if (new File(mappingFile).exists() == false)
			return;

		// readConfigFile replaces the inherited document, which this singleton reuses for each
		// app, so the read must precede the parse below.
		if (readConfigFile(mappingFile) == false)
			return;

		try {
			NodeList children = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node candidate = children.item(i);
				if (candidate.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element aRequest = (Element) candidate;
				if (candidate.getNodeName().equals("requestMap")) {
					RequestMapEntry aHolder = new RequestMapEntry();

					aHolder.setClassName(aRequest.getAttribute("class"));
					aHolder.setOperation(aRequest.getAttribute("operation"));
					aHolder.setSecLevel(aRequest.getAttribute("secLevel"));
					aHolder.setClassLoader(jarLoader);

					ClientApp cApp = null;
					ClientAppEntry appHolder = new ClientAppEntry();
					Class<?> jClass;
					try {
						// serverStarting runs before registration, so an app whose startup throws
						// is never put in workerList. put replaces any worker already mapped to
						// the same operation, so later apps win.
						jClass = jarLoader.loadClass(aHolder.getClassName(), true);
						cApp = (ClientApp) jClass.newInstance();
						cApp.serverStarting(); // In case we have any initialization to do.
						Logger.log(Logger.INFO, this, "Just called serverStarting for " + appDir.getName());

						workerList.put(aHolder.getOperation(), aHolder);
						appHolder.setName(appDir.getName().toLowerCase());
						appHolder.setOperation(aHolder.getOperation());
						appHolder.setClassLoader(aHolder.getClassLoader());
						appHolder.setApp(cApp);
						loadedApps.add(appHolder);
					} catch (Exception ex) {
						Logger.log(Logger.ERROR, this, "Unable to load a custom application. " + ex.getMessage(), ex);
					}
				}
			}
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		}
	}

	/**
	 * This method is called to extract the client application that are placed in
	 * this location.
	 * 
	 * @param clientAppDir The location where we will look for the application. It
	 *                     is a .zip file
	 */
	private void extractClientApps(File clientAppDir) {

		// First create a filter for the zip files
		FileNameFilter adapter = new FileNameFilter();
		adapter.setExtension(".zip");
		File[] appsJars = clientAppDir.listFiles(adapter);

		// Then create a filter for the jsp files
		adapter = new FileNameFilter();
		adapter.setExtension(".jsp");
		String folder;
		File candidate;
		for (int i = 0; i < appsJars.length; i++) {
			// Drops the 4-character ".zip" suffix: "shop.zip" gives site name "shop".
			String siteName = appsJars[i].getName().substring(0, appsJars[i].getName().length() - 4);
			folder = clientAppDir.getAbsolutePath() + StringUtils.FILE_SEPARATOR + siteName
					+ StringUtils.FILE_SEPARATOR;
			candidate = new File(folder);
			if (candidate.exists() == false)
				candidate.mkdirs();
			try {
				Logger.log(Logger.INFO, this, "Extracting client application: " + appsJars[i].getName());
				ZipUtils.unzip(appsJars[i].getAbsolutePath(), folder);
				// Only .jsp files at the top level of the extracted folder are handled.
				File[] jspFiles = new File(folder).listFiles(adapter);
				String movedFile;
				File dest;
				for (int j = 0; j < jspFiles.length; j++) {
					// The target is relative to the working directory under htdocs/webapps/ROOT
					// plus the registry's site folder.
					movedFile = "htdocs/webapps/ROOT" + SiteRegistry.getInstance().getSiteFolder(siteName)
							+ StringUtils.FILE_SEPARATOR + jspFiles[j].getName();
					dest = new File(movedFile);
					if (jspFiles[j].getName().startsWith("CC_")) {
						// The existing target is deleted first because File.renameTo can fail when
						// the destination already exists.
						dest.delete();
						jspFiles[j].renameTo(dest);
					} else {
						Logger.log(Logger.WARNING, this, "The name for " + jspFiles[j]
								+ " does not start with CC_. It will be removed.");
						jspFiles[j].delete();
					}
				}
			} catch (DataException e) {
				// A DataException abandons only this zip; the loop continues with the next one.
				Logger.log(Logger.ERROR, this, e.getMessage(), e);
			}
		} // End of processing of Zip Files
	}
}
