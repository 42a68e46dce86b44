/*
 * Main window of a desktop browser for XML scheme documents whose concepts sit under
 * knowledgeItem/conceptSet/concept. The left tree lists catalogs and their scheme nodes, and the
 * right panel holds a concept tree tab, a concept table tab, a detail table, a relationship table
 * and a statistics text pane. Selecting a scheme node clears every right-hand view and then
 * rebuilds the concept table, concept tree and language list from that scheme's DOM. Picking a
 * concept then feeds its full qcode into buildDetailTable and buildRelationshipTable, which run
 * XPath queries against the document of the scheme currently selected in the left tree. The
 * selected scheme node and the language chosen in choicheLang are the shared state that every
 * builder reads, so the scheme selection must change before the builders run.
 */
package de.symetor.nar.schemebrowser;

import de.symetor.nar.schemebrowser.components.JG2RelationshipTree;
import de.symetor.nar.schemebrowser.dialogs.ConnectionSettingsDialog;
import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2RelationTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.domain.G2Type;
import de.symetor.nar.schemebrowser.listener.G2TreeModelListener;
import de.symetor.nar.schemebrowser.menus.CatalogPopupMenu;
import de.symetor.nar.schemebrowser.menus.ConceptPopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemePopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemesPopupMenu;
import de.symetor.nar.schemebrowser.model.G2TableModel;
import de.symetor.nar.schemebrowser.renderer.G2RelationTreeCellRenderer;
import de.symetor.nar.schemebrowser.renderer.G2TreeCellRenderer;
import de.symetor.nar.schemebrowser.utility.FormatHelper;
import de.symetor.nar.schemebrowser.utility.G2Browser;
import de.symetor.nar.schemebrowser.utility.G2XmlHelper;
import de.symetor.nar.schemebrowser.utility.ProgramIO;
import de.symetor.nar.schemebrowser.utility.SchemeBrowserCache;
import de.symetor.nar.schemebrowser.utility.StatisticalInformation;

import java.awt.Choice;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The application's main frame.
 */
public class SBView extends FrameView {

    /**
     * Listener registered on the scheme tree's model in initCustom, so it sees every insert made
     * through addSchemeTreeNode.
     */
    private G2TreeModelListener schemeModelListener = new G2TreeModelListener();
    /**
     * Root of the scheme tree. Its user object is a plain String, which is how the click handler
     * and eventSelectTreeItem recognise it: right-click shows the schemes menu, and selection
     * shows general statistics. reloadSchemeTree strips its children but keeps the node itself.
     */
    private G2MutableTreeNode rootNode = new G2MutableTreeNode("Schemes");
    /**
     * Virtual catalog created once and reused across reloads; only its children are cleared.
     * addSchemeTreeNode places every scheme node here, skipping a scheme that
     * G2TreeModelListener.isSchemeExists already finds among its children.
     */
    private G2MutableTreeNode noCatalogNode = new G2MutableTreeNode(new G2Catalog("No catalog", G2Type.CATALOG_NO_CATALOG));
    /**
     * Second virtual catalog, also kept across reloads. selectSchemeTreeItem and
     * getRelationshipScheme search its children by alias, so a scheme is found by those lookups
     * only if it is a child of this node.
     */
    private G2MutableTreeNode allSchemeNode = new G2MutableTreeNode(new G2Catalog("All Schemes", G2Type.CATALOG_ALL_SCHEMES));
    /**
     * Language picker. Its selected item is the language argument for every name, title,
     * definition and note lookup, and it also labels column 1 of the concept table.
     */
    private Choice choicheLang;
    private JMenuItem itemClearCache;
    private JLabel jLabel1;
    private JMenu jMenu1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JSplitPane jSplitPane1;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JProgressBar progressBar;
    private JTree schemeTree;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JTabbedPane tabPane;
    private JTable tableConcept;
    private JTable tableDetail;
    private JTable tableRelationship;
    private JTextPane textPaneContent;
    private JG2RelationshipTree treeConcept;
    /**
     * Final timers and the idle icon are assigned only in the constructor, after the components
     * they drive already exist.
     */
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;

    public SBView(SingleFrameApplication app) {
        super(app);

        // initComponents must run first, because initCustom installs the model on schemeTree and
        // the status-bar code below uses statusAnimationLabel and progressBar, all of which are
        // created there.
        initComponents();
        initCustom();

        // status bar initialization - message timeout, idle icon and busy
        // animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Timeout and animation rate are read from the view's resource map as millisecond delays
        // for the Swing timers.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        // One-shot timer that blanks the status message; the "message" branch below restarts it,
        // so each new message gets the full timeout again.
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads one icon per slot of busyIcons, with keys StatusBar.busyIcons[0] up to
        // StatusBar.busyIcons[14] for the 15-element array.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Cycles through the frames and wraps with the modulo, so after index 14 the next
                // frame is 14 + 1 = 15 % 15 = 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // The TaskMonitor reports property changes of background tasks in the application context;
        // this listener maps them onto the animation icon, progress bar and message label.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The check keeps a second "started" event from resetting an animation that is
                    // already running.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    // An indeterminate bar is shown until a task reports real progress.
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // Progress values replace the indeterminate mode with a concrete bar value;
                    // "done" later hides the bar and resets it to 0 so the next task starts empty.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });
    }

