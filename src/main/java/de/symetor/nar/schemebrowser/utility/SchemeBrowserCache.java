package de.symetor.nar.schemebrowser.utility;

import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.tasks.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads catalogs and schemes from the cache on disk or from their URL.
 */
public class SchemeBrowserCache {

	/**
	 * Parses the file without namespaces, as the XPath queries and "xml:lang" lookups expect.
	 * @return the document, or null when the content is not XML
	 */
	public static Document readDocument(String fileName) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		} catch (SAXException ex) {
			return null;
		} catch (ParserConfigurationException ex) {
			return null;
		}
	}

	/**
	 * Sets the catalog's document, downloaded from its URL or read from its catalog file.
	 */
	public static void readResource(G2Catalog g2Catalog, boolean download) throws Exception {
		Document doc;
		if (download) {
			URL url = g2Catalog.getCatalogURL();
			Proxy proxy = DownloadTask.loadProxySettings(url);
			URLConnection urlConn = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
			DownloadTask.setConnectionSettings(urlConn);
			InputStream is = urlConn.getInputStream();
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			} finally {
				is.close();
			}
		} else {
			doc = readDocument(ProgramIO.getCatalogCacheFile(g2Catalog));
			if (doc == null) {
				throw new IOException("Not an XML catalog: " + ProgramIO.getCatalogCacheFile(g2Catalog));
			}
		}
		g2Catalog.setDoc(doc);
	}

	/**
	 * Fills the catalog from its document: its URL and one scheme per scheme element, with the
	 * scheme's document read from the cache when it is there.
	 */
	public static G2Catalog loadCatalog(G2Catalog g2Catalog) throws Exception {
		if (g2Catalog.getDoc() == null) {
			readResource(g2Catalog, false);
		}
		Element root = g2Catalog.getDoc().getDocumentElement();
		if (g2Catalog.getCatalogURL() == null && root.hasAttribute("url")) {
			g2Catalog.setCatalogURL(new URL(root.getAttribute("url")));
		}
		NodeList schemes = g2Catalog.getDoc().getElementsByTagName("scheme");
		for (int i = 0; i < schemes.getLength(); i++) {
			Element scheme = (Element) schemes.item(i);
			URL url = scheme.hasAttribute("uri") ? new URL(scheme.getAttribute("uri")) : null;
			G2Scheme g2Scheme = new G2Scheme(null, scheme.getAttribute("alias"), url, null, g2Catalog);
			if (ProgramIO.isSchemeCacheFileExists(g2Scheme)) {
				g2Scheme.setDoc(readDocument(ProgramIO.getSchemeCacheFile(g2Scheme)));
			}
			g2Catalog.getG2schemes().add(g2Scheme);
		}
		return g2Catalog;
	}

	/**
	 * One loaded catalog per catalog folder, named after its folder.
	 */
	public static List<G2Catalog> loadAllCatalogs() {
		List<G2Catalog> catalogs = new ArrayList<G2Catalog>();
		for (String fileName : ProgramIO.getAllCatalogCacheFiles()) {
			try {
				catalogs.add(loadCatalog(new G2Catalog(new File(fileName).getParentFile().getName())));
			} catch (Exception ex) {
				Logger.getLogger(SchemeBrowserCache.class.getName()).log(Level.SEVERE, fileName, ex);
			}
		}
		return catalogs;
	}
}
