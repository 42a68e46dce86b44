/*
 * Builds a plain-text statistics report in a StringBuilder, with one line per "Label:\tvalue"
 * pair, and toString returns it. The no-argument constructor covers the whole cache and counts by
 * reading files from the cache directories on disk. The catalog and scheme constructors count from
 * the DOM documents already held in memory. The three count methods catch every exception, print
 * it and return whatever count they reached.
 */
package de.symetor.nar.schemebrowser.utility;

import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.domain.G2Type;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Util class for statistical information of the Schemebrowser cache.
 *
 */
public class StatisticalInformation {
	

	/**
	 * Filled only by the constructors and never cleared, so toString always returns the same text.
	 */
	private StringBuilder stats = new StringBuilder();

	public StatisticalInformation(){
		this.stats.append("Catalogs:\t\t");
		this.stats.append(SchemeBrowserCache.loadAllCatalogs().size());
		this.stats.append("\n");

		int knownSchemes = 0;
		int loadedSchemes = 0;
		int loadedConcepts = 0;
		
		// Each call rereads the disk, and getLoadedConcepts parses every cached scheme file, so
		// building this report can be slow.
		knownSchemes = getKnownSchemes();
		loadedSchemes = getLoadedSchemes();
		loadedConcepts = getLoadedConcepts();
		
		
		
		this.stats.append("Known schemes:\t");
		this.stats.append(knownSchemes);
		this.stats.append("\n");
		this.stats.append("Loaded schemes:\t");
		this.stats.append(loadedSchemes);
		this.stats.append("\n");
		this.stats.append("Loaded concepts:\t");
		this.stats.append(loadedConcepts);
		this.stats.append("\n");
		
		this.stats.append("Base directory:\t");
		this.stats.append(ProgramIO.getCacheDir());
		this.stats.append("\n");
		
	}

	/**
	 * A virtual catalog reports only its kind; the URI, counts and cache directory are written
	 * only for real catalogs.
	 */
	public StatisticalInformation(G2Catalog g2Catalog){

		this.stats.append("Catalog name:\t\t");
		this.stats.append(g2Catalog.getName());
		this.stats.append("\n");

		if( g2Catalog.isIsVirtual()){
			this.stats.append("Virtual Catalog:\t");
			// A virtual catalog of any other G2Type leaves this empty, giving the line "Virtual
			// Catalog:\t" with no value.
			String virtual = "";
			if(g2Catalog.getG2Type() == G2Type.CATALOG_ALL_SCHEMES){
				virtual = "List all schemes";
			}else if(g2Catalog.getG2Type() == G2Type.CATALOG_NO_CATALOG){
				virtual = "Schemes without catalog";
			}
			this.stats.append(virtual);
			this.stats.append("\n");
		}else{

			this.stats.append("Catalog URI:\t\t");
			this.stats.append(g2Catalog.getCatalogURL());
			this.stats.append("\n");
			this.stats.append("Catalog schemes:\t");
			this.stats.append(g2Catalog.getG2schemes().size());
			this.stats.append("\n");

			int loadedSchemeCounter = 0;
			int loadedConceptCounter = 0;

			// Only schemes whose document is loaded are counted: five schemes, two of them loaded
			// with 10 and 3 concepts, give 2 loaded schemes and 13 concepts.
			for (G2Scheme g2Scheme : g2Catalog.getG2schemes()) {
				if(g2Scheme.getDoc() != null){
					loadedSchemeCounter ++;
					// getElementsByTagName matches "concept" elements at any depth, not only
					// direct children.
					NodeList list = g2Scheme.getDoc().getElementsByTagName("concept");
					loadedConceptCounter += list.getLength();
				}
			}

			this.stats.append("Loaded schemes:\t");
			this.stats.append(loadedSchemeCounter);
			this.stats.append("\n");
			this.stats.append("Loaded concepts:\t");
			this.stats.append(loadedConceptCounter);
			this.stats.append("\n");
			this.stats.append("Catalog cache:\t");
			this.stats.append(ProgramIO.getCatalogCacheDir(g2Catalog));
			this.stats.append("\n");
		}
	}