    /**
     * Bound by name through the action map to the About menu item. The dialog is built and centred
     * on the main frame only on the first call, and later calls show the same instance again.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = SBApp.getApplication().getMainFrame();
            aboutBox = new SBAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        SBApp.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new JPanel();
        jSplitPane1 = new JSplitPane();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        choicheLang = new Choice();
        tabPane = new JTabbedPane();
        jScrollPane7 = new JScrollPane();
        treeConcept = new JG2RelationshipTree();
        jScrollPane3 = new JScrollPane();
        tableConcept = new JTable();
        jScrollPane4 = new JScrollPane();
        tableDetail = new JTable();
        jScrollPane5 = new JScrollPane();
        tableRelationship = new JTable();
        jScrollPane2 = new JScrollPane();
        textPaneContent = new JTextPane();
        jScrollPane6 = new JScrollPane();
        jScrollPane1 = new JScrollPane();
        // The tree is created on rootNode here, but initCustom replaces its model with one that
        // carries the model listener.
        schemeTree = new JTree(rootNode);
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        jMenuItem1 = new JMenuItem();
        itemClearCache = new JMenuItem();
        JMenuItem exitMenuItem = new JMenuItem();
        jMenu1 = new JMenu();
        jMenuItem2 = new JMenuItem();
        JMenu helpMenu = new JMenu();
        jMenuItem3 = new JMenuItem();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N

        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jPanel2.setName("jPanel2"); // NOI18N

        // Resource map for SBView that supplies the label, tab title and menu texts set below.
        org.jdesktop.application.ResourceMap resourceMap = ((de.symetor.nar.schemebrowser.SBApp)org.jdesktop.application.Application.getInstance(de.symetor.nar.schemebrowser.SBApp.class)).getContext().getResourceMap(SBView.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        choicheLang.setName("choicheLang"); // NOI18N
        // The picker starts with only the JVM's default language, so names show in the user's
        // language until addNewLanguages adds the languages found in a loaded scheme.
        String lang = System.getProperty("user.language");
        choicheLang.add(lang);
        choicheLang.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                SBView.this.choicheLangItemStateChanged(evt);
            }
        });

        tabPane.setName("tabPane"); // NOI18N

        jScrollPane7.setName("jScrollPane7"); // NOI18N

        // The concept tree gets a back reference to this view; eventSelectTreeItem sets it again
        // before each rebuild.
        treeConcept.setSbView(this);
        // Placeholder root with an empty user object. buildConceptTree later reuses this same
        // root, clearing it instead of replacing the model.
        treeConcept.setModel(new DefaultTreeModel(new G2RelationTreeNode("")));
        treeConcept.setName("treeConcept"); // NOI18N
        // Concept selection is handled on mouse release, after the tree has updated its selection
        // path; the click handler is empty.
        treeConcept.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                SBView.this.treeConceptMouseClicked(evt);
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                SBView.this.treeConceptMouseReleased(evt);
            }
        });
        treeConcept.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                SBView.this.treeConceptKeyReleased(evt);
            }
        });
        jScrollPane7.setViewportView(treeConcept);

        tabPane.addTab(resourceMap.getString("jScrollPane7.TabConstraints.tabTitle"), jScrollPane7); // NOI18N

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        // Each table gets its own model, and the handlers read and fill it by casting it to
        // DefaultTableModel.
        tableConcept.setModel(new G2TableModel());
        tableConcept.setName("tableConcept"); // NOI18N
        // With a row sorter the view order can differ from the model order, which is why every
        // handler converts the selected view row with convertRowIndexToModel before reading cells.
        tableConcept.setRowSorter(new TableRowSorter<TableModel>(tableConcept.getModel()));
        // Single selection lets getSelectedRow identify exactly one concept.
        tableConcept.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableConcept.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                SBView.this.tableConceptMouseClicked(evt);
            }
        });
        tableConcept.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                SBView.this.tableConceptKeyReleased(evt);
            }
        });
        jScrollPane3.setViewportView(tableConcept);
        // Disabled reordering keeps view column 1 on the language name column, which
        // buildConceptTable addresses through the column model by index.
        tableConcept.getTableHeader().setReorderingAllowed(false);

        tabPane.addTab(resourceMap.getString("jScrollPane3.TabConstraints.tabTitle"), jScrollPane3); // NOI18N

        jScrollPane4.setName("jScrollPane4"); // NOI18N

        tableDetail.setModel(new G2TableModel());
        tableDetail.setMinimumSize(new Dimension(0, 100));
        tableDetail.setName("tableDetail"); // NOI18N
        tableDetail.setRowSorter(new TableRowSorter<TableModel>(tableDetail.getModel()));
        tableDetail.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane4.setViewportView(tableDetail);
        tableDetail.getTableHeader().setReorderingAllowed(false);

        jScrollPane5.setName("jScrollPane5"); // NOI18N

        // Columns 2 and 3 of this model hold scheme and code, which tableRelationshipMouseClicked
        // joins back into a qcode.
        tableRelationship.setModel(new G2TableModel());
        tableRelationship.setName("tableRelationship"); // NOI18N
        tableRelationship.setRowSorter(new TableRowSorter<TableModel>(tableRelationship.getModel()));
        tableRelationship.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableRelationship.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                SBView.this.tableRelationshipMouseClicked(evt);
            }
        });
        jScrollPane5.setViewportView(tableRelationship);
        tableRelationship.getTableHeader().setReorderingAllowed(false);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        textPaneContent.setName("textPaneContent"); // NOI18N
        // A tiny preferred size leaves the GroupLayout below free to size the statistics pane from
        // its fixed 87-pixel row.
        textPaneContent.setPreferredSize(new Dimension(6, 15));
        jScrollPane2.setViewportView(textPaneContent);

        // Horizontally every block in the right panel stretches from a 465-pixel default.
        // Vertically only the tab pane grows, while the detail, relationship and statistics panes
        // keep preferred heights of 169, 130 and 87.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(tabPane, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(choicheLang, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                        .addGap(97, 97, 97))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
                        .addContainerGap())))
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(choicheLang, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabPane, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel2);

        jScrollPane6.setMinimumSize(new Dimension(200, 200));
        jScrollPane6.setName("jScrollPane6"); // NOI18N
        jScrollPane6.setPreferredSize(new Dimension(200, 200));

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        schemeTree.setCellRenderer(new G2TreeCellRenderer());
        // JTree shows tooltips from its renderer only after the component is registered with the
        // shared ToolTipManager.
        javax.swing.ToolTipManager.sharedInstance().registerComponent(schemeTree);
        // Clearing the size hints lets the tree report sizes from its rows, so the enclosing
        // scroll pane can scroll it.
        schemeTree.setMaximumSize(null);
        schemeTree.setMinimumSize(null);
        schemeTree.setName("schemeTree"); // NOI18N
        schemeTree.setPreferredSize(null);
        schemeTree.setVisibleRowCount(15);
        schemeTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                SBView.this.schemeTreeMouseClicked(evt);
            }
        });
        schemeTree.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                SBView.this.schemeTreeKeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(schemeTree);

        // The tree's scroll pane is itself placed inside a second scroll pane that fixes the left
        // side at 200 by 200 minimum.
        jScrollPane6.setViewportView(jScrollPane1);

        jSplitPane1.setLeftComponent(jScrollPane6);

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 692, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 616, Short.MAX_VALUE)
        );

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        jMenuItem1.setText(resourceMap.getString("jMenuItem1.text")); // NOI18N
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SBView.this.jMenuItem1ActionPerformed(evt);
            }
        });
        fileMenu.add(jMenuItem1);

        itemClearCache.setText(resourceMap.getString("itemClearCache.text")); // NOI18N
        // The cache item reaches the confirmation dialog through the wrapper
        // itemClearCacheActionPerformed1.
        itemClearCache.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SBView.this.itemClearCacheActionPerformed1(evt);
            }
        });
        fileMenu.add(itemClearCache);

        // The action map resolves @Action methods by name: "quit" comes from the application and
        // "showAboutBox" from this view.
        ActionMap actionMap = ((de.symetor.nar.schemebrowser.SBApp)org.jdesktop.application.Application.getInstance(de.symetor.nar.schemebrowser.SBApp.class)).getContext().getActionMap(SBView.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        jMenu1.setText(resourceMap.getString("jMenu1.text")); // NOI18N
        jMenu1.setName("jMenu1"); // NOI18N

        jMenuItem2.setText(resourceMap.getString("jMenuItem2.text")); // NOI18N
        jMenuItem2.setName("jMenuItem2"); // NOI18N
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SBView.this.jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem2);

        menuBar.add(jMenu1);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        jMenuItem3.setText(resourceMap.getString("jMenuItem3.text")); // NOI18N
        jMenuItem3.setName("jMenuItem3"); // NOI18N
        jMenuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SBView.this.jMenuItem3ActionPerformed(evt);
            }
        });
        helpMenu.add(jMenuItem3);

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SBView.this.aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 692, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 522, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Left click rebuilds the views for the selected node. Right click picks a popup by node kind:
     * scheme nodes get the scheme menu, real catalogs the catalog menu, and the String root the
     * schemes menu. The virtual catalogs get no menu.
     */
    private void schemeTreeMouseClicked(MouseEvent evt) {//GEN-FIRST:event_schemeTreeMouseClicked
        G2MutableTreeNode dmtn = (G2MutableTreeNode) schemeTree.getLastSelectedPathComponent();
        if (evt.getButton() == MouseEvent.BUTTON1) {
            eventSelectTreeItem(dmtn);
        } else if (evt.getButton() == MouseEvent.BUTTON3 && dmtn != null) {  //Rightclick!!
            SchemesPopupMenu schemesMenu = new SchemesPopupMenu(this);

            if (dmtn.isG2Scheme()) {
                SchemePopupMenu schemeMenu = new SchemePopupMenu(this);
                schemeMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            } else if (dmtn.isG2Catalog()) {
                G2Catalog g2Catalog = (G2Catalog) dmtn.getUserObject();
                // Virtual catalogs such as "All Schemes" and "No catalog" are skipped, so only
                // real catalogs get the catalog menu.
                if (!g2Catalog.isIsVirtual()) {
                    CatalogPopupMenu catalogMenu = new CatalogPopupMenu(this, dmtn);
                    catalogMenu.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            } else if (dmtn.getUserObject() instanceof String) {
                schemesMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }//GEN-LAST:event_schemeTreeMouseClicked

    /**
     * Modal dialog (second argument true), so setVisible blocks until the user closes it.
     */
    private void jMenuItem2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        ConnectionSettingsDialog dlg = new ConnectionSettingsDialog(getFrame(), true);
        dlg.setLocationRelativeTo(getFrame());
        dlg.setVisible(true);
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    /**
     * Any released key re-runs the selection handling, so arrow-key moves through the tree refresh
     * the views just as clicks do; with no selection nothing happens.
     */
    private void schemeTreeKeyReleased(KeyEvent evt) {//GEN-FIRST:event_schemeTreeKeyReleased
        TreePath tp = schemeTree.getSelectionPath();
        if (tp == null) {
            return;
        }
        G2MutableTreeNode dmtn = (G2MutableTreeNode) tp.getLastPathComponent();
        eventSelectTreeItem(dmtn);
    }//GEN-LAST:event_schemeTreeKeyReleased

    /**
     * Navigates to a related concept. Example: a row with scheme "abc" and code "123" gives qcode
     * "abc:123". The scheme tree is switched first because every builder reads the selected
     * scheme. The concept table and tree are rebuilt before they are searched, and the details and
     * relationships are then loaded for the new concept.
     */
    private void tableRelationshipMouseClicked(MouseEvent evt) {//GEN-FIRST:event_tableRelationshipMouseClicked
        int selectedRow = tableRelationship.getSelectedRow();
        if (selectedRow > -1) {
            int modelRow = tableRelationship.convertRowIndexToModel(selectedRow);
            DefaultTableModel model = (DefaultTableModel) tableRelationship.getModel();

            String scheme = String.valueOf(model.getValueAt(modelRow, 2));
            String code = String.valueOf(model.getValueAt(modelRow, 3));
            String qcode = scheme + ":" + code;

            //Select Scheme Tree available in this relationship table
            selectSchemeTreeItem(qcode);

            //If the scheme exists, proceed with the selection
            if (getSelectedSchemeNode().isG2Scheme()) {
                buildConceptTable(getSelectedSchemeNode().getG2Scheme());
                buildConceptTree(getSelectedSchemeNode().getG2Scheme());
                selectConceptTable(qcode);
                selectConceptTree(qcode);
                buildDetailTable(qcode);
                buildRelationshipTable(qcode);
                addNewLanguages(getSelectedSchemeNode().getG2Scheme());
            } else {
                // When the related concept's scheme is not selected after the lookup, the concept
                // table is left empty.
                buildConceptTable(null);
            }
        }
    }//GEN-LAST:event_tableRelationshipMouseClicked

    /**
     * Column 0 of the model is the hidden INTERNAL_ID column holding the full qcode, which both
     * builders need.
     */
    private void tableConceptKeyReleased(KeyEvent evt) {//GEN-FIRST:event_tableConceptKeyReleased
        int selectedRow = tableConcept.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }

        int modelRow = tableConcept.convertRowIndexToModel(selectedRow);
        DefaultTableModel model = (DefaultTableModel) tableConcept.getModel();

        String value = String.valueOf(model.getValueAt(modelRow, 0));

        buildDetailTable(value);
        buildRelationshipTable(value);
    }//GEN-LAST:event_tableConceptKeyReleased

    private void tableConceptMouseClicked(MouseEvent evt) {//GEN-FIRST:event_tableConceptMouseClicked
        int selectedRow = tableConcept.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }

        int modelRow = tableConcept.convertRowIndexToModel(selectedRow);
        DefaultTableModel model = (DefaultTableModel) tableConcept.getModel();

        String value = String.valueOf(model.getValueAt(modelRow, 0));

        if (evt.getButton() == MouseEvent.BUTTON1) {
            buildDetailTable(value);
            buildRelationshipTable(value);
        } else if (evt.getButton() == MouseEvent.BUTTON3) {  //Rightclick!!

            G2MutableTreeNode selectedSchemeNode = getSelectedSchemeNode();
            Node node = null;
            if (selectedSchemeNode.isG2Scheme()) {
                G2Scheme g2Scheme = (G2Scheme) selectedSchemeNode.getUserObject();
                String query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + value + "']/..";
                XPath xpath = XPathFactory.newInstance().newXPath();
                XPathExpression expr = null;
                try {
                    expr = xpath.compile(query);
                    node = (Node) expr.evaluate(g2Scheme.getDoc(), XPathConstants.NODE);
                    // If the query matched nothing, node is null and this call throws. The
                    // exception is logged and the menu still opens, with a null node.
                    node.getTextContent();
                } catch (Exception ex) {
                    Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
                }

                ConceptPopupMenu conceptMenu = new ConceptPopupMenu(this, node);
                conceptMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }

        }
    }//GEN-LAST:event_tableConceptMouseClicked

    /**
     * Remembers the selected view row before rebuilding, because eventSelectTreeItem empties and
     * refills the concept table. The same view row index is then reselected, and its details are
     * reloaded in the newly chosen language.
     */
    private void choicheLangItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_choicheLangItemStateChanged
        int selectedRow = tableConcept.getSelectedRow();

        //Force loading table of concept
        G2MutableTreeNode selected = getSelectedSchemeNode();
        eventSelectTreeItem(selected);

        if (selectedRow > -1) {
            int modelRow = tableConcept.convertRowIndexToModel(selectedRow);
            tableConcept.setRowSelectionInterval(selectedRow, selectedRow);
            DefaultTableModel model = (DefaultTableModel) tableConcept.getModel();

            String value = String.valueOf(model.getValueAt(modelRow, 0));

            buildDetailTable(value);
            buildRelationshipTable(value);
        }
    }//GEN-LAST:event_choicheLangItemStateChanged

