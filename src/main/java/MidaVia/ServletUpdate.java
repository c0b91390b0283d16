/*
 * Serves the administration page for the shared handler map. From it a user can create the handler
 * for the current path, load, update or delete archives, switch tracing per handler, and ask for
 * garbage collection. Each request first notes whether a handler exists, then does one form
 * action, collecting messages in a list local to the request. It then walks every handler: it
 * applies the trace checkboxes, acts on the first pressed per-archive Upd or Del button, and lists
 * loaded archives, then archives that are defined but not loaded. Handler creation includes
 * JSPservlet after setting the static invoker field under the class lock. escapeHtml is also used
 * by ServletStat.
 */
package MidaVia;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServletUpdate servlet perform the update : load, reload, unload of JAR modules.
 */ 
public class ServletUpdate extends HttpServlet {

    /**
     * Wraps each collected message when it is printed after the form.
     */
    static final String msgHeader = "<p><font color=#DB1260 size=4><i>";

    static final String msgTrailer = "</i></font>" ;
        
    /** Servlet initialization */
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    // Servlet that requested the handler creation through JSPservlet
    static ServletUpdate invoker = null ;

    /**
     * Perform the updates on JAR modules :
     * new modules load or existing module reload
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // one list a request, as requests run concurrently
        ArrayList errorMsgs = new ArrayList() ;

        // The map is keyed by the lowercased path here too, matching the lookups in ServletStat.
        String contextPath = JSPservlet.getPathInfo(request,true) ;

        // Computed before any action, so after a successful Create in this request the form still
        // shows the Create and Remove buttons.
        boolean askForCreate=false;

        if ((JSPservlet.JSPhandlers == null) ||
            !JSPservlet.JSPhandlers.containsKey(contextPath.toLowerCase())) {
            // createHandler needed
            askForCreate=true;
        }

        String submitVal = request.getParameter("Submit") ;
        String deleteVal = request.getParameter("Delete") ;

        // GC wins over Submit and Delete, so such a request loads and deletes nothing; the trace
        // and per-archive processing below still runs.
        if (request.getParameter("GC") != null) {
            System.gc() ;

        }
        else if ( (submitVal != null) || (deleteVal != null) ) {

            String jarName = request.getParameter("jarName");

            // UpdateClient looks for this exact text to report an invalid name.
            if (jarName == null || (jarName.length() == 0)) {
                // do not check remote location
                errorMsgs.add("No JAR name supplied!") ;
            }
            else {
                // Only the last extension is stripped: "lib.v2.jar" becomes "lib.v2", and a name
                // with no dot is used as given.
                String withoutExt = jarName ;
                int index = jarName.lastIndexOf('.');
      
                if (index != -1) {
                    withoutExt = jarName.substring(0,index);
                }

                // With no handler, Submit and Delete both lead to creation, which is why the
                // create form labels its Delete button Remove.
                if ((JSPservlet.JSPhandlers == null) || 
                    !JSPservlet.JSPhandlers.containsKey(contextPath.toLowerCase())) {

                    // the handler is created by including JSPservlet; creations are serialized

                    synchronized (ServletUpdate.class) {

                        // invoker is static; it is set inside the class lock just before the
                        // include, so concurrent creation requests cannot overwrite it while one
                        // include is running.
                        invoker = this ;
                        RequestDispatcher rd = 
                            this.getServletContext().getRequestDispatcher(
                                   JSPservlet.getIncludePrefix(request)+
                                   "/JSPservlet");
                        // The included servlet writes into this same response before any of this
                        // page's HTML.
                        rd.include(request,response);
                        
                        // This is added whatever the include did, and UpdateClient counts it as
                        // success.
                        errorMsgs.add("handler created!") ;
                            
                    } // end synchronized
                        
                }
                else {

                    // try to handle the JAR update

                    JSPhandler jh = (JSPhandler)JSPservlet.JSPhandlers.get(contextPath.toLowerCase());

                    try {
                        // Delete takes precedence when both Delete and Submit are present.
                        if (deleteVal != null) {
                            jh.delete(withoutExt);
                            errorMsgs.add("JAR "+withoutExt+" deleted!") ;
                        }
                        else {
                            String publisher = request.getParameter("publisher");
                            // The publisher check runs only when a publisher parameter is sent; a
                            // false result skips the update entirely, and the message shows the
                            // name with its extension.
                            if (publisher != null && !jh.publisherUpdate(withoutExt, publisher)) {
                                errorMsgs.add("JAR "+jarName+
                                              " published by another publisher (not "+
                                              publisher+")") ;
                            }
                            else if (jh.update(withoutExt,request.getParameter("remoteLocation"))) {
                                errorMsgs.add("JAR "+withoutExt+" updated!") ;
                            }
                            else {
                                errorMsgs.add("JAR "+withoutExt+" loaded!") ;
                            }
                        }
                                            
                    }
                    catch (JSPloaderException jle) {
                        // reason 5: JAR not defined
                        if (jle.reason == 5) {
                            errorMsgs.add("JAR "+withoutExt+" not defined - set the remote location!") ;
                        }
                        else {
                            errorMsgs.add("JAR "+withoutExt+" cannot be accessed!") ;
                        }
                    }
    
                }
                
            }

        }

        // The content type is set only here, after any include has already written to the
        // response.
        response.setContentType("text/html");
        PrintWriter out = new PrintWriter(response.getOutputStream());

        out.println("<html>");
        out.println("<head><title>ServletUpdate</title></head>");
        out.println("<body>");

        out.println("<h2><font color=#DB1260>Servlet update</font></h2><hr>");

        out.println("<form  action=ServletUpdate method=\"GET\">");
        out.println("<table border=0 cellspacing=2 cellpadding=2 width=80%><tr>");

        // With no handler map at all, only the definition form is shown.
        if (JSPservlet.JSPhandlers != null) {

            out.println("<td width=80%><font face=\"Helvetica\"><b>Loaded/</b>Defined</td></tr><tr>");
            out.println("<td width=15%><font face=\"Helvetica\"><b>Handler</b></td>");
            out.println("<td width=5%><font face=\"Helvetica\"><b>Trace</b></td>");
            out.println("<td width=40%><font face=\"Helvetica\"><b>Download location</b></td>");
            out.println("<td width=20%><font face=\"Helvetica\"><b>Archive</b></td>");
            out.println("<td width=10%><font face=\"Helvetica\">&nbsp;</td>");
            out.println("<td width=10%><font face=\"Helvetica\">&nbsp;</td></tr>");

	        Set jhs = JSPservlet.JSPhandlers.keySet() ;
            Iterator jhit = jhs.iterator();

            while (jhit.hasNext() ) {

                boolean isFirst=true;

                // The raw map key is used in the trace checkbox name and in the Upd/Del button
                // names, so submitted parameters match it exactly.
                String path = (String)jhit.next() ;
                JSPhandler jh = (JSPhandler)JSPservlet.JSPhandlers.get(path);


                //Determine traces status
                if ((request.getParameterNames().hasMoreElements()) &&
                    ((submitVal == null) ||
                     submitVal.equals("Update")) &&
                    ((deleteVal == null) ||
                     deleteVal.equals("Delete"))) {

                    if (request.getParameter("trace"+path) != null) {
                        jh.log.setTrace(true);
                    }
                    else {
                        jh.log.setTrace(false);
                    }

                }

                //Handle the Upd/Del buttons of defined jars
                Set definedArchives = jh.remoteLocProp.keySet() ;
                Iterator defArchIt = definedArchives.iterator();

                while (defArchIt.hasNext() ) {
                    String archive = (String)defArchIt.next();
                    if (request.getParameter("Upd"+path+":"+archive) != null) {

                        try {
                            // A null location makes update rely on the location already defined
                            // for the archive.
                            jh.update(archive,null) ; // we do know it exists
                        }
                        catch (JSPloaderException jle) {
                            errorMsgs.add("update "+path+"/"+archive+" "+jle) ;
                        }

                        break;                  
                    }
                    else if (request.getParameter("Del"+path+":"+archive) != null) {
                        jh.delete(archive);
                        break;                  
                    }
                    
                }
                
                //Display loaded jars
                Set ces = jh.classEntries.keySet() ;
                Iterator ceit = ces.iterator() ;
                ArrayList loadedArchives = new ArrayList() ;

                while (ceit.hasNext()) {
                    String archive = (String)ceit.next();

                    // isFirst is shared by both loops, so the handler name and trace checkbox
                    // appear once, on its first row. A handler with no archives gets no row at
                    // all.
                    if (isFirst) {
                        out.println("<tr><td width=15%><font face=\"Helvetica\"><b>"+
                                    path+"</b></td>") ;
                        out.println("<td width=5%><font face=\"Helvetica\"><input type=\"checkbox\" "+
                                    (jh.log.getTrace()?"checked":"")+
                                    " name=\"trace"+path+"\" value=on></td>") ;
                        isFirst=false;
                    }
                    else {
                        out.println("<tr><td width=15%><font face=\"Helvetica\"><b>&nbsp;</b></td>");
                        out.println("<td width=5%><font face=\"Helvetica\"><b>&nbsp;</b></td>");
                    }
                    // A loaded archive with no defined location shows "null", since escapeHtml
                    // goes through String.valueOf.
                    out.println("<td width=40%><font face=\"Helvetica\"><b>"+
                                escapeHtml(jh.remoteLocProp.getProperty(archive))+
                                "</b></td>") ;
                    out.println("<td width=20%><font face=\"Helvetica\"><b>"+
                                escapeHtml(archive)+
                                "</b></td>") ;
                    out.println("<td width=10%><font face=\"Helvetica\"><input type=\"Submit\" value=\"Upd\""+
                                " name=\"Upd"+path+":"+escapeHtml(archive)+"\"></td>");
                    out.println("<td width=10%><font face=\"Helvetica\"><input type=\"Submit\" value=\"Del\""+
                                " name=\"Del"+path+":"+escapeHtml(archive)+"\"></td></tr>");
                    loadedArchives.add(archive) ;
                }

                Object[] loadedArchiveA = loadedArchives.toArray();

                //Display defined but not loaded jars
                defArchIt = definedArchives.iterator();

                while (defArchIt.hasNext() ) {
                    String archive = (String)defArchIt.next();
                    int i;
                    // Empty-bodied search. With loaded [a, b], archive b stops at i=1 and is
                    // skipped. Archive c runs to i=2, equal to the length, and gets a row.
                    for (i=0 ; i<loadedArchiveA.length && !archive.equals(loadedArchiveA[i]) ; i++) ;
                    if (i<loadedArchiveA.length) {
                        continue ;
                    }
                    else if (isFirst) {
                        out.println("<tr><td width=15%><font face=\"Helvetica\"><b>"+
                                    path+"</b></td>") ;
                        out.println("<td width=5%><font face=\"Helvetica\"><input type=\"checkbox\" "+
                                    (jh.log.getTrace()?"checked":"")+
                                    " name=\"trace"+path+"\" value=on></td>") ;
                        isFirst=false;
                    }
                    else {
                        out.println("<tr><td width=15%><font face=\"Helvetica\"><b>&nbsp;</b></td>");
                        out.println("<td width=5%><font face=\"Helvetica\"><b>&nbsp;</b></td>");
                    }
                    out.println("<td width=40%><font face=\"Helvetica\">"+
                                escapeHtml(jh.remoteLocProp.getProperty(archive))+
                                "</td>") ;
                    out.println("<td width=20%><font face=\"Helvetica\">"+
                                escapeHtml(archive)+
                                "</td>") ;
                    // Load reuses the Upd prefix, so pressing it runs the same update branch
                    // above.
                    out.println("<td width=10%><font face=\"Helvetica\"><input type=\"Submit\" value=\"Load\""+
                                " name=\"Upd"+path+":"+escapeHtml(archive)+"\"></td>");
                    out.println("<td width=10%><font face=\"Helvetica\"><input type=\"Submit\" value=\"Del\""+
                                " name=\"Del"+path+":"+escapeHtml(archive)+"\"></td></tr>");
                                
                }
                
            }

        }

        out.println("<tr><td width=100%><font face=\"Helvetica\"><b>Definition</b></td></tr><tr>");
        out.println("<td width=20%><font face=\"Helvetica\"><b>JAR Name :</b></td>");
        out.println("<td width=20%><font face=\"Helvetica\">"+
                    "<input type=\"text\" name=\"jarName\"></font></td>");
        out.println("<td width=60%><font face=\"Helvetica\"><b>&nbsp;</b></td>");
        out.println("</tr><tr><td width=20%><font face=\"Helvetica\"><b>Remote Location :</b></td>");
        out.println("<td width=20%><font face=\"Helvetica\">"+
                    "<input type=\"text\" name=\"remoteLocation\"></font></td>");
        out.println("<td width=60%><font face=\"Helvetica\"><b>&nbsp;</b></td>");
        if (askForCreate) {
            out.println("</tr><tr><td width=20%><font face=\"Helvetica\"><input type=\"Submit\" "+
                        "value=\"Create\" name=\"Submit\"></td>");
            out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" "+
                        "value=\"Remove\" name=\"Delete\"></td>");
        }
        else {
            out.println("</tr><tr><td width=20%><font face=\"Helvetica\"><input type=\"Submit\" "+
                        "value=\"Update\" name=\"Submit\"></td>");
            out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" "+
                        "value=\"Delete\" name=\"Delete\"></td>");
            out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" "+
                        "value=\"GC\" name=\"GC\"></td>");
        }
        out.println("</tr></form></table><hr>Marc Durand (c) 2000-2001 GNU LGPL 2.1");

        // Messages print after the form, escaped, in the order they were added during this
        // request.
        Object[] msgA = errorMsgs.toArray() ;

        for (int i=0 ; i<msgA.length ; i++) {
            out.println(msgHeader+escapeHtml(msgA[i])+msgTrailer);
        }

        out.println("</body></html>");


        // Closing also flushes the writer; without it the page could be cut off.
        out.close() ;
        
    }

    /** Escapes the HTML special characters of a message */
    static String escapeHtml(Object msg) {
        // String.valueOf turns a null message into "null".
        String s = String.valueOf(msg);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i=0 ; i<s.length() ; i++) {
            char c = s.charAt(i);
            // Only four characters are replaced; a single quote passes through. Example: a<b&"c"
            // becomes a&lt;b&amp;&quot;c&quot;.
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns info about servlet
     */
    public String getServletInfo() {
        
        return "MidaVia.ServletUpdate Information";
        
    }
    
}

// end class
