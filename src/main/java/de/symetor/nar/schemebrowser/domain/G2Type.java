/*
 * Kinds of virtual catalogs: all schemes, and schemes without a catalog.
 */
package de.symetor.nar.schemebrowser.domain;

public enum G2Type {
		
		CATALOG_ALL_SCHEMES,
		CATALOG_NO_CATALOG;
	}