    /**
     * After confirmation, every entry in the cache directory is removed, ProgramIO.init is called
     * with any exception ignored, and the tree is rebuilt so that nodes read from the deleted
     * files disappear.
     */
    private void itemClearCacheActionPerformed(ActionEvent evt) {//GEN-FIRST:event_itemClearCacheActionPerformed
        int answer = JOptionPane.showConfirmDialog(getFrame(), "Do you want to clear all caches?", "Clear cache", JOptionPane.OK_CANCEL_OPTION);
        if (answer == JOptionPane.OK_OPTION) {
            String cacheDir = ProgramIO.getCacheDir();
            File fCacheDir = new File(cacheDir);
            File[] listFiles = fCacheDir.listFiles();
            for (File file : listFiles) {
                ProgramIO.removeDir(file.toString());
            }
            try {
                ProgramIO.init();
            } catch (Exception e) {
            }
            reloadSchemeTree();
        }
    }//GEN-LAST:event_itemClearCacheActionPerformed

    /**
     * Reloading fires a structure change from the root, so the tree redraws its existing nodes and
     * collapses them. Nothing is read from disk again.
     */
    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        this.getSchemeTreeModel().reload();
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void itemClearCacheActionPerformed1(ActionEvent evt) {//GEN-FIRST:event_itemClearCacheActionPerformed1
        itemClearCacheActionPerformed(evt);
    }//GEN-LAST:event_itemClearCacheActionPerformed1

