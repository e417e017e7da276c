/*
 * Implements a process-template editing plugin that loads a process description from a local file,
 * shows it as a graph, derives an editable ProcessTemplate from it and publishes that template for
 * the project selected in the project tree. Tree-selection, document-change and attribute-change
 * listeners update the fields selectedTreeNode, currentDisplay and processTemplateWrapper, and
 * each of them refreshes the toolbar and menu from that state. The steps must run in order.
 * Opening a file sets currentDisplay and processModel, which enables deriving. Deriving needs a
 * selected project and sets the wrapper, which enables publishing. Publishing sends the wrapped
 * template through the project's pooled publisher. deriveProcessTemplate separately rebuilds a
 * template tree from a bound Process, recursing into nested processes.
 */
package org.bradetia.process.gui;

import com.mxgraph.swing.mxGraphComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.bradetia.appfw.appbeans.AppGUI;
import org.bradetia.appfw.objgui.FormPanel;
import org.bradetia.appfw.plugin.PluginBase;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.appfw.plugin.PluginPopupEvent;
import org.bradetia.appfw.plugin.PluginPopupListener;
import org.bradetia.appfw.plugin.projectTree.ProjectTreePlugin;
import org.bradetia.appfw.plugin.tree.IOETreeNode;
import org.bradetia.appfw.plugin.tree.PluginTreeNode;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.JoinRestriction;
import org.bradetia.binding.erm.LoopActivity;
import org.bradetia.binding.erm.LoopActivityTemplate;
import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RouteActivity;
import org.bradetia.binding.erm.RouteActivityTemplate;
import org.bradetia.binding.erm.SplitRestriction;
import org.bradetia.binding.erm.ToolActivity;
import org.bradetia.binding.erm.ToolActivityTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.schema.Project;
import org.bradetia.gui.actions.FileNewAction;
import org.bradetia.gui.actions.FileNewCommand;
import org.bradetia.gui.actions.FileOpenAction;
import org.bradetia.gui.actions.FileOpenCommand;
import org.bradetia.gui.actions.FilePublishAction;
import org.bradetia.gui.actions.FilePublishCommand;
import org.bradetia.gui.util.ExtensionFileFilter;
import org.bradetia.gui.util.SwingWorkerThread;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.process.ProcessModel;
import org.bradetia.wrapper.ObjectAttributeChangeListener;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;
import org.bradetia.wrapper.erm.ProcessTemplateWrapper;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.ObjGUI;
import org.bradetia.wrapper.guispec.Separator;
import org.bradetia.wrapper.guispec.Validation;

public class ProcessTemplatePlugin extends PluginBase {

    private static final Logger log = Logger.getLogger(ProcessTemplatePlugin.class);

    /**
     * Document and toolbar keys; PTChangeListener compares the current document name against the
     * two document names to decide when this plugin's toolbar is shown.
     */
    static final String PROCESS_TEMPLATE = "Process Template";
    static final String PROCESS_GRAPH = "Process Graph";
    static final String TEMPLATE_PROPS = "Process Template Properties";

    /**
     * The first ProjectTreePlugin found among the manager's plugins; it supplies tree selection
     * and popup events.
     */
    private ProjectTreePlugin   treePlugin;
    /**
     * Last IOETreeNode selected in the project tree, or null once the selection is cleared;
     * getProject and getProjectNode read from it.
     */
    private IOETreeNode        selectedTreeNode;
    /**
     * Initial content of the graph document; it also parents the file chooser after the graph
     * document is replaced by a loaded graph.
     */
    private JComponent          myDisplayPane;
    private JComponent          myWrapperPane;

    /**
     * Property form, built from XML on the first derive and reused afterwards with a new wrapper.
     */
    private FormPanel<ProcessTemplateWrapper> myGUI;
    private JTree               myTree;
    private JMenu               menu;
    /**
     * Invoked directly with a null event after state changes so the menu items are rebuilt with
     * current enablement, not only when the menu opens.
     */
    private PTMenuListener      menuListener;

    private JButton             openTB;
    private JButton             newTB;
    private JButton             publishTB;

    /**
     * Graph loaded by the open action; a non-null value enables the derive button and menu item.
     */
    private Display currentDisplay;
    /**
     * Wrapper around the derived template; a non-null value enables the publish button, and its
     * isChanged flag gates the publish menu item and the close prompt.
     */
    private ProcessTemplateWrapper processTemplateWrapper;
    private ObjectAttributeChangeListener objectListener;

