package server.apps;

import app.base.ConfigurableBase;
import logging.Logger;
import app.model.RequestMapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for loading the custom request mappings (i.e. the "config/CustomMappings.xml" file)
 * 
 * 
 */

public class CustomMappingLoader extends ConfigurableBase {
    
	private static CustomMappingLoader instance = null;
	private List<CustomAppEntry> customApps = new ArrayList<CustomAppEntry>(10);
	

    /**
     *  Singleton constructor
     * 
     */
    private CustomMappingLoader() {}


    /**
     *  Accessing the singleton
     * 
     * @return the single instance
     */
    public static CustomMappingLoader getInstance() {
        if (instance == null)
            instance = new CustomMappingLoader();
        return instance;
    }
    
    
    
    /**
     * This method is called to read "config/CustomMappings.xml" file (if it exists)
     * 
     *  @param workerList The listing of all workers
     *  @return true if the file was read and processed
     */
    public boolean loadCustomMappings(HashMap<String,RequestMapEntry>workerList) {
		// The path is relative to the working directory, not ServerConfig's config dir. A missing
		// file registers nothing and returns false.
		if (new File("config/CustomMappings.xml").exists() == false)
			return false;

		if (readConfigFile("config/CustomMappings.xml") == false)
			return false;

		try {
			NodeList children = document.getDocumentElement().getChildNodes();

			for (int i=0; i<children.getLength(); i++) {
	            Node candidate = children.item(i);
	            if (candidate.getNodeType() != Node.ELEMENT_NODE) continue;
	            Element aRequest = (Element)candidate;
	            if (candidate.getNodeName().equals("requestMap")) {
	            	RequestMapEntry aHolder = new RequestMapEntry();
	                aHolder.setClassName(aRequest.getAttribute("class"));
	                aHolder.setOperation(aRequest.getAttribute("operation"));
	                aHolder.setSecLevel(aRequest.getAttribute("secLevel"));
	                
	                CustomApp cApp = null;
	                CustomAppEntry appHolder = new CustomAppEntry();
	                try {
	                	// Classes come from the server's own class path, unlike client apps, which
	                	// get a per-jar loader.
	                	cApp = (CustomApp)Class.forName(aHolder.getClassName()).newInstance();
	                	cApp.serverStarting();  // In case we have any initialization to do.
	                	// The app's getOperation value replaces the XML operation attribute as the
	                	// key. put replaces any worker already mapped to that key.
	                	aHolder.setOperation(cApp.getOperation());
	                	workerList.put(aHolder.getOperation(), aHolder);
	                	appHolder.setOperation(aHolder.getOperation());
	                	appHolder.setClassLoader(aHolder.getClassLoader());
	                	appHolder.setApp(cApp);
	                	customApps.add(appHolder);
	                }
	                catch (Exception ex) {
	                	// One failing class is logged and skipped; the remaining mappings still
	                	// load.
	                	Logger.log(Logger.ERROR, this, "Unable to load a custom application. " + ex.getMessage(), ex);
	                }
	            }
			}
		}
		catch(Exception e) {
            // Returning false here does not undo entries already put into workerList.
            Logger.log(Logger.ERROR, this, e.getMessage());
            return false;
		}

		return true;
    }

}