    private void treeConceptMouseClicked(MouseEvent evt) {//GEN-FIRST:event_treeConceptMouseClicked
    }//GEN-LAST:event_treeConceptMouseClicked

    /**
     * Builds the full qcode for the chosen concept-tree node. A bare code is prefixed with the
     * selected scheme's alias, so "123" under alias "abc" gives "abc:123", while a code that
     * already has a colon, such as "xyz:9", is used as is.
     */
    private void treeConceptMouseReleased(MouseEvent evt) {//GEN-FIRST:event_treeConceptMouseReleased
        G2MutableTreeNode node = (G2MutableTreeNode) schemeTree.getLastSelectedPathComponent();
        if (node != null && node.isG2Scheme()) {
            String alias = node.getG2Scheme().getAlias();
            G2RelationTreeNode relationNode = (G2RelationTreeNode) treeConcept.getLastSelectedPathComponent();
            if (relationNode != null) {
                String value = alias + ":" + relationNode.getQcode();
                if (relationNode.getQcode().contains(":")) {
                    value = relationNode.getQcode();
                }

                buildDetailTable(value);
                buildRelationshipTable(value);
            }
        }
    }//GEN-LAST:event_treeConceptMouseReleased

    /**
     * Keyboard variant of the mouse-release handler, with the same qcode rule; it returns early
     * when no concept node is selected.
     */
    private void treeConceptKeyReleased(KeyEvent evt) {//GEN-FIRST:event_treeConceptKeyReleased
        G2MutableTreeNode node = (G2MutableTreeNode) schemeTree.getLastSelectedPathComponent();
        if (node != null && node.isG2Scheme()) {
            String alias = node.getG2Scheme().getAlias();
            G2RelationTreeNode relationNode = (G2RelationTreeNode) treeConcept.getLastSelectedPathComponent();
            if (relationNode == null) {
                return;
            }
            String value = alias + ":" + relationNode.getQcode();
            if (relationNode.getQcode().contains(":")) {
                value = relationNode.getQcode();
            }

            buildDetailTable(value);
            buildRelationshipTable(value);
        }
    }//GEN-LAST:event_treeConceptKeyReleased