    private ObjectSet ptOs;
    /**
     * Built from the loaded display's template in the same step that assigns currentDisplay; the
     * derive action reads its template.
     */
    protected ProcessModel processModel;

    /**
     * Initialisation happens here and fails with IllegalStateException when no ProjectTreePlugin
     * is registered.
     */
    public ProcessTemplatePlugin(PluginManager manager, String name, String[] args) {
        super(manager, name, args);

        init();
    }

    /**
     * Prompts only when a wrapper exists and reports changes. OK clicks the publish button, which
     * runs PTFilePublishListener synchronously. Cancel closes without publishing.
     */
    public void close() {
        if (processTemplateWrapper != null &&
            processTemplateWrapper.isChanged()) {
            int answer = JOptionPane.showConfirmDialog(
                    getManager().getAppGUI(),
                    "Publish changes before closing ?",
                    "Publish ?",
                    JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                publishTB.doClick();
            }
        }
        log.debug("closing plugin");
    }

    /**
     * Order matters here: the tree plugin must be found before listeners are attached to it. The
     * toolbar buttons and menuListener must exist before the AppGUI change listener is registered,
     * because its handler calls updateToolbar and menuListener.
     */
    private void init() {

        // The loop stops at the first matching plugin, so with several ProjectTreePlugins only the
        // earliest listed one is used.
        for (Iterator it = getManager().listPlugins().iterator(); it.hasNext();) {
            Object     obj = it.next();
            if (obj instanceof ProjectTreePlugin) {
                treePlugin = (ProjectTreePlugin) obj;
                break;
            }
        }

        if (treePlugin == null) {
            throw new IllegalStateException("no ProjectTreePlugin found");
        }

        treePlugin.addTreeSelectionListener(new PTProjTreeListener());
        treePlugin.addPluginPopupListener(new PTProjPopupListener());

        objectListener = new PTObjectListener();

        createToolbar();

        menu = new JMenu("Process");
        getManager().getAppGUI().getMenubar().add(menu);
        log.debug("added menu " + menu);
        menuListener = new PTMenuListener();
        menu.addMenuListener(menuListener);

        getManager().getAppGUI().addChangeListener(new PTChangeListener());

        // BorderLayout lets a component added to this pane fill the whole document area.
        myDisplayPane = new JPanel();
        myDisplayPane.setBackground(Color.yellow);
        myDisplayPane.setLayout(new BorderLayout());

        myWrapperPane = new JPanel();
        myWrapperPane.setBackground(Color.blue);

        addDocument(PROCESS_GRAPH, myDisplayPane);
        addDocument(TEMPLATE_PROPS, myWrapperPane);

        // The graph document is selected first, so the initial view is the empty graph pane.
        getManager().getAppGUI().showDocument(PROCESS_GRAPH);
    }

    /**
     * The toolbar is registered under PROCESS_TEMPLATE and shown by PTChangeListener. The returned
     * buttons are kept in fields so updateToolbar can toggle them and close can trigger a publish.
     */
    protected void createToolbar() {
        JToolBar toolbar = new JToolBar();
        getManager().getAppGUI().addToolbar(toolbar, PROCESS_TEMPLATE);

        newTB = toolbar.add(new FileNewAction(new PTFileNewListener()));
        newTB.setToolTipText("derive new process template from currently loaded process");

        openTB = toolbar.add(new FileOpenAction(new PTFileOpenListener()));
        openTB.setToolTipText("view process defined in local file");

        publishTB = toolbar.add(new FilePublishAction(new PTFilePublishListener()));
        publishTB.setToolTipText("publish currently edited process template");

    }
    
    /**
     * Open is always enabled and derive needs a loaded graph. Publish needs only a wrapper, even
     * an unchanged one, whereas the publish menu item also requires isChanged; an unchanged
     * publish just logs "nothing to save".
     */
    protected void updateToolbar() {
        log.debug("updateToolbar");
        openTB.setEnabled(true);
        newTB.setEnabled(currentDisplay != null);
        publishTB.setEnabled(processTemplateWrapper != null);
    }

    /**
     * Returns the project of the selected tree node, or null when nothing is selected; the publish
     * and derive actions stop with a warning on null.
     */
    protected Project getProject() {
        if (selectedTreeNode != null && selectedTreeNode instanceof IOETreeNode) {
            return selectedTreeNode.getProject();
        } else {
            return null;
        }
    }
    
