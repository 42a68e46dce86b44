/*
 * Holds a named catalog of schemes, with an optional source URL and parsed DOM document. A catalog
 * with a non-null G2Type counts as virtual. The constructors and setG2Type keep the virtual flag
 * in step with the type. The scheme list is created in each constructor and handed out directly,
 * so callers change it in place. toString returns the name, which serves as the label when the
 * catalog is a tree node's user object.
 */
package de.symetor.nar.schemebrowser.domain;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class G2Catalog {
	
    private String name;
    private URL catalogURL;
    private Document doc;
    private List<G2Scheme> g2schemes;
    
    /**
     * Set to true only when a non-null type is given, by the type-taking constructor or setG2Type;
     * setIsVirtual can also change it without touching g2Type.
     */
    private boolean isVirtual = false;
    
    private G2Type g2Type;
    
    public G2Catalog() {
    	g2schemes = new ArrayList<G2Scheme>();
    }

    public G2Catalog(String name) {
        this.name = name;
        g2schemes = new ArrayList<G2Scheme>();
    }
    
    
    public G2Catalog(String name, G2Type g2Type) {
        this.name = name;
        g2schemes = new ArrayList<G2Scheme>();
        this.g2Type = g2Type;
        if (g2Type != null) {
        	isVirtual = true;
        }
	}

    /**
     * Chains to this(name) so the scheme list is created before the URL is stored.
     */
    public G2Catalog(String name, URL catalogURL) {
        this(name);
        this.catalogURL = catalogURL;
    }

    public List<G2Scheme> getG2schemes() {
        return g2schemes;
    }

    public void setG2schemes(List<G2Scheme> g2schemes) {
        this.g2schemes = g2schemes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public URL getCatalogURL() {
        return catalogURL;
    }

    public void setCatalogURL(URL catalogURL) {
        this.catalogURL = catalogURL;
    }

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	
	public boolean isIsVirtual() {
		return isVirtual;
	}

	public void setIsVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}

    public G2Type getG2Type() {
		return g2Type;
	}

	/**
	 * Recomputes the flag from the type, so passing null also clears a flag that setIsVirtual set
	 * earlier.
	 */
	public void setG2Type(G2Type g2Type) {
		this.g2Type = g2Type;
		if (g2Type != null) {
			setIsVirtual(true);
		} else {
			setIsVirtual(false);
		}
	}

	@Override
    public String toString() {
        // Returns null for a catalog built with the no-argument constructor and never named.
        return name;
    };

}
