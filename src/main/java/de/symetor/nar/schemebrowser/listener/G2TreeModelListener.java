/*
 * Keeps the virtual all-schemes node of a Swing tree model in step with changes elsewhere in the
 * tree. Inserting a catalog node adds child nodes for its schemes and mirrors each one into the
 * all-schemes node unless a match by label or alias is already there. Inserting a scheme node
 * either copies its document onto the matching all-schemes entry or, if the scheme has no catalog,
 * adds it there. Removal rebuilds the all-schemes children, then refresh sorts and reloads each
 * top-level node. The static helpers expect the root and its children to be G2MutableTreeNode
 * instances holding G2Catalog objects.
 */
package de.symetor.nar.schemebrowser.listener;

import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.domain.G2Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;

public class G2TreeModelListener implements TreeModelListener {
	
	 /**
	  * Reloads the all-schemes copy of a changed scheme so its label, such as the " [C]" marker,
	  * is redrawn there too.
	  */
	 public void treeNodesChanged(TreeModelEvent e) {
	     
		 DefaultTreeModel model = (DefaultTreeModel) e.getSource();
		 // The event's path names the parent; the changed node is its child, unless it is the root.
		 G2MutableTreeNode node = (G2MutableTreeNode) (e.getChildren() == null ? e.getTreePath().getLastPathComponent() : e.getChildren()[0]);
		 G2MutableTreeNode allSchemeNode = findNodeByG2Type(model, G2Type.CATALOG_ALL_SCHEMES);
         
		 if (node.isG2Scheme()) {
			 G2MutableTreeNode nodeResult = findNode(allSchemeNode, node.getG2Scheme());
			 model.reload(nodeResult);
         }
     }
    
    public void treeNodesInserted(TreeModelEvent e) {
        
    	DefaultTreeModel model = (DefaultTreeModel) e.getSource();
    	
    	G2MutableTreeNode allSchemeNode = findNodeByG2Type(model, G2Type.CATALOG_ALL_SCHEMES);
    	G2MutableTreeNode noCatalogNode = findNodeByG2Type(model, G2Type.CATALOG_NO_CATALOG);
		

        // Only the first inserted index is handled; other children inserted in the same event are
        // not looked at.
        if (e.getTreePath().getLastPathComponent() instanceof G2MutableTreeNode) {
	            G2MutableTreeNode node = (G2MutableTreeNode) e.getTreePath().getLastPathComponent();
	            int index = e.getChildIndices()[0];
                node = (G2MutableTreeNode) (node.getChildAt(index));

                G2Catalog g2Catalog = node.getG2Catalog();
                G2Scheme g2Scheme = node.getG2Scheme();

                if (g2Catalog != null) {
	                if (g2Catalog.getG2schemes() != null) {
	                    List<G2Scheme> list = g2Catalog.getG2schemes();                    
	                    Iterator<G2Scheme> it = list.iterator();
	                    while (it.hasNext()) {
	                            G2Scheme g2SchemeIntern = it.next();

	                            // Going through the model fires treeNodesInserted again for each
	                            // new scheme node when this listener is registered, so that event
	                            // reaches the scheme branch below.
	                            model.insertNodeInto(new G2MutableTreeNode(g2SchemeIntern), node, node.getChildCount());
	                            // Needs a second node object because a tree node can have only one
	                            // parent.
	                            G2MutableTreeNode schemeNode = new G2MutableTreeNode(g2SchemeIntern);
	                            if (allSchemeNode != null && !isSchemeExists(allSchemeNode, g2SchemeIntern)  ) {
	                            	// Added straight to the node, not through the model, so no
	                            	// event fires; the view sees it only after a later reload.
	                            	allSchemeNode.add(schemeNode);

	                            }                     
	                    }
	                }
                } else if (g2Scheme != null) {

                    // The entry already there may be an unloaded copy, so the inserted scheme's
                    // document is copied onto it and its label gains the " [C]" marker.
                    if (isSchemeExists(allSchemeNode, g2Scheme)) {
                    	G2MutableTreeNode findNode = findNode(allSchemeNode, g2Scheme);
                    	if (findNode != null) {
                        	findNode.getG2Scheme().setDoc(g2Scheme.getDoc());	
                    	}
                    } else {
                        // Schemes that belong to a catalog are skipped here because they reach the
                        // all-schemes node through the catalog branch.
                        if (g2Scheme.getG2Catalog() == null) {
	                        if (!isSchemeExists(allSchemeNode, g2Scheme)) {
	                        	allSchemeNode.add(new G2MutableTreeNode(g2Scheme));
	                        }
                        }
                    }
                }
        }
    }

    public void treeNodesRemoved(TreeModelEvent e) {
    
    	DefaultTreeModel model = (DefaultTreeModel) e.getSource();
    	
    	G2MutableTreeNode allSchemeNode = findNodeByG2Type(model, G2Type.CATALOG_ALL_SCHEMES);
		  if (allSchemeNode != null ) {
			  // The all-schemes list is rebuilt from scratch from every catalog's schemes
			  // after a removal, so removed schemes drop out.
			  allSchemeNode.removeAllChildren();
         
      	// The list can hold the same scheme more than once if several catalogs contain it; each
      	// occurrence gets its own node.
      	List<G2Scheme> allSchemeItems = findAllSchemeNodes(model);
      	Iterator<G2Scheme> it = allSchemeItems.iterator();
            while (it.hasNext()) {
				G2Scheme g2Scheme = it.next();
				allSchemeNode.add(new G2MutableTreeNode(g2Scheme));
			}
      	
		  }
    	
             
      // Runs even when there is no all-schemes node, so every top-level node is still sorted and
      // reloaded.
      refresh(model);
    }
    