    /**
     * Walks up the parent chain from the selected node, starting with the node itself, and returns
     * the first PluginTreeNode it meets. If the selected node is already a PluginTreeNode, it is
     * returned directly.
     */
    protected PluginTreeNode getProjectNode() {
        if (selectedTreeNode != null && selectedTreeNode instanceof IOETreeNode) {
            TreeNode tn = selectedTreeNode;
            while(! (tn instanceof PluginTreeNode)) {
                tn = tn.getParent();
            }
            if (tn instanceof PluginTreeNode) {
                return (PluginTreeNode) tn;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * No-op update hook.
     */
    public void update() {}

    /**
     * Attached to each wrapper created by the derive action, so every attribute edit re-evaluates
     * the toolbar and menu; this is how the publish menu item becomes enabled once the wrapper
     * reports a change.
     */
    public class PTObjectListener implements ObjectAttributeChangeListener {
        public void valueChanged(ObjectAttributeChangedEvent ev) {
            log.debug("ObjectEvent valueChanged");
            updateToolbar();
            menuListener.menuSelected(null);
        }
    }

    /**
     * Both plugin documents get identical handling. Switching to a document of another plugin
     * falls to default and leaves the toolbar as it is.
     */
    public class PTChangeListener implements ChangeListener {

        public void stateChanged(ChangeEvent ev) {

            switch(getManager().getAppGUI().getCurrentDocumentName()) {
                case PROCESS_GRAPH:
                    getManager().getAppGUI().showToolbar(PROCESS_TEMPLATE);
                    updateToolbar();
                    menuListener.menuSelected(null);
                    break;
                case TEMPLATE_PROPS:
                    getManager().getAppGUI().showToolbar(PROCESS_TEMPLATE);
                    updateToolbar();
                    menuListener.menuSelected(null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tracks the tree selection. A cleared selection sets selectedTreeNode to null. A selected
     * node that is not an IOETreeNode returns early, so the previous selection stays in effect and
     * the toolbar is not refreshed.
     */
    public class PTProjTreeListener implements TreeSelectionListener {

        public void valueChanged(TreeSelectionEvent ev) {
            log.debug("PTProjTreeListener");
            myTree = (JTree) ev.getSource();

            TreePath    selPath = myTree.getSelectionPath();
            IOETreeNode    node = null;

            if (selPath != null) {
                try {
                    node = (IOETreeNode) selPath.getLastPathComponent();
                } catch (ClassCastException ccexp) {
                    log.debug("last tree node is not a PluginTreeNode");
                    return;
                }
            }

            selectedTreeNode = node;
            updateToolbar();
            menuListener.menuSelected(null);
        }
    }

    /**
     * Only logs the popup; no menu entries are contributed.
     */
    public class PTProjPopupListener implements PluginPopupListener {

        public void popupCalled(PluginPopupEvent ev) {
            log.debug("PTProjPopupListener");
            if (selectedTreeNode == null) {
            }
        }
    }

    /**
     * Both entry points end in actionPerformed; run casts its event to ActionEvent, so it needs an
     * ActionEvent. Publishing happens only for a changed wrapper with a selected project, and the
     * template goes to the pooled publisher for that project.
     */
    public class PTFilePublishListener implements ActionListener, FilePublishCommand {

        public void run(EventObject ev) {
            this.actionPerformed((ActionEvent) ev);
        }

        public void actionPerformed(ActionEvent ev) {
            if (processTemplateWrapper != null && processTemplateWrapper.isChanged()) {
                Project project = getProject();
                
                if (project == null) {
                    log.warn("no tree entry selected for publishing");
                    return;
                }
                
                PooledPublisher publisher = PooledPublisher.getInstance(project);
                publisher.advertiseWithInlineOS(processTemplateWrapper.getProcessTemplate());
            } else {
                log.debug("nothing to save");
                
            }
        }
    }

    /**
     * Lets the user pick a .pdsl file, starting in the working directory (or "." when user.dir is
     * unset). The file is loaded on a worker thread, and the graph document is swapped on
     * completion; cancelling the dialog does nothing.
     */
    public class PTFileOpenListener implements ActionListener, FileOpenCommand {
        
        public void run(EventObject ev) {
            this.actionPerformed((ActionEvent) ev);
        }

        public void actionPerformed(ActionEvent ev) {
            log.debug("PTOpenFileListener");

            JFileChooser chooser = new JFileChooser(System.getProperty("user.dir", "."));
            ExtensionFileFilter filter = new ExtensionFileFilter("pdsl");
            filter.setDescription("Process description language files");
            chooser.setFileFilter(filter);
            
            int returnVal = chooser.showOpenDialog(myDisplayPane);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // load the process in the background and show it as graph when done
            SwingWorkerThread loadFileThr = new SwingWorkerThread(new Object[] {chooser.getSelectedFile().getPath()}) {
                // Declared for the worker but not read by construct or finished.
                Cursor oldcursor = null;

                // Runs off the event thread. currentDisplay and processModel are assigned together
                // in finished(), on the event thread that derive runs on.
                public Object construct() {
                    AppGUI.getInstance().setBusyIndicator();
                    // The full path of the chosen file is passed, so the Display finds it from any
                    // working directory.
                    return new Display((String) params[0]);
                }

                // Called after construct returns. The Display is an mxGraph, since it is passed to
                // mxGraphComponent, and it replaces the graph document under the same name. The
                // busy indicator set in construct is cleared only at the end of this method.
                public void finished() {
                    currentDisplay = (Display) getValue();
                    processModel = new ProcessModel(currentDisplay.getProcessTemplate());
                    JComponent jc = new mxGraphComponent(currentDisplay);
                    removeDocument(PROCESS_GRAPH);
                    addDocument(PROCESS_GRAPH, jc);
                    getManager().getAppGUI().showDocument(PROCESS_GRAPH);
                    newTB.setEnabled(true);
                    AppGUI.getInstance().unsetBusyIndicator();
                }
            };
            loadFileThr.start();
        }
    }

    /**
     * Requires a loaded graph and a selected project. It wraps the loaded model's template,
     * attaches the attribute listener so edits refresh the UI, and shows the properties document.
     * The form is built from the classpath XML only the first time; later derives only swap the
     * wrapper.
     */
    public class PTFileNewListener implements ActionListener, FileNewCommand {
        public void run(EventObject ev) {
            this.actionPerformed((ActionEvent) ev);
        }

        public void actionPerformed(ActionEvent ev) {
            log.debug("PTFileNewListener");

            if (currentDisplay == null) {
                log.warn("no process definition loaded");
                return;
            }
            
            Project project = getProject();
            if (project == null) {
                log.warn("no tree entry selected for publishing");
                return;
            }
            
            ProcessTemplate pt = processModel.getProcessTemplate();
            processTemplateWrapper = new ProcessTemplateWrapper(pt);
            processTemplateWrapper.addObjectAttributeChangeListener(objectListener);

            // The first derive unmarshals the form description with a JAXB context covering the
            // listed GUI-spec classes and adds the resulting form to the properties pane.
            if (myGUI == null) {
                try {
                    JAXBContext jaxb = JAXBContext.newInstance(
                        ObjGUI.class,
                        Attribute.class,
                        Method.class,
                        Separator.class,
                        Validation.class
                    );
                    Unmarshaller unmarshaller = jaxb.createUnmarshaller();
                    ObjGUI objGUI = (ObjGUI) unmarshaller.unmarshal(
                        ProcessTemplatePlugin.class.getResourceAsStream("/org/bradetia/process/gui/ProcessTemplatePlugin-pt-gui.xml")
                        ); 
                    
                    myGUI = new FormPanel(objGUI);
                    myGUI.setWrapper(processTemplateWrapper);
                    
                    myWrapperPane.add(myGUI, BorderLayout.CENTER);
                } catch (JAXBException ex) {
                    // A missing or unreadable GUI description stops the action with an unchecked
                    // exception instead of leaving the plugin without a form.
                    throw new IllegalStateException("could not read GUI description from resources", ex);
                }
            } else {
                myGUI.setWrapper(processTemplateWrapper);
            }
            
            getManager().getAppGUI().showDocument(TEMPLATE_PROPS);
            
        }
    }

    /**
     * Mirrors a bound Process as a new ProcessTemplate. Every template object is created in os
     * under the publisher's RCID with the given version string. actMap is local to each call and
     * maps each source activity's POID to its template, so transitions can be re-pointed at
     * templates. Nested processes are derived by a recursive call, which collects and rewires
     * their inner transitions inside that call.
     */
    ProcessTemplate deriveProcessTemplate(
            Publisher pub,
            ObjectSet os,
            org.bradetia.binding.erm.Process process,
            String ptVersionStr) {    
        

        Map<POID, ActivityTemplate> actMap = new HashMap<POID, ActivityTemplate>();
        
        // process
        ProcessTemplate pt = ErmFactory.newProcessTemplate(
                os,
                pub.getRCID(),
                process.getCommonName(),
                ptVersionStr
        );
        pt.setCommonName(process.getCommonName());
        pt.setDescription(process.getDescription());
        
        List<Activity> acts = process.getActivities();
        List<ActivityTemplate> ptActs = new ArrayList<ActivityTemplate>();
        Set<Transition> transitions = new HashSet<Transition>();
        
        Iterator<Activity> iterAct = acts.iterator();
        while(iterAct.hasNext()) {
            Activity act = iterAct.next();
            if (act instanceof org.bradetia.binding.erm.Process) { // process activity - recursive call necessary
                // The nested template becomes an activity of pt, so transitions that touch the
                // nested process find it in actMap.
                ProcessTemplate nested = deriveProcessTemplate(pub, os, (org.bradetia.binding.erm.Process) act, ptVersionStr);
                // The nested call returns its own template, which is registered here; continue
                // skips the transition and restriction collection below for nested processes.
                ptActs.add(nested);
                actMap.put(act.getPOID(), nested);
                continue;
            }

            // create the template matching the activity type
            ActivityTemplate at;
            if(act instanceof ToolActivity) {
                ToolActivityTemplate tat = ErmFactory.newToolActivityTemplate(
                    os,
                    pub.getRCID(),
                    act.getCommonName(),
                    ptVersionStr
                    );
                // A template application is created and copied only when the tool activity has
                // one; otherwise the tool template has no application set.
                ProcessApplication papp = ((ToolActivity) act).getApplication();
                if (papp != null) {
                    ProcessApplication pa = ErmFactory.newProcessApplication(
                        os,
                        pub.getRCID(),
                        papp.getCommonName(),
                        ptVersionStr
                    );          
                    pa.setCommonName(papp.getCommonName());
                    pa.setDescription(papp.getDescription());
                    pa.setDefinition(papp.getDefinition());              
                    tat.setApplication(pa);                    
                }
                at = tat;
                
            } else if (act instanceof LoopActivity) {
                LoopActivityTemplate lat = ErmFactory.newLoopActivityTemplate(
                    os,
                    pub.getRCID(),
                    act.getCommonName(),
                    ptVersionStr
                );
                // Loop kind is the only loop-specific attribute carried over.
                lat.setKind(((LoopActivity) act).getKind());
                at = lat;

            } else if (act instanceof RouteActivity) {
                RouteActivityTemplate rat = ErmFactory.newRouteActivityTemplate(
                    os,
                    pub.getRCID(),
                    act.getCommonName(),
                    ptVersionStr
                );
                at = rat;
                
            } else {
                // Activities of no recognised subtype get a plain ActivityTemplate.
                at = ErmFactory.newActivityTemplate(
                    os,
                    pub.getRCID(),
                    act.getCommonName(),
                    ptVersionStr
                );
            }
            // copy name and description to the template
            at.setCommonName(act.getCommonName());
            at.setDescription(act.getDescription());
            
            // Transitions whose From is this activity are its outgoing ones; none means it ends
            // the flow, which is only logged. The same Transition object reached both from its
            // source and from its target is kept once by the HashSet.
            List<Transition> fromTs = act.getReferencesFrom(Transition.class, "From"); 
            if (fromTs.size() < 1) {
                log.info("activity '" + act.getCommonName() + "' is a finalizer.");
            } else {
                transitions.addAll(fromTs);
            }
            //transitions should present only once in the list even if they are both 'to' and 'from' Activities
            List<Transition> toTs = act.getReferencesFrom(Transition.class, "To");
            if (toTs.size() < 1) {
                log.info("activity '" + act.getCommonName() + "' is a starter.");
            } else {
                transitions.addAll(toTs);
            }

            // derive transition restrictions and attach them to the template
            List<TransitionRestriction> trnsRes = new ArrayList<TransitionRestriction>();
            // Each restriction is turned into a JoinRestriction if it is one and a
            // SplitRestriction otherwise, keeping only the POID name. When the activity has no
            // restriction list, the template's restrictions are left unset.
            List<TransitionRestriction> trs = act.getTransitionRestrictions();
            if (trs != null) {
                Iterator<TransitionRestriction> iterTrnsRes = act.getTransitionRestrictions().iterator();
                while(iterTrnsRes.hasNext()) {
                    TransitionRestriction tres = iterTrnsRes.next();
                    if (tres instanceof JoinRestriction) {
                        JoinRestriction jtres = ErmFactory.newJoinRestriction(
                            os,
                            pub.getRCID(),
                            tres.getPOID().getName(),
                            ptVersionStr
                        );
                        trnsRes.add(jtres);
                    } else {
                        SplitRestriction sptres = ErmFactory.newSplitRestriction(
                            os,
                            pub.getRCID(),
                            tres.getPOID().getName(),
                            ptVersionStr
                        );
                        trnsRes.add(sptres);
                    }
                }
                at.setTransitionRestrictions(trnsRes);
            }

            ptActs.add(at);
            //store in actMap: Map<POID(Activity), ActivityTemplate>
            actMap.put(act.getPOID(), at);
        }
        // Activities are set on the template only after the loop, so ptActs holds leaf templates
        // and nested templates in source order.
        pt.setActivities(ptActs);

        // Transitions listed on the process itself are added to those found through activities;
        // the set merges duplicates of the same object.
        List<Transition> trs = process.getTransitions();
        if (trs != null) {
            transitions.addAll(trs);
        }
        
        List<Transition> templtrs = new ArrayList<Transition>();
        
        Iterator<Transition> iterTrs = transitions.iterator();
        while(iterTrs.hasNext()) {
            Transition t = iterTrs.next();
            
            Transition tt = ErmFactory.newTransition(
                os,
                pub.getRCID(),
                t.getCommonName(),
                ptVersionStr
            );
           
            // copy attrs to the template
            tt.setCommonName(t.getCommonName());
            tt.setDescription(t.getDescription());
            tt.setCondition(t.getCondition());
            
            // Each endpoint is looked up in actMap by POID. An endpoint not derived in this call
            // yields null from the map, and that value is set as the template endpoint.
            Activity fromAct = (Activity) t.getFrom();
            Activity toAct = (Activity) t.getTo();
            
            // assign corresponding ActivityTemplates of the From and To Activities (from the actMap)
            ActivityTemplate fromActTpl = actMap.get(fromAct.getPOID());
            ActivityTemplate toActTpl = actMap.get(toAct.getPOID());       
            tt.setFrom( fromActTpl);

            tt.setTo( toActTpl);
            // add the created transition to the list of required
            templtrs.add(tt);
        }

        pt.setTransitions(templtrs);
        // actMap is local to this call, so clearing it only drops the references before returning.
        actMap.clear();
        return pt;
    }

    /**
     * Rebuilds the menu from scratch on each call, adding fresh action listeners each time. Derive
     * is enabled when a graph is loaded, and publish only when a wrapper exists and reports
     * changes.
     */
    public class PTMenuListener implements MenuListener {
        
        public void menuSelected(MenuEvent ev) {
            log.debug("PTMenuListener");
            menu.removeAll();
            JMenuItem item;
            item = menu.add(new JMenuItem("open file"));
            item.addActionListener(new PTFileOpenListener());
            item.setEnabled(true);
            item = menu.add(new JMenuItem("derive new template"));
            item.addActionListener(new PTFileNewListener());
            item.setEnabled(currentDisplay != null);
            item = menu.add(new JMenuItem("publish template"));
            item.addActionListener(new PTFilePublishListener());
            item.setEnabled(processTemplateWrapper != null && processTemplateWrapper.isChanged());
        }

        public void menuDeselected(MenuEvent ev) {}
        public void menuCanceled(MenuEvent ev) {}
    }

    /**
     * Label returned for this plugin.
     */
    public String toString() {
        return "Process Templates";
    }

    /**
     * Repeats init, which looks up the tree plugin again and adds another menu, toolbar, listeners
     * and documents.
     */
    public void open() throws IllegalStateException {
        init();
    }

    /**
     * Never vetoes closing; the publish prompt happens in close.
     */
    public boolean prepareForClose() throws IllegalStateException

    { return true; }
    /**
     * No actions to update.
     */
    public void updateActions()

    {}
}
