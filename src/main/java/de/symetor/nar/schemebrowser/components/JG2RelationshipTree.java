/*
 * Builds a Swing tree of a G2 concept scheme from its DOM document, with a root node labelled with
 * the scheme alias. addNode(G2Scheme) replaces the model and makes two passes over every concept
 * element. addTopLevel first hangs concepts with no broader or narrower relation directly under
 * the root. addRelation then feeds each relation into addNode(String, String, int), which finds
 * nodes already placed by qcode through searchNode and then inserts, moves or regroups nodes in
 * the one shared model, so the final shape depends on the document order of the concepts. Titles
 * come from buildTitle, whose language is taken in setSbView, so that call must come before the
 * tree is built.
 */
package de.symetor.nar.schemebrowser.components;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.domain.G2RelationTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.utility.G2XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates G2-Relationship Tree
 */
public class JG2RelationshipTree extends JTree {

	/**
	 * Set in setSbView; only its selected language is read, and only at the moment it is set.
	 */
	private SBView sbView = null;

	/**
	 * Language passed to buildTitle; while it contains "en", titles carry only the name looked up
	 * with a null language.
	 */
	private String selectedLanguage = "en";

	/**
	 * Action codes for addNode(String, String, int): 1 appends a top-level node under the root, 2
	 * places the concept below its broader concept, 3 moves the narrower concepts below the
	 * concept.
	 */
	private static int ACTION_TOPLEVEL = 1;

	private static int ACTION_BROADER = 2;

	private static int ACTION_NARROW = 3;

	private String scheme = null;

	public JG2RelationshipTree() {
		super();
	}

	/**
	 * builds the tree according to the selected scheme using the given
	 * concept-document
	 * 
	 * @param g2Scheme
	 */
	public void addNode(G2Scheme g2Scheme) {

		// Without a scheme or a document the current model is left untouched.
		if ((g2Scheme != null) && (g2Scheme.getDoc() != null)) {
			// A fresh model on every call, so the nodes of a previous scheme are discarded.
			this.setModel(new DefaultTreeModel(new G2RelationTreeNode(g2Scheme.getAlias())));

			Document doc = g2Scheme.getDoc();

			NodeList concepts = doc.getElementsByTagName("concept");

			// Top-level nodes must exist before the relation pass so that relations pointing at
			// them can be found by searchNode.
			addTopLevel(concepts);
			addRelation(concepts);

			// Row 0 is the root, so only its direct children are shown at first.
			this.expandRow(0);
		}
	}

	/**
	 * Adds the nodes without broader or narrower relations to the tree
	 * 
	 * @param concepts
	 */
	private void addTopLevel(NodeList concepts) {

		// getElementsByTagName searches all descendants of the concept, so a broader or narrower
		// element nested anywhere inside it counts as a relation.
		for (int i = 0; i < concepts.getLength(); i++) {
			Element element = (Element) concepts.item(i);
			String qcode = null;
			String title = null;
			NodeList conceptIds = element.getElementsByTagName("conceptId");
			NodeList broaders = element.getElementsByTagName("broader");
			NodeList narrows = element.getElementsByTagName("narrower");
			// welche item sind nicht broader oder narrower
			if (broaders.getLength() <= 0 && narrows.getLength() <= 0) {
				// Concepts without a conceptId are skipped here; only the qcode of the first
				// conceptId is used.
				if (conceptIds.getLength() > 0) {
					Element conceptId = (Element) conceptIds.item(0);
					qcode = conceptId.getAttribute("qcode");
					title = buildTitle(element, qcode, "name");
					addNode(title, null, ACTION_TOPLEVEL);
				}
			}

		}
	}

	/**
	 * Create nodes for subordinate items and the tree branches between the
	 * items.
	 * 
	 * @param concepts
	 */
	private void addRelation(NodeList concepts) {

		for (int i = 0; i < concepts.getLength(); i++) {
			Element element = (Element) concepts.item(i);
			String qcode = null;
			String title = null;
			NodeList conceptIds = element.getElementsByTagName("conceptId");
			NodeList broaders = element.getElementsByTagName("broader");
			NodeList narrows = element.getElementsByTagName("narrower");

			// Without a conceptId the title stays null, and addNode then creates nodes with a null
			// label and searches for an empty qcode.
			if (conceptIds.getLength() > 0) {
				Element conceptId = (Element) conceptIds.item(0);
				qcode = conceptId.getAttribute("qcode");
				title = buildTitle(element, qcode, "name");
			}

			// Each broader qcode is a separate call, so a concept with two broader concepts is
			// placed under both.
			for (int j = 0; j < broaders.getLength(); j++) {
				Element broader = (Element) broaders.item(j);
				String broaderQcode = broader.getAttribute("qcode");

				addNode(title, broaderQcode, ACTION_BROADER);
			}

			for (int j = 0; j < narrows.getLength(); j++) {
				Element narrow = (Element) narrows.item(j);
				String narrowQcode = narrow.getAttribute("qcode");

				addNode(title, narrowQcode, ACTION_NARROW);
			}
		}
	}

