/*
 * Loads a process template from a PDSL file and draws it as a graph, with one vertex per activity
 * and one edge per transition. The constructor loads the template through ProcessModel and places
 * the activity vertices on a fixed grid. It gathers the transitions that reference each activity,
 * then joins the vertices of each transition with an edge. While loading it sends progress values
 * and status text through AppEventController. main reads -h/--help and shows the graph in a
 * scrollable frame.
 */
package org.bradetia.process.gui;

import bsh.EvalError;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.bradetia.appfw.appbeans.AppEventController;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.gui.component.ExitableJFrame;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.ProcessModel;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;

public class Display extends mxGraph {
    
    
    private final static Logger log = Logger.getLogger(Display.class);

    /**
     * Stays null when loading fails, so getProcessTemplate can return null.
     */
    private ProcessTemplate processTemplate = null;

    private TimeStamp    processTimestamp = null;
    
    private mxGraphModel model = new mxGraphModel();

    /**
     * Keyed by activity POID so that the second pass can look up the cell for each transition's
     * getFrom() and getTo() endpoints.
     */
    private final Map<POID, mxCell> vertexMap = new HashMap<POID, mxCell>();
    /**
     * A transition is usually reached twice, once as "From" of one activity and once as "To" of
     * another; the set, using Transition's equals, keeps one copy so each edge is drawn once.
     */
    private final Set<Transition> transitions = new HashSet<Transition>();
    /**
     * Activities that no transition references through "To".
     */
    private final Set<ActivityTemplate> starters = new HashSet<ActivityTemplate>();
    /**
     * Activities that no transition references through "From".
     */
    private final Set<ActivityTemplate> finalizers = new HashSet<ActivityTemplate>();

    
    public Display(String pdFilename) {
        
        super();
        // Replaces the model that super() created with this field's model.
        setModel(model);
        
        // message type 1 sets the progress value, type 3 sets the status text
        AppEventController.get().fireNewMessage("0", 1);
        
      processTemplate = null;

      int percent = 5;

      try {

          ProcessModel pm = new ProcessModel(ObjectSetRegistry.getCurrentRegistry());

          AppEventController.get().fireNewMessage("" + (percent), 1);
        
        
            AppEventController.get().fireNewMessage("loading process description ...",
                3);
            
            processTemplate = pm.loadProcessTemplate(new File(pdFilename));
            // The file's last-modified time is kept as the version that getProcessVersion returns.
            processTimestamp = new TimeStamp(new File(pdFilename).lastModified());

      } catch (IOException ioex) {

          log.error("could not load PDSL process definition from " + pdFilename + ": " + ioex);
        // An early return leaves the graph empty and processTemplate null, and the final "-1"
        // progress message is never sent.
        return;

      } catch (EvalError evex) {

          log.error(
                        "script error loading PDSL process definition from " + pdFilename + ": " + evex);
        return;

      }
      
        
      List<? extends ActivityTemplate> pAct = processTemplate.getActivities();

      if (pAct == null) {
        throw new ProcessEngineException(
            "no activities defined for process " + processTemplate.getCommonName());
      }

      log.info("found " + pAct.size() + " activities");
        AppEventController.get().fireNewMessage(
                "processing " + pAct.size() + " activities ...", 3);

        Iterator aIter = pAct.iterator();

      int iact = 0;
      int xpos = 20;
      int ypos = 20;

      while (aIter.hasNext()) {

          iact++;
        // Progress runs from 25 toward 50 using integer arithmetic; with 4 activities the step is
        // 2500/4 = 625, so iact=1 gives 25+6 = 31 and iact=4 gives 25+25 = 50. With more than 2500
        // activities the step becomes 0 and progress stays at 25.
        percent = 25 + iact * (25 * 100 / pAct.size()) / 100;
          AppEventController.get().fireNewMessage("" + (percent), 1);
        
        ActivityTemplate act = (ActivityTemplate) aIter.next();

            Rectangle bounds = new Rectangle(xpos, ypos, 150, 20);
            
        
            // Columns sit at x = 20, 320 and 620; the next step reaches 920, which is over 670, so
            // x wraps to 20 and y moves down 70, giving three vertices per row.
            xpos = (xpos + 300);
            if (xpos > 670) {
                ypos = ypos + 70;
                xpos = 20;
            }
        
            mxCell vertex = insertVertex(act.getCommonName(), bounds);

            vertexMap.put(act.getPOID(), vertex);

          // Transitions whose "From" is this activity; with none, the activity has no outgoing
          // step.
          List<Transition> fromTs = act.getReferencesFrom(Transition.class, "From");

          if (fromTs.size() < 1) {
              log.info("activity '" + act.getCommonName() + "' is a finalizer.");
              finalizers.add(act);
        } else {
            transitions.addAll(fromTs);
          }

          List<Transition> toTs = act.getReferencesFrom(Transition.class, "To");

          if (toTs.size() < 1) {
            log.info("activity '" + act.getCommonName() + "' is a starter.");
            starters.add(act);
        } else {
            this.transitions.addAll(toTs);
          }

      }

      int itr = 0;
        AppEventController.get().fireNewMessage(
                "processing " + this.transitions.size() + " transitions ...", 3);
        
        log.debug("processing " + this.transitions.size() + " transitions ...");
        
        // With no transitions the body never runs, so the division by transitions.size() cannot be
        // reached with zero.
        for(Transition t : this.transitions) {
            
            itr++;
        percent = 50 + itr * (25 * 100 / transitions.size()) / 100;
            AppEventController.get().fireNewMessage("" + (percent), 1);
            
            
            // A transition whose endpoint activity was not in the template's activity list gets a
            // null cell here and is skipped below.
            mxCell fromVertex = vertexMap.get(t.getFrom().getPOID());
            mxCell toVertex = vertexMap.get(t.getTo().getPOID());
 
            if((fromVertex == null) || (toVertex == null)) {
                log.error("transition " + t.getCommonName() + " has zero or one activity");
                continue;
            }
            insertEdge(t.getCommonName(), fromVertex, toVertex);
            
            
        }


      percent = 75;
      AppEventController.get().fireNewMessage("" + (percent), 1);
      AppEventController.get().fireNewMessage("layout graph ...",
                3);
      AppEventController.get().fireNewMessage("process description loaded",
                3);

        // Sent only when loading succeeds.
        AppEventController.get().fireNewMessage("-1", 1);

    }
    