	public StatisticalInformation(G2Scheme g2Scheme){

		String file = ProgramIO.getSchemeCacheFile(g2Scheme);
		File cache = null;
		// With no cache path, cache stays null and the two try blocks below end in a caught
		// NullPointerException, which reports "no cache".
		if(file != null){
			cache = new File(file);
		}
		
		this.stats.append("Scheme alias:\t\t");
		this.stats.append(g2Scheme.getAlias());
		this.stats.append("\n");
		this.stats.append("URI:\t\t");
		// A scheme without a CV URL prints "no catalog found".
		this.stats.append(g2Scheme.getCvUrl()==null?"no catalog found":g2Scheme.getCvUrl());
		this.stats.append("\n");
		this.stats.append("Scheme download:\t");

		try {
			// lastModified is read before the exists check, but the date is only printed when the
			// file exists.
			Date date = new Date(cache.lastModified());
			if(cache.exists()){
				this.stats.append(FormatHelper.formatDateAsString(date));
				this.stats.append(" ");
				this.stats.append(FormatHelper.formatTimeAsString(date));
			}else{
				this.stats.append("no cache");
			}
		} catch (Exception e) {
			this.stats.append("no cache");
		}
		
		this.stats.append("\n");

		int loadedConceptCounter = 0;

		if(g2Scheme.getDoc() != null){
			NodeList list = g2Scheme.getDoc().getElementsByTagName("concept");
			loadedConceptCounter += list.getLength();
		}

		this.stats.append("Loaded concepts:\t");
		this.stats.append(loadedConceptCounter);
		this.stats.append("\n");
		this.stats.append("Scheme cache:\t");
		try {
			if(cache.exists()){
				this.stats.append(ProgramIO.getSchemeCacheFile(g2Scheme));
			}else{
				this.stats.append("no cache");
			}
		} catch (Exception e) {
			this.stats.append("no cache");
		}
		this.stats.append("\n");
		
	}

	@Override
	public String toString() {
		return this.stats.toString();
	}

	/**
	 * Returns the number of loaded schemes
	 * @return int
	 */
	public int getLoadedSchemes() {
		int loadedSchemes = 0;
		String schemeDir = ProgramIO.getSchemesCacheDir();
		try {
			// Counts every directory entry, subdirectories included; if the directory is missing,
			// listFiles returns null, the NullPointerException is caught and the result is 0.
			loadedSchemes = new File(schemeDir).listFiles().length;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return loadedSchemes;
	}

	/**
	 * Returns the number of loaded concepts
	 * @return int
	 */
	public int getLoadedConcepts() {

		int loadedConcepts = 0;
		String schemeDir = ProgramIO.getSchemesCacheDir();
		try {
			File[] listFiles = new File(schemeDir).listFiles();
			// An exception from any file stops the loop, so only the concepts counted before that
			// file are returned.
			for (File file : listFiles) {
				
				Document doc = SchemeBrowserCache.readDocument(file.getAbsolutePath());
				// Files for which readDocument returns no document add nothing.
				if(doc!=null){
					NodeList nodeList = doc.getElementsByTagName("concept");
					loadedConcepts += nodeList.getLength();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return loadedConcepts;
	}

	/**
	 * Returns the number of known schemes.
	 * @return int
	 */
	public int getKnownSchemes() {
		int knownSchemes = 0;
		try {
			// Sums "scheme" elements over all catalog cache files, so a scheme listed in two
			// catalogs counts twice.
			List<String> allCatalogs = ProgramIO.getAllCatalogCacheFiles();
			for (String fileName : allCatalogs) {
				Document doc = SchemeBrowserCache.readDocument(fileName);
				if(doc!=null){
					NodeList nodeList = doc.getElementsByTagName("scheme");
					knownSchemes+= nodeList.getLength();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return knownSchemes;
	}
}