    public void treeStructureChanged(TreeModelEvent e) {
    }

    
    /**
     * Searches only the root's direct children and returns the first catalog whose type is
     * identical. An exception, such as a root that is not a G2MutableTreeNode, is printed and
     * turned into null.
     */
    public static G2MutableTreeNode findNodeByG2Type(DefaultTreeModel model, G2Type g2Type) {
    	try {
			G2MutableTreeNode root = (G2MutableTreeNode) model.getRoot();
			
	    	Enumeration children = root.children();  		
	    	while (children.hasMoreElements()) {
				G2MutableTreeNode node = (G2MutableTreeNode) children.nextElement();
				G2Catalog g2Catalog = node.getG2Catalog();
				if (g2Catalog != null) {
					if (g2Catalog.getG2Type() == g2Type) {
						return node;						
					}					
				}
				
			}
	    	return null;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
	}
    
    
    public static List<G2Scheme> findAllSchemeNodes(DefaultTreeModel model) {

        List<G2Scheme> listOfItems = new ArrayList<G2Scheme>();
    	G2MutableTreeNode root = (G2MutableTreeNode) model.getRoot();                
                Enumeration children = root.children();
                while (children.hasMoreElements()) {
                        G2MutableTreeNode node = (G2MutableTreeNode) children.nextElement();
                        // Every top-level child must hold a catalog, or this throws; the virtual
                        // "No catalog" keeps its schemes only as child nodes, so they are read there.
                        listOfItems.addAll(node.getG2Catalog().getG2schemes());
                        // Catalog-less schemes are read from the children as well, after the
                        // catalog's own list.
                        if (node.getG2Catalog().getG2Type() == G2Type.CATALOG_NO_CATALOG) {
                                for (int count = 0; count < node.getChildCount(); count++) {
                                        listOfItems.add(((G2MutableTreeNode) node.getChildAt(count)).getG2Scheme());
                                }
                        }
                }
        return listOfItems;
    }
    
    /**
     * Matches first by label, then by alias. Example: "subj [C]" and "subj" with padding differ by
     * label but share the alias "subj", so a loaded and an unloaded copy count as the same scheme.
     */
    public static boolean isSchemeExists(G2MutableTreeNode node, G2Scheme g2scheme){
    	
    	      for ( int count = 0; count < node.getChildCount(); count++ )
    	      {
    	         G2MutableTreeNode nodeChild = (G2MutableTreeNode) node.getChildAt( count );
    	         G2Scheme g2SchemeRef = nodeChild.getG2Scheme();
    	         if (g2SchemeRef != null	) {
					if (g2scheme.toString().equals(g2SchemeRef.toString())) {
						return true;
					}

					if (g2SchemeRef.getAlias().equals(g2scheme.getAlias())) {
						return true;
					}
    	        	 
    	         }
    	         
    	      }
    	      
    	return false;
    }
    
    /**
     * Uses the same two tests as isSchemeExists in the opposite order, alias first, and returns
     * the first matching child or null.
     */
    public static G2MutableTreeNode findNode(G2MutableTreeNode node, G2Scheme g2scheme){
    	for ( int count = 0; count < node.getChildCount(); count++ )
  	      {
  	         G2MutableTreeNode nodeChild = (G2MutableTreeNode) node.getChildAt( count );
  	         G2Scheme g2SchemeRef = nodeChild.getG2Scheme();
  	         if (g2SchemeRef != null	 ) {
				if (g2scheme.getAlias().equals(g2SchemeRef.getAlias())){
					return nodeChild;	
				}
  			if (g2scheme.toString().equals(g2SchemeRef.toString())){
					return nodeChild;	
				}
  	        	 
  	         }
  	         
  	      }
    	
    	return null;
    }
    
    
    /**
     * Sorts one level only, the direct children of each top-level node; reload is needed because
     * the sort bypasses model events.
     */
    public static void refresh(DefaultTreeModel model) {
        G2MutableTreeNode node = (G2MutableTreeNode) model.getRoot();
        Enumeration children = node.children();
        while (children.hasMoreElements()) {
                
                G2MutableTreeNode nodeChild = (G2MutableTreeNode) children.nextElement();
                sortChildrenG2Scheme(nodeChild);
                model.reload(nodeChild);
                
        }
    }
    
    public static void sortChildrenG2Scheme(G2MutableTreeNode node) {

        // DefaultMutableTreeNode leaves its children vector null until a child is added, hence the
        // null check.
        if (node != null && node.getChildren() != null) {
                Collections.sort(node.getChildren(), g2schemeComparator);
        }
    }
    
    /**
     * Orders by label ignoring case, so "Genre [C]" sorts before "media".
     */
    protected static Comparator g2schemeComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
                return o1.toString().compareToIgnoreCase(o2.toString());
        }

        public boolean equals(Object obj) {
        	
        	return false;
        }
       
        
		@Override
		public int hashCode() {
			return 7;
			
		}
    };

    
    
}