	/**
	 * Add nodes according to the correct tree position and insert the roots
	 * 
	 * @param nodeVal
	 *            new node
	 * @param nodeRefVal
	 *            parent item or node to which the new node should be added
	 */
	private void addNode(String nodeVal, String nodeRefVal, int action) {

		DefaultTreeModel model = (DefaultTreeModel) this.getModel();
		G2RelationTreeNode root = (G2RelationTreeNode) this.getModel().getRoot();
		List<G2RelationTreeNode> listOfRelationNodes = null;
		// Starts empty so that a broader relation, which never fills it, cannot enter the no-child
		// case further down.
		List<G2RelationTreeNode> listOfNodes = new ArrayList<G2RelationTreeNode>();

		// neuer Node des Konzepts
		G2RelationTreeNode newNode = new G2RelationTreeNode(nodeVal);
		// Node der Relation
		G2RelationTreeNode newRelationNode = new G2RelationTreeNode(nodeRefVal);

		// Marked top-level so that searchNode can leave it out when called with toplevel false.
		if (action == ACTION_TOPLEVEL) {
			newNode.setToplevel(true);
			model.insertNodeInto(newNode, root, root.getChildCount());
		} else {
			// Sucht die Concepts in der Tree-Struktur
			listOfRelationNodes = searchNode(root, nodeRefVal, true);

			// listOfRelationNodes now holds every node, top-level ones included, whose qcode
			// equals the reference qcode; for a narrower relation the nodes of the concept itself
			// are looked up as well.
			if (action == ACTION_NARROW) {
				// Sucht  die konkreten Concepts in der Tree-Struktur
				listOfNodes = searchNode(root, nodeVal, true);
			}

			// Fügt nach dem gefunden Node  den Child-Node hinzu
			for (G2RelationTreeNode nodeOfList : listOfRelationNodes) {

				// A separate copy of the concept is inserted under every occurrence of the broader
				// concept, so the concept can appear several times.
				if (action == ACTION_BROADER) {
					// neuer Node des Konzepts
					newNode = new G2RelationTreeNode(nodeVal);
					model.insertNodeInto(newNode, nodeOfList, nodeOfList.getChildCount());
					// * sucht in allen Ebenen
					List<G2RelationTreeNode> resultNodes = searchNode(root, newNode.getQcode(), false);

					// resultNodes holds all non-top-level nodes with the concept's qcode,
					// including the copy just inserted; each other one that already has children
					// and does not hold the new copy is dissolved: its children, with their
					// subtrees, are moved under the new copy, and the old node is removed.
					for (G2RelationTreeNode resultNode : resultNodes) {
						if (!resultNode.isNodeDescendant(newNode) && resultNode.getChildCount() > 0) {

							// Durchsucht die Default-Tree-Struktur und fügt die
							// Childnodes vom
							// aktuellen Node an den neuen Parentnode(newNode)
							// hinzu
							Enumeration children = Collections.enumeration(Collections.list(resultNode.children()));
							while (children.hasMoreElements()) {
								G2RelationTreeNode childNode = (G2RelationTreeNode) children.nextElement();
								model.removeNodeFromParent(childNode);
								newNode.add(childNode);
							}
							model.removeNodeFromParent(resultNode);
						}

					}

				} else if (action == ACTION_NARROW) {

					// insertNodeInto on a node that already has a parent moves it, so each
					// narrower node ends up under the last node in listOfNodes; the enclosing loop
					// repeats these moves once per relation node.
					for (G2RelationTreeNode listNode : listOfNodes) {
						// Fügt die Child-Nodes dem Parent- bzw. Relation-Node
						// an
						for (G2RelationTreeNode listNodeRelation : listOfRelationNodes) {
							model.insertNodeInto(listNodeRelation, listNode, listNode.getChildCount());
						}
					}
				}
			}

			// Hinzufügen eines Node ohne Parent in der Tree-Struktur
			if (listOfRelationNodes.isEmpty() && action == ACTION_BROADER) {
				// When the broader concept is not yet in the tree, a node labelled with its bare
				// qcode is appended under the root and the concept goes beneath it; if that qcode
				// is later placed under its own broader concept, the regrouping above moves these
				// children to the new copy.
				model.insertNodeInto(newRelationNode, root, root.getChildCount());
				model.insertNodeInto(newNode, newRelationNode, newRelationNode.getChildCount());
			}

			// Hinzufügen eines Node ohne Child in der Tree-Struktur
			if (listOfNodes.isEmpty() && action == ACTION_NARROW) {
				// When the concept itself is not yet in the tree, it is appended under the root
				// and the narrower nodes that were found are moved below it.
				model.insertNodeInto(newNode, root, root.getChildCount());
				for (G2RelationTreeNode listNodeRelation : listOfRelationNodes) {
					model.insertNodeInto(listNodeRelation, newNode, newNode.getChildCount());
				}
			}
		}
		// Every call ends with a full reload from the root, which tells the tree that its whole
		// structure has changed.
		model.reload(root);
	}

