package de.symetor.nar.schemebrowser.tasks;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.utility.G2XmlHelper;
import de.symetor.nar.schemebrowser.utility.ProgramIO;
import de.symetor.nar.schemebrowser.utility.SchemeBrowserCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Document;

/**
 * Downloads one URL into fileName off the event thread, then loads it into the scheme and updates
 * the tree and the status label.
 */
public class DownloadTask extends SwingWorker<Void, Void> {

	private String fileName;
	private URL url;
	private SBView sbView;
	private String status;
	private G2MutableTreeNode node;

	public DownloadTask(SBView sbView, G2MutableTreeNode node, URL url,
			String fileName) {
		this.url = url;
		this.fileName = fileName;
		this.sbView = sbView;
		this.node = node;
	}

	@Override
	protected Void doInBackground() throws Exception {
		setStatusText("Start download...");
		int numRead = 0;
		int numReadBytes = 0;
		boolean newNode = false;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Also resets the global proxy system properties, so it must run before the connection is
		// opened.
		final Proxy proxy = DownloadTask.loadProxySettings(url);

		FileOutputStream fos = null;
		InputStream is = null;
		try {
			final URLConnection urlConn;
			if (proxy == null) {
				urlConn = url.openConnection();
			} else {
				urlConn = url.openConnection(proxy);
			}
			DownloadTask.setConnectionSettings(urlConn);
			// Forces the response headers to be fetched before the body stream is requested.
			urlConn.getContentType();
			is = urlConn.getInputStream();
			byte[] buffer = new byte[1024];

			// read bytes from the input stream, store them in buffer
			// this loop stopped when the return value is less than zero.
			// this will indicate end of input stream.
			numRead = is.read(buffer);
			// The whole body is kept in memory and only written to disk once reading is complete,
			// so a failed read never leaves a partial file.
			while (numRead >= 0) {
				baos.write(buffer, 0, numRead);
				numReadBytes += numRead;
				numRead = is.read(buffer);
			}

			// create file to save
			fos = new FileOutputStream(fileName);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
			
			// With no tree node given, a new scheme node is built from the URL alone and added to
			// the tree later, rather than refreshed in place.
			if (node==null)
			{
				// last defined at creating this class. Used for reloading values
				node=new G2MutableTreeNode(new G2Scheme(null, null, url, null) ) ;
				newNode=true;
			}

			G2Scheme g2Scheme = (G2Scheme) node.getUserObject();
			
			// The tree is only updated when a cache file for the scheme exists; otherwise the
			// bytes stay on disk and only the status message changes.
			if(ProgramIO.isSchemeCacheFileExists(g2Scheme)) {
				// OK, update scheme as modified
				Document doc = SchemeBrowserCache.readDocument(fileName);
				g2Scheme.setDoc(doc);
				// A scheme without an alias takes the prefix of the first concept's qcode, and the
				// file is then moved to the cache name derived from that alias.
				if (g2Scheme.getAlias() == null) {
					try {
						String alias = null;
						// take the scheme alias from the qcode of the first concept
						if(doc != null) {
							String qcode = G2XmlHelper.xPathValue(doc, "knowledgeItem/conceptSet/concept[1]/conceptId/@qcode");
							alias = G2XmlHelper.splitQcode(qcode, true);
						}
						g2Scheme.setAlias(alias);
						
						String newFile = ProgramIO.getSchemeCacheFile(g2Scheme);
						// If a cache file already exists under the alias name, the downloaded copy
						// is dropped instead of overwriting it.
						if(ProgramIO.isSchemeCacheFileExists(g2Scheme)) {
							new File(fileName).delete();
							new File(fileName).deleteOnExit();
						} else
							new File(fileName).renameTo(new File(newFile));															
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				final boolean insert = newNode;
				// The tree is changed on the event thread, as Swing requires.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DefaultTreeModel model = (DefaultTreeModel) sbView.getSchemeTree().getModel();
						try {
							// New nodes are inserted, while existing ones only fire nodeChanged so the
							// tree redraws their label.
							if (insert) {
								sbView.addSchemeTreeNode(node);
							} else {
								model.nodeChanged(node);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			status = "Download complete: " + numReadBytes + " bytes downloaded.";
			setStatusText(status);

		} catch (SocketTimeoutException ex) {
			setStatusText("Connection timeout! Check your internet settings.");
			Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
					null, ex);
			// A timeout only updates the status label; any other error also opens a modal error
			// dialog.
			return null;
		} catch (final Exception ex) { // used for the exception condition
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, "Error occurred:\n" + ex,
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
		return null;
	}

	/**
	 * Sets the status label on the event thread.
	 */
	private void setStatusText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sbView.getStatusMessageLabel().setText(text);
			}
		});
	}

	/**
	 * Rename filename by the mime type.
	 * 
	 * @param mime
	 *            the mime type which are everything else then xml.
	 * @param fileName
	 *            the filename which is below the .cache path.
	 * @return the file name with .html instead of .xml for non xml mime
	 *         types, otherwise the unchanged file name.
	 */
	public static String convertFileNameByMime(String mime, String fileName) {
		// A null mime keeps the name. Note that replaceAll takes a regex, so "." matches any
		// character, e.g. "aXxml" also becomes "a.html".
		if (mime != null && !mime.startsWith("application/xml")) {
			return fileName.replaceAll(".xml", ".html");
		}
		return fileName;
	}

	/**
	 * Attempts the connection to url if necessary.
	 * 
	 * @param url
	 *            the url to connect to.
	 * @return the proxy settings if exists, other, null.
	 */
	public static Proxy loadProxySettings(URL url) {
		// Proxy properties are JVM-wide, so they are cleared on every call so that an earlier
		// MANUAL setting cannot linger.
		System.setProperty("java.net.useSystemProxies", "false");
		System.getProperties().put("http.proxySet", "false");
		System.getProperties().remove("http.proxyHost");
		System.getProperties().remove("http.proxyPort");
		System.getProperties().remove("http.nonProxyHosts");

		Proxy proxy = null;

		// get program properties file
		Properties prop = ProgramIO.getProgramProperties();

		if ("AUTO".equals(prop.get("PROXY.TYPE"))) {
			System.setProperty("java.net.useSystemProxies", "true");

			try {
				ProxySearch proxySearch = new ProxySearch();

				// Each platform tries its own browser and desktop settings in this order, and the
				// first strategy that finds a proxy wins.
				if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
					proxySearch.addStrategy(ProxySearch.Strategy.IE);
					proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
					proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
				} else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
					proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
					proxySearch.addStrategy(ProxySearch.Strategy.KDE);
					proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
				} else {
					proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
				}
				ProxySelector myProxySelector = proxySearch.getProxySelector();
				// Replaces the default ProxySelector for the whole JVM, not just for this
				// download.
				ProxySelector.setDefault(myProxySelector);

				List l = ProxySelector.getDefault().select(
						new URI(url.toString()));
				// only the first proxy found is considered
				Iterator iter = l.iterator();
				if (iter.hasNext()) {

					proxy = (Proxy) iter.next();

					InetSocketAddress addr = (InetSocketAddress) proxy
							.address();

					// A DIRECT entry has no address, so it gives null and the connection is opened
					// without a proxy.
					if (addr != null) {

						return proxy;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else if ("MANUAL".equals(prop.get("PROXY.TYPE"))) {
			// MANUAL mode returns null and relies on the system properties set here, which the
			// default connection handler reads.
			System.getProperties().put("http.proxySet", "true");
			System.getProperties().put("http.proxyHost",
					prop.getProperty("PROXY.HTTP"));
			System.getProperties().put("http.proxyPort",
					prop.getProperty("PROXY.PORT"));
			String noProxy = prop.getProperty("PROXY.NO_PROXY");
			if (noProxy != null) {
				// The http.nonProxyHosts property separates hosts with "|", so a list like "a,b"
				// becomes "a|b".
				noProxy = noProxy.replaceAll(",", "|");
				System.getProperties().put("http.nonProxyHosts", noProxy);
			}
		}

		return null;
	}

	/**
	 * Sets some setting for this connection: Connection time out to 30
	 * seconds, read time out to 30 seconds. Do not use caching of the
	 * streams and the Accept request header include the
	 * "application/vnd.iptc.g2.knowledgeitem+xml" header.
	 * 
	 * @param urlConn
	 *            the url connection to set.
	 */
	public static void setConnectionSettings(final URLConnection urlConn) {

		// create the time out values
		int seconds = 30;
		// Thirty seconds give 30000 ms, used for both the connect and the read timeout.
		int milliseconds = seconds * 1000;
		urlConn.setConnectTimeout(milliseconds);
		urlConn.setReadTimeout(milliseconds);

		// do not allow caching
		urlConn.setUseCaches(false);

		// adding accept type
		urlConn.addRequestProperty("accept",
				"application/vnd.iptc.g2.knowledgeitem+xml");

		// add language tag
		String contentLanguage = "";
		String value;
		// Lists every locale the JVM knows with hyphens, e.g. "de_DE" becomes "de-DE", and ends
		// with "*" so any language is accepted.
		for (Locale locale : Locale.getAvailableLocales()) {
			value = locale.toString();
			value = value.replaceAll("_", "-");
			contentLanguage += value + ",";
		}

		urlConn.addRequestProperty("Accept-Language", contentLanguage + "*");
	}
}