    /**
     * Inserts a vertex whose value (and label) is the object, returning the inserted cell so edges
     * can attach to it.
     */
    mxCell insertVertex(Object obj, Rectangle bounds) {
        // A null parent places the vertex under the graph's default parent, and a null id lets the
        // model assign one.
        return (mxCell) insertVertex(null, null, obj, bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
    /**
     * The id and the label are the string form of obj and the value is obj.
     */
    Object insertEdge(Object obj, Object source, Object target) {
        return insertEdge(null, obj.toString(), obj, source, target);
    }
    
    void layoutGraph() {        
        // The layout is done by Spring, which is given this whole graph.
        layoutGraphWithSpring();
    }
    
     void layoutGraphWithSpring() {
        Spring spring=new Spring();
        spring.compute(this);
    }
    
    

    
    public boolean isGroup(Object cell)
    {
        // Always throws, whatever cell is passed.
        throw new UnsupportedOperationException("not ported to newer JGraph");
    }
    
    
    /**
     * Returns the other end of edge; the check is by reference, so a vertex that is neither end
     * yields the source.
     */
    public Object getNeighbour(mxCell edge, mxCell vertex) {
        Object source=getSourceVertex(edge);
        if (vertex==source)
            return getTargetVertex(edge);
        else
            return source;
     }
    
     public Object getSourceVertex(mxCell edge) {
        return edge.getSource();
    }

    public Object getTargetVertex(mxCell edge) {        
        return edge.getTarget();
    }

    

    public ProcessTemplate getProcessTemplate(){
        return this.processTemplate;
    }

    public TimeStamp getProcessVersion() {
        return processTimestamp;
    }

     /**
      * msg is printed first when it is not null; all output goes to stderr.
      */
     static void usage(String msg) {

        if (msg != null) {
            System.err.println(msg);
          }

        System.err.println("usage: java [-cp ...] Display <pdFilename>");
        System.err.println(" or to get help on usage:");
        System.err.println("usage: java [-cp ...] Display (-h|--help)");

    }

    public static void main( String[] args ) {


        LoggingSystem.setUp();

        // The single long option --help maps to 'h', the same as the short option string "h".
        LongOpt optDesc[] = new LongOpt[1];

        optDesc[0] = new LongOpt("help", LongOpt.ArgType.NO_ARGUMENT, null, 'h');
        
        Getopt opts = new Getopt("Display", args, "h", optDesc);

        // Missing-argument (':') and unknown ('?') options are ignored, so parsing carries on past
        // them.
        for (int c; (c = opts.getopt()) != -1;) switch (c) {

        case 'h':

          usage(null);

          return;

        case ':':
          break;

        case '?':
        default:

          break;

        }

        // Index of the first argument that is not an option; only that argument is used and any
        // later ones are ignored.
        int    index  = opts.getOptind();

        if (index <args.length) {

        String pdFilename = args[index];
        
        
        final JFrame mainFrame = new ExitableJFrame("Display");
               
        // The Display constructor loads the file on the calling thread before the frame becomes
        // visible.
        mainFrame.getContentPane().add(
            new JScrollPane(
                new mxGraphComponent(new Display(pdFilename))
                )
            );
        // 780 wide covers the third grid column, which ends at 620 + 150 = 770.
        mainFrame.setSize(780, 580);
        mainFrame.setVisible(true);
    } else {
        usage("no process description filename specified");
    }
        
    }
}