	/**
	 * search node
	 * 
	 * @param search
	 * @return the direct child of the root with the matching qcode, or null
	 */
	public G2RelationTreeNode searchAtRoot(String search) {

		// Null becomes an empty string, which matches only a child whose qcode is an empty string.
		search = (search == null) ? "" : search;

		// der search string wird, nach dem ersten gefunden Blank abgeschnitten.
		if (search.contains(" ")) {
			// Cutting at the first space turns a title such as "a:b (Name)" into "a:b", so both
			// titles and bare qcodes can be passed in.
			search = search.substring(0, search.indexOf(" "));
		}

		G2RelationTreeNode root = (G2RelationTreeNode) this.getModel().getRoot();

		Enumeration e = root.children();
		while (e.hasMoreElements()) {
			G2RelationTreeNode node = (G2RelationTreeNode) e.nextElement();
			// Only direct children are checked, the first match wins, and the top-level flag is
			// ignored.
			if (search.equals(node.getQcode())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Recursively collects all nodes below startNode whose qcode matches the
	 * search string; toplevel nodes are only included if toplevel is true.
	 * 
	 * @param startNode
	 * @param search
	 * @param toplevel
	 * @return the matching nodes
	 */
	public List<G2RelationTreeNode> searchNode(G2RelationTreeNode startNode, String search, boolean toplevel) {

		List<G2RelationTreeNode> listOfNodes = new ArrayList<G2RelationTreeNode>();

		search = (search == null) ? "" : search;

		// der search string wird, nach dem ersten gefunden Blank abgeschnitten.
		if (search.contains(" ")) {
			search = search.substring(0, search.indexOf(" "));
		}

		G2RelationTreeNode node = null;

		// Depth-first pre-order: a matching child is added before matches further down, and the
		// search descends into every child whether or not it matched.
		Enumeration e = startNode.children();
		while (e.hasMoreElements()) {
			node = (G2RelationTreeNode) e.nextElement();
			if (search.equals(node.getQcode())) {
				// With toplevel false, matching top-level nodes are skipped, but their subtrees
				// are still searched.
				if (node.isToplevel()) {
					if (toplevel) {
						listOfNodes.add(node);
					}
				} else {
					listOfNodes.add(node);
				}
			}

			List<G2RelationTreeNode> sublistOfNodes = searchNode(node, search, toplevel);
			if (!sublistOfNodes.isEmpty()) {
				listOfNodes.addAll(sublistOfNodes);
			}
		}

		return listOfNodes;
	}

	private String buildTitle(Element element, String qcode, String tagName) {
		String name = G2XmlHelper.getValueByLanguage(element, tagName, selectedLanguage);
		String nameEn = G2XmlHelper.getValueByLanguage(element, tagName, null);
		// Any language containing "en" drops the selected-language name, leaving only the name
		// looked up without a language.
		if (selectedLanguage.contains("en")) {
			name = null;
		}

		// Example: qcode "a:1", language "de" and names "X" and "Y" give "a:1 (X | Y)"; under "en"
		// the same concept gives "a:1 (Y)", and with no names it is just "a:1". A null qcode
		// yields the text "null" through string concatenation.
		String title = qcode;
		if (name != null || nameEn != null) {
			title += " (";
			title += (name != null) ? name : "";
			title += (name != null && nameEn != null) ? " | " : "";
			title += (nameEn != null) ? nameEn : "";
			title += ")";
		}

		return title;
	}

	/**
	 * @param sbView
	 *            the sbView to set
	 */
	public void setSbView(SBView sbView) {
		this.sbView = sbView;

		if (sbView != null) {
			// Only titles built after this call use the new language; nodes already in the tree
			// keep their titles, and a null view leaves the language unchanged.
			selectedLanguage = sbView.getSelectedLanguage();
		}
	}
}
