/*
 * Serves a page for viewing and controlling per-archive statistics of the handler that belongs to
 * the request's context path. The handler is looked up in the shared static JSPservlet.JSPhandlers
 * map. A request does one action at most: it switches collection off or on for every class entry,
 * clears the counters of the chosen archive, or lists them. The page then always shows a form for
 * the next request and a status line that follows the same order of checks. If the map holds no
 * handler for the path, only an error line is written.
 */
package MidaVia;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServletStat servlet handle the statistics : allow the users to modify the
 * statistics tags.
 */ 
public class ServletStat extends HttpServlet {
    
    /**
     * Initialize the servlet
     */
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Both the lookup and the fetch below lowercase the path, so a handler is found only if
        // its map key is lowercase.
        String contextPath = JSPservlet.getPathInfo(request,true) ; 
        // The writer wraps the raw output stream and is never closed, so nothing is sure to reach
        // the client until the flush at the end.
        PrintWriter out = new PrintWriter(response.getOutputStream());
        
        out.println("<html><head><title>Statistics</title></head><body>"+
                    "<h2>Statistics</h2>");

        if (JSPservlet.JSPhandlers != null && JSPservlet.JSPhandlers.containsKey(contextPath.toLowerCase())) {

            JSPhandler jh = (JSPhandler)JSPservlet.JSPhandlers.get(contextPath.toLowerCase());
            Collection classEntries = jh.classEntries.values() ;
            Properties prop = null ;
            String jarName = null;

            // statOFF is checked before statON, so a request that carries both only switches
            // statistics off; the flag and each entry's stat are changed together.
            if (request.getParameter("statOFF") != null) {
                jh.toStat = false ;
                //turn off statistic
                for (Iterator i = classEntries.iterator() ; i.hasNext() ; ) {
                    JSPhandler.ClassEntry ce = ((JSPhandler.ClassEntry) i.next());
                    ce.stat.close() ;
                }
            }
            else if (request.getParameter("statON") != null) {
                jh.toStat = true ;
                //turn on statistic
                for (Iterator i = classEntries.iterator() ; i.hasNext() ; ) {
                    JSPhandler.ClassEntry ce = ((JSPhandler.ClassEntry) i.next());
                    ce.stat.init() ;
                }
            }
            else {

                // jarName is read only when neither toggle was sent; otherwise it stays null,
                // which leaves no option selected and picks the status message further down.
                jarName = request.getParameter("jarName");

                if (jarName != null) {
                    JSPhandler.ClassEntry ce = (JSPhandler.ClassEntry)jh.classEntries.get(jarName);
                    // prop stays null both for an unknown archive name and for an entry whose stat
                    // has no properties; either way the page says "No stats available".
                    prop = (ce == null) ? null : ce.stat.prop;

                    if (prop != null) {
                        
                        String szToClear = request.getParameter("Clear") ;
                        // Clear is checked before listing, and any other submit that carries a
                        // jarName, not just the List button, lists the counters.
                        if (szToClear != null) {
                            prop.clear() ;
                        }
                        else {
                            Enumeration e = prop.keys();
                            out.println("<table border=0 cellspacing=2 cellpadding=2 width=60%>");
                            out.println("<tr><td width=20%><font face=\"Helvetica\" size=2><b>"+
                                        "Servlet</b></font></td><td width=20%>&nbsp;</td><td "+
                                        "width=20%><font face=\"Helvetica\" size=2><b>"+
                                        "Invocation number</b></td></font></tr>");
                            // Properties keys come out in hash order, not sorted by class name.
                            while (e.hasMoreElements()) {
                                String classpath = (String) e.nextElement() ;
                                out.println("<tr><td width=20%><font face=\"Helvetica\" size=2>"+
                                            classpath+"</font></td><td width=20%>&nbsp;</td><td "+
                                            "width=20%><font face=\"Helvetica\" size=2><b>"+
                                            prop.get(classpath)+"</b></td></font></tr>");
                            }
                            out.println("</table>");
                        }

                    }
                }
                
            }

            out.println("<form  action=ServletStat method=\"GET\">");
            out.println("<table border=0 cellspacing=2 cellpadding=2 width=60%><tr>");
            out.println("<td width=20%><font face=\"Helvetica\"><b>JAR Name :</b>");
            out.println("</td><td width=20%>&nbsp;</td><td width=20%>");
            out.println("<font face=\"Helvetica\"><select name=\"jarName\">");

            // The archive choices are the keys of classEntries, the same map the toggles iterate
            // over.
            Set archs = jh.classEntries.keySet();
                    
            for (Iterator i = archs.iterator() ; i.hasNext(); ) {
                String option = (String)i.next();
                if ((jarName !=  null) && (option.equals(jarName))) {
                    out.println("<option selected value=\""+ServletUpdate.escapeHtml(option)+"\">"+ServletUpdate.escapeHtml(option));
                }
                else {
                    out.println("<option value=\""+ServletUpdate.escapeHtml(option)+"\">"+ServletUpdate.escapeHtml(option));
                }

            }

            out.println("</select></font></td></tr><tr>");
            // The button names the opposite of the current state: with toStat true it is named
            // statOFF, so pressing it sends statOFF and the first branch above runs.
            String statsToggle = jh.toStat?"statOFF":"statON";
            out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" value=\""+
                        statsToggle+"\" name=\""+statsToggle+"\"></td>");
            out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" value=\"Clear\""+
                        " name=\"Clear\"></td>");
            out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" value=\"List\" "+
                        "name=\"List\"></td></tr><table></form>");
            // These checks follow the action order. After a Clear or a listing, jarName and prop
            // are both non-null, so no status line is printed.
            if (request.getParameter("statOFF") != null) {
                out.println("<p><font color=#DB1260 size=4><i>Stats turned OFF</i></font>");
            }
            else if (request.getParameter("statON") != null) {
                out.println("<p><font color=#DB1260 size=4><i>Stats turned ON</i></font>");
            }
            else if (jarName == null) {
                out.println("<p><font color=#DB1260 size=4><i>Select the archive name</i></font>");
            }
            else if (prop == null) {
                out.println("<p><font color=#DB1260 size=4><i>No stats available ("+
                            (jh.toStat?"set":"not set")+")</i></font>");
            }
            out.println("<hr>Marc Durand (c) 2000-2001 GNU LGPL 2.1</body></html>");
        }
        else {
            // The path comes from the request, so it is escaped before it goes into the HTML.
            out.println("<p><font color=#DB1260 size=4><i>"+ServletUpdate.escapeHtml(contextPath)+" handler not created</i></font>");
        }

        // Needed because the writer is not closed; without it, buffered output could be lost when
        // the method returns.
        out.flush() ;
    }

    /**
     * Returns info about servlet
     */
    
    public String getServletInfo() {
        
        return "MidaVia.ServletStat Information";
        
    }
}// end class