    private void aboutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    /**
     * Opens the online help page in the system browser; any failure is only logged.
     */
    private void jMenuItem3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem3ActionPerformed
        try {
            G2Browser.openURL("http://www.iptc.org/std/Tools/SchemeBrowser/help/");
        } catch (Exception ex) {
            Logger.getLogger(SBAboutBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_jMenuItem3ActionPerformed

    /**
     * Takes the alias part of the qcode, so "abc:123" gives "abc", and selects the first child of
     * allSchemeNode whose scheme alias matches. It expands the second visible row, selects the
     * node and scrolls it into view. When no alias matches, the selection is unchanged.
     */
    private void selectSchemeTreeItem(String qcode) {
        String alias = G2XmlHelper.splitQcode(qcode, true);
        Enumeration children = allSchemeNode.children();
        while (children.hasMoreElements()) {
            G2MutableTreeNode node = (G2MutableTreeNode) children.nextElement();

            if (node.isG2Scheme()) {
                G2Scheme g2Scheme = node.getG2Scheme();
                if (alias.equals(g2Scheme.getAlias())) {
                    schemeTree.expandRow(1);
                    TreePath treePath = new TreePath(node.getPath());
                    schemeTree.setSelectionPath(treePath);
                    schemeTree.scrollPathToVisible(treePath);
                    break;
                }
            }
        }
    }

    /**
     * The number of animation frames is fixed here; the constructor loop and the modulo in the
     * timer both use busyIcons.length.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;
    private JDialog aboutBox;

    /**
     * Clears all four views first, so no data from the previous scheme survives, even for a
     * catalog, the root or null. buildDetailTable(null) reads the current selection, so for a
     * selected scheme the detail table immediately shows that scheme's metadata rows.
     */
    private void eventSelectTreeItem(G2MutableTreeNode dmtn) {
        buildConceptTable(null);
        buildDetailTable(null);
        buildRelationshipTable(null);
        buildConceptTree(null);
        if (dmtn != null) {

            if (dmtn.isG2Scheme()) {
                treeConcept.setSbView(this);
                // Fires a structure change for the selected scheme node so the tree redraws it
                // before the views are filled.
                getSchemeTreeModel().reload(dmtn);
                buildConceptTable(dmtn.getG2Scheme());
                buildConceptTree(dmtn.getG2Scheme());
                // Languages are refreshed after the concept table has been built; language changes
                // then trigger a rebuild through choicheLangItemStateChanged.
                addNewLanguages(dmtn.getG2Scheme());
                textPaneContent.setText(new StatisticalInformation(dmtn.getG2Scheme()).toString());
            } else if (dmtn.isG2Catalog()) {
                textPaneContent.setText(new StatisticalInformation(dmtn.getG2Catalog()).toString());
            } else if (dmtn.getUserObject() instanceof String) {
                textPaneContent.setText(new StatisticalInformation().toString());
            }
        }
    }

    /**
     * The icon path is relative to the working directory. A new model carrying the listener
     * replaces the tree's initial one before reloadSchemeTree fills it, so every insert passes
     * through the listener.
     */
    private void initCustom() {
        Image image = Toolkit.getDefaultToolkit().getImage("src/de/symetor/nar/schemebrowser/resources/iptc_logo.jpg");
        this.getFrame().setIconImage(image);
        DefaultTreeModel schemeTreeModel = new DefaultTreeModel(rootNode);
        schemeTreeModel.addTreeModelListener(schemeModelListener);
        schemeTree.setModel(schemeTreeModel);
        reloadSchemeTree();
    }

    public DefaultTreeModel getSchemeTreeModel() {
        return (DefaultTreeModel) schemeTree.getModel();
    }

    /**
     * Clears the root and redraws it, then adds nodes in a fixed order: the two virtual catalogs
     * first, so they stay at the top, then the cached catalogs, then the schemes not in any
     * catalog. Finally it expands the root row.
     */
    private void reloadSchemeTree() {
        rootNode.removeAllChildren();
        DefaultTreeModel schemeTreeModel = getSchemeTreeModel();
        schemeTreeModel.reload(rootNode);

        loadDefaultCatalogs();
        loadSchemesByCatalog();
        loadNoCatalogSchemes();

        schemeTree.expandRow(0);
    }

    /**
     * The virtual catalog nodes are reused, so their old children are dropped before they go back
     * under the root; addSchemeTreeNode appends non-scheme nodes to rootNode.
     */
    private void loadDefaultCatalogs() {
        allSchemeNode.removeAllChildren();
        noCatalogNode.removeAllChildren();

        this.addSchemeTreeNode(allSchemeNode);
        this.addSchemeTreeNode(noCatalogNode);
    }

    /**
     * Every cached catalog becomes a node appended under the root after the two virtual catalogs.
     */
    private void loadSchemesByCatalog() {
        List<G2Catalog> listOfCatalogs = SchemeBrowserCache.loadAllCatalogs();
        for (G2Catalog g2Catalog : listOfCatalogs) {
            this.addSchemeTreeNode(new G2MutableTreeNode(g2Catalog));
        }
        getSchemeTreeModel().nodeChanged(allSchemeNode);
    }

    /**
     * For each scheme file, the display name is the alias prefix of the first concept's qcode;
     * "abc:123" gives "abc", and the plain file name is kept when the document is null.
     * addSchemeTreeNode chooses the parent. A file that fails to load is printed and skipped
     * without stopping the loop.
     */
    public void loadAllCatalogSchemes() {
        allSchemeNode.removeAllChildren();

        List<String> allSchemeFiles = ProgramIO.getAllSchemeFiles();
        for (String fileName : allSchemeFiles) {
            String name = new File(fileName).getName();

            try {
                Document doc = SchemeBrowserCache.readDocument(fileName);
                if (doc != null) {
                    String qcode = G2XmlHelper.xPathValue(doc,
                            "knowledgeItem/conceptSet/concept[1]/conceptId/@qcode");
                    name = G2XmlHelper.splitQcode(qcode, true);
                }

                G2Scheme g2Scheme = new G2Scheme(null, name, null, doc);
                g2Scheme.setFileName(fileName);

                this.addSchemeTreeNode(new G2MutableTreeNode(g2Scheme));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        getSchemeTreeModel().reload(allSchemeNode);
    }

    /**
     * Starts from every scheme file and removes each catalog scheme's cache file path, leaving the
     * files that belong to no catalog. Example: files a, b and c with b listed in a catalog leave
     * a and c. Matching is by exact string equality of paths.
     */
    public void loadNoCatalogSchemes() {
        noCatalogNode.removeAllChildren();

        List<String> allSchemeFiles = ProgramIO.getAllSchemeFiles();
        List<G2Catalog> listOfCatalogs = SchemeBrowserCache.loadAllCatalogs();

        for (G2Catalog g2Catalog : listOfCatalogs) {
            List<G2Scheme> g2schemes = g2Catalog.getG2schemes();
            for (G2Scheme g2Scheme : g2schemes) {
                String schemeCacheFile = ProgramIO.getSchemeCacheFile(g2Scheme);
                allSchemeFiles.remove(schemeCacheFile);
            }
        }

        // The remaining files are turned into scheme nodes exactly as in loadAllCatalogSchemes,
        // and a failing file is skipped.
        for (String fileName : allSchemeFiles) {
            String name = new File(fileName).getName();

            try {
                Document doc = SchemeBrowserCache.readDocument(fileName);
                if (doc != null) {
                    String qcode = G2XmlHelper.xPathValue(doc,
                            "knowledgeItem/conceptSet/concept[1]/conceptId/@qcode");
                    name = G2XmlHelper.splitQcode(qcode, true);
                }

                G2Scheme g2Scheme = new G2Scheme(null, name, null, doc);
                g2Scheme.setFileName(fileName);

                this.addSchemeTreeNode(new G2MutableTreeNode(g2Scheme));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        getSchemeTreeModel().reload(noCatalogNode);
    }

    public JTree getSchemeTree() {
        return schemeTree;
    }

    /**
     * Depth-first, pre-order search that returns the first node whose qcode equals search, or null
     * when no node in the subtree matches. search must not be null.
     */
    public G2RelationTreeNode findTreeNode(String search, G2RelationTreeNode node) {
        if (search.equals(node.getQcode())) {
            return node;
        }

        if (node.getChildCount() > 0) {
            Enumeration children = node.children();
            while (children.hasMoreElements()) {
                G2RelationTreeNode childNode = (G2RelationTreeNode) children.nextElement();
                G2RelationTreeNode foundNode = this.findTreeNode(search, childNode);
                if (foundNode != null) {
                    if (search.equals(foundNode.getQcode())) {
                        return foundNode;
                    }
                }
            }
        }
        return null;
    }

    public void selectConceptTree(String qcode) {
        // The concept tree's nodes hold full qcodes, so the full qcode "abc:123" is searched.
        G2RelationTreeNode root = (G2RelationTreeNode) treeConcept.getModel().getRoot();
        G2RelationTreeNode foundNode = findTreeNode(qcode, root);
        if (foundNode != null) {
            TreePath path = new TreePath(foundNode.getPath());
            treeConcept.setSelectionPath(path);
            treeConcept.scrollPathToVisible(path);
        }


    }

    /**
     * Scans the model's hidden column 0 for the qcode, converts the first matching row to its
     * sorted view index, and selects it. The scroll rectangle starts at x 0 and y = rowHeight ×
     * viewRow, for example 16 × 10 = 160, so only vertical scrolling follows the match.
     */
    private void selectConceptTable(String qcode) {
        DefaultTableModel model = (DefaultTableModel) tableConcept.getModel();

        int rowCount = model.getRowCount();
        int colWidth = 50;
        for (int row = 0; row < rowCount; row++) {
            String qcodeRef = (String) model.getValueAt(row, 0);
            if (qcode.equals(qcodeRef)) {
                int rowView = tableConcept.convertRowIndexToView(row);
                tableConcept.setRowSelectionInterval(rowView, rowView);

                tableConcept.scrollRectToVisible(
                        new Rectangle(0, tableConcept.getRowHeight() * rowView, colWidth, tableConcept.getRowHeight()));
                break;
            }
        }
    }

    /**
     * Columns are added only when the model has none, so repeated calls keep their widths.
     * INTERNAL_ID gets width 0, which hides the full qcode while leaving it readable at model
     * column 0.
     */
    public void buildConceptTable(G2Scheme g2Scheme) {
        DefaultTableModel model = (DefaultTableModel) tableConcept.getModel();

        tableConcept.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        if (model.getColumnCount() <= 0) {
            model.addColumn("INTERNAL_ID");
            model.addColumn("Name (lang)");
            model.addColumn("Name (en*)");
            model.addColumn("Code");
            model.addColumn("Created");
            model.addColumn("Retired");

            Enumeration<TableColumn> columns = tableConcept.getColumnModel().getColumns();
            while (columns.hasMoreElements()) {
                TableColumn tableColumn = columns.nextElement();
                if ("INTERNAL_ID".equals(tableColumn.getHeaderValue())) {
                    tableColumn.setMinWidth(0);
                    tableColumn.setPreferredWidth(0);
                } else if ("ID".equals(tableColumn.getHeaderValue())) {
                    tableColumn.setMinWidth(10);
                    tableColumn.setPreferredWidth(100);
                } else if ("Created".equals(tableColumn.getHeaderValue())) {
                    tableColumn.setMinWidth(10);
                    tableColumn.setPreferredWidth(130);
                } else if ("Retired".equals(tableColumn.getHeaderValue())) {
                    tableColumn.setMinWidth(10);
                    tableColumn.setPreferredWidth(130);
                } else {
                    tableColumn.setPreferredWidth(200);
                }
            }
        }

        //Update header with language
        TableColumn column = tableConcept.getColumnModel().getColumn(1);
        // The language column header is renamed on every call, so it follows the current choice,
        // for example "Name (de)".
        column.setHeaderValue("Name (" + choicheLang.getSelectedItem() + ")");

        //Remove all
        while (model.getRowCount() > 0) {
            // Removing row 0 until the model is empty clears it.
            model.removeRow(0);
        }

        //Load new data
        if (g2Scheme != null) {
            if (g2Scheme.getDoc() != null) {
                Document doc = g2Scheme.getDoc();
                // getElementsByTagName returns every concept element in the document in document
                // order, so the model rows start in document order before the sorter applies.
                NodeList nodeList = doc.getElementsByTagName("concept");

                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);

                    NodeList elementsByConceptId = element.getElementsByTagName("conceptId");
                    // Only the first conceptId child is read; it supplies the created, qcode and
                    // retired attributes.
                    Element elementConceptId = (Element) elementsByConceptId.item(0);
                    //Created
                    String created = elementConceptId.getAttribute("created");
                    created = FormatHelper.formatXmlTimestampToDateTime(created);

                    //CODE
                    String qcode = elementConceptId.getAttribute("qcode");
                    String code = G2XmlHelper.splitQcode(qcode, false);
                    //Default value
                    String defaultValue = G2XmlHelper.getValueByLanguage(element, "name", null);
                    //RETIRED
                    String retired = elementConceptId.getAttribute("retired");
                    retired = FormatHelper.formatXmlTimestampToDateTime(retired);
                    //Language value
                    String selectedLanguage = choicheLang.getSelectedItem();
                    String definedValue = G2XmlHelper.getValueByLanguage(element, "name", selectedLanguage);

                    model.addRow(new String[]{qcode, definedValue, defaultValue, code, created, retired});
                }
            }
        }
    }

    /**
     * Runs the queries only when both a qcode and a selected scheme exist, and otherwise leaves
     * the table empty. The five relationship kinds are queried in a fixed order, so rows are
     * grouped by kind. An exception is logged for that kind only, and the loop moves on to the
     * next.
     */
    public void buildRelationshipTable(String qcode) {
        DefaultTableModel model = (DefaultTableModel) tableRelationship.getModel();
        G2MutableTreeNode selectedScheme = getSelectedSchemeNode();

        if (model.getColumnCount() <= 0) {
            model.addColumn("Relationship");
            model.addColumn("Name");
            model.addColumn("Scheme");
            model.addColumn("Code");
        }

        //Remove all
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }

        //Load new data
        if (qcode != null && selectedScheme != null) {
            G2Scheme g2Scheme = (G2Scheme) selectedScheme.getUserObject();
            if (g2Scheme.getDoc() != null) {
                Document doc = g2Scheme.getDoc();

                String[] relationships = new String[]{"sameAs", "narrower", "broader", "related", "facet"};

                for (String relationship : relationships) {
                    try {
                        // Selects the qcode attributes of the concept's relationship children; for
                        // "abc:1" with a broader child of qcode "abc:0", one node with text
                        // "abc:0" is returned.
                        String query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/../" + relationship + "/@qcode";
                        NodeList nl = G2XmlHelper.xPathValues(doc, query);
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i);
                            String relatedQcode = node.getTextContent();
                            String scheme = G2XmlHelper.splitQcode(relatedQcode, true);
                            String code = G2XmlHelper.splitQcode(relatedQcode, false);
                            // The name comes from whichever loaded scheme owns the related qcode's
                            // alias, and it is null when none does.
                            String name = getRelationshipSchemeName(relatedQcode);

                            // From an attribute node, ".." is its owning element, so this reads
                            // rel on the same relationship element. For example, rel "x" on a
                            // broader element turns the kind into "broader (x)".
                            String rel = G2XmlHelper.xPathValue(node, "../@rel");
                            String kind = relationship;
                            if (rel != null) {
                                kind += " (" + rel + ")";
                            }
                            model.addRow(new String[]{kind, name, scheme, code});
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    public void buildDetailTable(String qcode) {
        DefaultTableModel model = (DefaultTableModel) tableDetail.getModel();
        G2MutableTreeNode selectedScheme = getSelectedSchemeNode();
        String selectedLanguage = choicheLang.getSelectedItem();

        if (model.getColumnCount() <= 0) {
            model.addColumn("Field");
            model.addColumn("Value");
        }

        //Remove all
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }

        //Load new data
        if (selectedScheme != null) {
            G2Scheme g2Scheme = (G2Scheme) selectedScheme.getUserObject();
            if (g2Scheme.getDoc() != null) {
                Document doc = g2Scheme.getDoc();
                String query = null;
                String result = null;
                NodeList nodeList;
                Node item;

                if (qcode == null) {

                    query = "knowledgeItem/rightsInfo/copyrightHolder/@qcode";
                    result = G2XmlHelper.xPathValue(doc, query);
                    model.addRow(new String[]{"Copyright (qcode)", result});

                    query = "knowledgeItem/rightsInfo/copyrightHolder/name";
                    result = G2XmlHelper.xPathValue(doc, query);
                    model.addRow(new String[]{"Copyright (name)", result});

                    query = "knowledgeItem/rightsInfo/usageTerms";
                    result = G2XmlHelper.xPathValue(doc, query);
                    model.addRow(new String[]{"Usage terms", result});

                    query = "knowledgeItem/@version";
                    result = G2XmlHelper.xPathValue(doc, query);
                    model.addRow(new String[]{"Version", result});

                    NodeList nodeListItemMeta = doc.getElementsByTagName("itemMeta");
                    // The title is taken from the first itemMeta element.
                    result = G2XmlHelper.getValueByLanguage((Element) nodeListItemMeta.item(0), "title", selectedLanguage);
                    if (result == null) {
                        result = G2XmlHelper.getValueByLanguage((Element) nodeListItemMeta.item(0), "title", null);
                    }
                    model.addRow(new String[]{"Title", result});

                    query = "knowledgeItem/itemMeta/edNote";
                    result = G2XmlHelper.xPathValue(doc, query);
                    model.addRow(new String[]{"EdNote", result});
                } else {
                    // The code part is shown on its own, so "abc:123" gives "123".
                    model.addRow(new String[]{"Code", G2XmlHelper.splitQcode(qcode, false)});
                    model.addRow(new String[]{"QCode", qcode});

                    query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/../type/@qcode";
                    result = G2XmlHelper.xPathValue(doc, query);
                    model.addRow(new String[]{"Type", result});

                    query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/@created";
                    result = G2XmlHelper.xPathValue(doc, query);
                    try {
                        // If formatting the timestamp fails, the raw attribute value is kept.
                        result = FormatHelper.formatXmlTimestampToDateTime(result);
                    } catch (Exception e) {
                    }
                    model.addRow(new String[]{"Created", result});

                    query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/@retired";
                    result = G2XmlHelper.xPathValue(doc, query);
                    try {
                        result = FormatHelper.formatXmlTimestampToDateTime(result);
                    } catch (Exception e) {
                    }
                    model.addRow(new String[]{"Retired", result});

                    result = "";
                    query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/..";
                    // One Name row is added per matching concept element, so an unknown qcode adds
                    // no Name row at all; the Definition and Note blocks below follow the same
                    // pattern.
                    nodeList = G2XmlHelper.xPathValues(doc, query);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        item = nodeList.item(i);
                        result = G2XmlHelper.getValueByLanguage((Element) item, "name", selectedLanguage);
                        if (result == null) {
                            result = G2XmlHelper.getValueByLanguage((Element) item, "name", null);
                        }
                        model.addRow(new String[]{"Name", result});
                    }

                    result = "";
                    query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/..";
                    nodeList = G2XmlHelper.xPathValues(doc, query);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        item = nodeList.item(i);
                        result = G2XmlHelper.getValueByLanguage((Element) item, "definition", selectedLanguage);
                        if (result == null) {
                            result = G2XmlHelper.getValueByLanguage((Element) item, "definition", null);
                        }
                        model.addRow(new String[]{"Definition", result});
                    }

                    result = "";
                    query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/..";
                    nodeList = G2XmlHelper.xPathValues(doc, query);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        item = nodeList.item(i);
                        result = G2XmlHelper.getValueByLanguage((Element) item, "note", selectedLanguage);
                        if (result == null) {
                            result = G2XmlHelper.getValueByLanguage((Element) item, "note", null);
                        }
                        model.addRow(new String[]{"Note", result});
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the picker with the current selection as its first item, so it stays selected after
     * removeAll. Every other language of the scheme is added after it; the Set has no duplicates
     * and the check skips the selected one.
     */
    public void addNewLanguages(G2Scheme g2Scheme) {
        Set<String> languages = G2XmlHelper.getAllLanguages(g2Scheme);
        String selected = choicheLang.getSelectedItem();
        choicheLang.removeAll();
        choicheLang.addItem(selected);

        for (String language : languages) {
            if (!selected.equals(language)) {
                choicheLang.addItem(language);
            }
        }
    }

    /**
     * Returns the selected node only when it holds a scheme. Catalogs, the root and no selection
     * give null, which every builder here checks for.
     */
    public G2MutableTreeNode getSelectedSchemeNode() {
        G2MutableTreeNode selected = (G2MutableTreeNode) schemeTree.getLastSelectedPathComponent();
        if (selected != null && selected.isG2Scheme()) {
            return selected;
        }
        return null;
    }

    public JLabel getStatusMessageLabel() {
        return statusMessageLabel;
    }

    public G2MutableTreeNode getNoCatalogNode() {
        return noCatalogNode;
    }

    public String getSelectedLanguage() {
        return choicheLang.getSelectedItem();
    }

    /**
     * Scheme nodes go under noCatalogNode unless isSchemeExists finds an existing match there.
     * Other nodes are appended to the root. insertNodeInto fires the model event, so the tree
     * shows the node at once, and refresh then runs on the model.
     */
    public void addSchemeTreeNode(G2MutableTreeNode node) {
        DefaultTreeModel model = (DefaultTreeModel) schemeTree.getModel();
        if (node.isG2Scheme()) {
            if (!(G2TreeModelListener.isSchemeExists(noCatalogNode, node.getG2Scheme()))) {
                model.insertNodeInto(node, noCatalogNode, noCatalogNode.getChildCount());
            }
        } else {
            model.insertNodeInto(node, rootNode, rootNode.getChildCount());
        }
        G2TreeModelListener.refresh(model);
    }

    /**
     * Returns the name of the related concept in the selected language,
     * or null if no matching scheme is available.
     */
    public String getRelationshipSchemeName(String qcode) {
        String languageValue = null;
        NodeList nodeList = getRelationshipScheme(qcode);
        if (nodeList != null) {
            // Only the first matching concept element supplies the name.
            Element item = (Element) nodeList.item(0);
            String language = getSelectedLanguage();
            languageValue = G2XmlHelper.getValueByLanguage(item, "name", language);
            // With no name in the selected language, the language-neutral name is used.
            if (languageValue == null) {
                languageValue = G2XmlHelper.getValueByLanguage(item, "name", null);
            }
            return languageValue;
        }
        return null;
    }

    /**
     * Returns the concept nodes for the qcode from the scheme whose alias
     * matches the qcode's prefix, or null if no such scheme is loaded.
     */
    public NodeList getRelationshipScheme(String qcode) {
        // Returns on the first child of allSchemeNode whose alias equals the qcode's prefix and
        // whose document is loaded; children without a document are passed over.
        String alias = G2XmlHelper.splitQcode(qcode, true);

        Enumeration children = allSchemeNode.children();
        while (children.hasMoreElements()) {
            G2MutableTreeNode node = (G2MutableTreeNode) children.nextElement();
            G2Scheme g2Scheme = node.getG2Scheme();
            Document doc = g2Scheme.getDoc();
            if (doc != null) {
                if (alias.equals(g2Scheme.getAlias())) {
                    String query = "knowledgeItem/conceptSet/concept/conceptId[@qcode='" + qcode + "']/..";
                    return G2XmlHelper.xPathValues(doc, query);
                }
            }
        }
        return null;
    }

    /**
     * Empties the concept tree by clearing the reused root and reloading the model. For a scheme,
     * it installs a renderer built from the scheme's alias and lets the tree add the scheme's
     * concepts; for null, the tree stays empty.
     */
    public void buildConceptTree(G2Scheme g2Scheme) {
        DefaultTreeModel model = (DefaultTreeModel) treeConcept.getModel();
        // This local rootNode shadows the field: it is the concept tree's root, not the scheme
        // tree's root.
        G2RelationTreeNode rootNode = (G2RelationTreeNode) model.getRoot();
        rootNode.setUserObject("");
        rootNode.removeAllChildren();
        model.reload();

        if (g2Scheme != null) {
            treeConcept.setCellRenderer(new G2RelationTreeCellRenderer(g2Scheme.getAlias()));
            treeConcept.addNode(g2Scheme);
        }
    }
}
