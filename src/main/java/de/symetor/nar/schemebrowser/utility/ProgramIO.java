package de.symetor.nar.schemebrowser.utility;

import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2Scheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Owns the program's folders below user.home: the program properties and the cache of catalogs
 * and schemes. Every folder path is returned with a trailing separator.
 */
public class ProgramIO {

	private static Properties programProperties = null;

	private static String getBaseDir() {
		return fixPath(System.getProperty("user.home")) + ".schemebrowser" + File.separator;
	}

	public static String getCacheDir() {
		return getBaseDir() + ".cache" + File.separator;
	}

	public static String getSchemesCacheDir() {
		return getCacheDir() + "schemes" + File.separator;
	}

	private static String getCatalogsCacheDir() {
		return getCacheDir() + "catalogs" + File.separator;
	}

	public static String getCatalogCacheDir(G2Catalog g2Catalog) {
		return getCatalogsCacheDir() + g2Catalog.getName() + File.separator;
	}

	public static String getCatalogCacheFile(G2Catalog g2Catalog) {
		return getCatalogCacheDir(g2Catalog) + "catalog.xml";
	}

	/**
	 * Creates the base, cache, schemes and catalogs folders when missing.
	 */
	public static void init() {
		new File(getSchemesCacheDir()).mkdirs();
		new File(getCatalogsCacheDir()).mkdirs();
	}

	/**
	 * One shared Properties, loaded from schemebrowser.properties on first use.
	 */
	public static synchronized Properties getProgramProperties() {
		if (programProperties == null) {
			programProperties = new Properties();
			File file = new File(getBaseDir() + "schemebrowser.properties");
			if (file.exists()) {
				try (InputStream is = new FileInputStream(file)) {
					programProperties.load(is);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return programProperties;
	}

	public static void saveProgramProperties() throws IOException {
		new File(getBaseDir()).mkdirs();
		try (OutputStream os = new FileOutputStream(getBaseDir() + "schemebrowser.properties")) {
			getProgramProperties().store(os, "SchemeBrowser");
		}
	}

	/**
	 * The file name of a scheme found in the cache folder, else the alias, else the URL-encoded
	 * URL of a scheme known only by its URL; null when the scheme has none of them.
	 */
	public static String getSchemeCacheFile(G2Scheme g2Scheme) {
		if (g2Scheme.getFileName() != null) {
			return g2Scheme.getFileName();
		}
		if (g2Scheme.getAlias() != null) {
			return getSchemesCacheDir() + g2Scheme.getAlias() + ".xml";
		}
		if (g2Scheme.getCvUrl() != null) {
			try {
				return getSchemesCacheDir() + URLEncoder.encode(g2Scheme.getCvUrl().toString(), "UTF-8") + ".xml";
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return null;
	}

	public static List<String> getAllSchemeFiles() {
		List<String> files = new ArrayList<String>();
		String[] names = new File(getSchemesCacheDir()).list();
		if (names != null) {
			for (String name : names) {
				files.add(getSchemesCacheDir() + name);
			}
		}
		return files;
	}

	public static boolean isSchemeCacheFileExists(G2Scheme g2Scheme) {
		String file = getSchemeCacheFile(g2Scheme);
		return file != null && new File(file).exists();
	}

	public static boolean isCatalogCacheFileExists(G2Catalog g2Catalog) {
		return new File(getCatalogCacheFile(g2Catalog)).exists();
	}

	/**
	 * The catalog file of every catalog folder that holds one.
	 */
	public static List<String> getAllCatalogCacheFiles() {
		List<String> files = new ArrayList<String>();
		File[] folders = new File(getCatalogsCacheDir()).listFiles();
		if (folders != null) {
			for (File folder : folders) {
				File file = new File(folder, "catalog.xml");
				if (file.exists()) {
					files.add(file.getPath());
				}
			}
		}
		return files;
	}

	public static void writeCatalogCacheFile(G2Catalog g2Catalog) throws Exception {
		new File(getCatalogCacheDir(g2Catalog)).mkdirs();
		ExportHelper.exportXml(new File(getCatalogCacheFile(g2Catalog)), g2Catalog.getDoc());
	}

	public static void renameCatalog(G2Catalog g2Catalog, String newName) {
		File folder = new File(getCatalogCacheDir(g2Catalog));
		if (folder.renameTo(new File(getCatalogsCacheDir() + newName))) {
			g2Catalog.setName(newName);
		}
	}

	/**
	 * Removes the catalog's folder; the files of its schemes stay in the schemes folder.
	 */
	public static void cleanCatalogCache(G2Catalog g2Catalog) {
		removeDir(getCatalogCacheDir(g2Catalog));
	}

	public static void cleanSchemeCacheFile(G2Scheme g2Scheme) {
		String file = getSchemeCacheFile(g2Scheme);
		if (file != null) {
			new File(file).delete();
		}
	}

	public static void copyFiles(File from, File to) throws IOException {
		to.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a file or a whole folder.
	 */
	public static void removeDir(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				removeDir(child.getPath());
			}
		}
		file.delete();
	}

	public static String fixPath(String path) {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
