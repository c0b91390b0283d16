/*
 * Serves each request under the servlet: it finds the JSPhandler of the context path, or creates
 * it, then turns the path info into an archive name and a path inside it. The PageboxMapping
 * properties may first replace the whole path info. Three answers are tried in order: a redirect
 * to a subscribed server for routing entry pages, the archive entry as a file with
 * If-Modified-Since handling, and otherwise the servlet that the handler returns. Handlers live in
 * a static map shared by every instance, keyed by the lower-cased context path and filled under
 * the class lock. Loader failures and other errors become error pages chosen by their kind.
 */
package MidaVia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the servlets and files of the loaded archives under /JSPservlet/<archive>/<path>.
 */
public class JSPservlet extends HttpServlet {

    // lower-cased context path -> JSPhandler, null until the first handler exists
    static Map JSPhandlers = null ;

    /** The context path (true) or the path info (false), those of the including request for an include */
    static String getPathInfo(HttpServletRequest request, boolean contextPath) {
        // For an include, the values come from the javax.servlet.include attributes, not from the
        // request's own methods.
        if (request.getAttribute("javax.servlet.include.servlet_path") != null) {
            return (String)request.getAttribute(contextPath ? "javax.servlet.include.context_path" :
                                                "javax.servlet.include.path_info") ;
        }
        return contextPath ? request.getContextPath() : request.getPathInfo() ;
    }

    /** The servlet path before its last '/', where JSPservlet stands beside the caller */
    static String getIncludePrefix(HttpServletRequest request) {
        String servletPath = request.getServletPath() ;
        // Example: servlet path /admin/ServletUpdate gives /admin, and /ServletUpdate gives "".
        return servletPath.substring(0, servletPath.lastIndexOf('/')) ;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String contextPath = getPathInfo(request,true) ;
        ServletContext ctx = getServletContext() ;
        JSPhandler jh = null ;

        // The class lock makes sure concurrent first requests to one context create one handler.
        synchronized (JSPservlet.class) {
            if (JSPhandlers != null) {
                // Lower-casing makes context paths that differ only in case share one handler.
                jh = (JSPhandler)JSPhandlers.get(contextPath.toLowerCase()) ;
            }
            if (jh == null) {
                String cachePath = getInitParameter("cachePath") ;
                if (cachePath != null) {
                    // The cache directory is made before the handler is built.
                    new File(cachePath).mkdirs() ;
                }
                try {
                    jh = new JSPhandler(getServletConfig(), contextPath, ctx, contextPath, ctx.getRealPath("/")) ;
                }
                catch (JSPloaderException jle) {
                    // Nothing is stored on failure, so the next request tries to create the
                    // handler again.
                    throw new ServletException(jle) ;
                }
                if (JSPhandlers == null) {
                    JSPhandlers = Collections.synchronizedMap(new HashMap()) ;
                }
                JSPhandlers.put(contextPath.toLowerCase(), jh) ;
            }
        }

        // ServletUpdate's include only creates the handler
        if (ServletUpdate.invoker != null) {
            // A set ServletUpdate.invoker marks the request as the one that only creates the
            // handler; clearing it lets the next request be served normally.
            ServletUpdate.invoker = null ;
            return ;
        }

        String pathInfo = getPathInfo(request,false) ;
        if (pathInfo == null) {
            // With no path info, the archive name becomes "" and the path "".
            pathInfo = "/" ;
        }
        // The whole path info must match a key: in the tests, /home=hello/demo/Hello turns /home
        // into /hello/demo/Hello.
        String mapped = jh.mappingProp.getProperty(pathInfo) ;
        if (mapped != null) {
            pathInfo = "/"+mapped ;
        }
        // Example: /hello/demo/Hello has its second '/' at index 6, giving archive hello and path
        // demo/Hello; /hello gives archive hello and path "".
        int index = pathInfo.indexOf('/',1) ;
        String archive = (index == -1) ? pathInfo.substring(1) : pathInfo.substring(1,index) ;
        String path = (index == -1) ? "" : pathInfo.substring(index+1) ;

        try {
            // entry pages of routing.properties send the requestor to a subscriber of its country
            BackCheck backCheck = jh.getRoutingResource(archive,path) ;
            if (backCheck != null) {
                // There is no redirect when the mapper has no server; the request then falls
                // through to the file and servlet lookups.
                String server = backCheck.getMapper().getServer(request.getRemoteAddr()) ;
                if (server != null) {
                    response.sendRedirect(server+"/"+archive+"/"+jh.getRoutingPages(archive).getProperty(path)) ;
                    return ;
                }
            }
            // An entry with the path's name is served as a file ahead of any servlet; demo/Hello
            // has no such entry, so it reaches jh.get.
            InputStream is = jh.getResourceAsStream(archive,path) ;
            if (is != null) {
                long lastModified = jh.getLastModified(archive,path) ;
                if (lastModified != -1) {
                    long ifModifiedSince = request.getDateHeader("If-Modified-Since") ;
                    // HTTP dates carry whole seconds, so the entry time is rounded down: 1234567
                    // ms becomes 1234000 and matches a header holding that same second. The header
                    // is -1 when absent.
                    if (ifModifiedSince != -1 && lastModified/1000*1000 <= ifModifiedSince) {
                        is.close() ;
                        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED) ;
                        return ;
                    }
                    response.setDateHeader("Last-Modified",lastModified) ;
                }
                // The type is guessed from the path's extension; with none known, no Content-Type
                // is set.
                String mimeType = ctx.getMimeType(path) ;
                if (mimeType != null) {
                    response.setContentType(mimeType) ;
                }
                // JSPloader.read loads the whole entry into memory and closes the stream.
                response.getOutputStream().write(JSPloader.read(is)) ;
                return ;
            }
            jh.get(archive,path).service(request,response) ;
        }
        catch (JSPloaderException jle) {
            // Reason 5 is an archive that is not defined, reason 4 a revoked certificate, and any
            // other reason gives the general error page.
            if (jle.reason == 5) {
                sendErrorPage(response,jh,JSPhandler.EP_NOTFOUND,HttpServletResponse.SC_NOT_FOUND) ;
            }
            else if (jle.reason == 4) {
                sendErrorPage(response,jh,JSPhandler.EP_REVOKED,HttpServletResponse.SC_FORBIDDEN) ;
            }
            else {
                sendErrorPage(response,jh,JSPhandler.EP_OTHER,HttpServletResponse.SC_INTERNAL_SERVER_ERROR) ;
            }
        }
        catch (ClassNotFoundException cne) {
            sendErrorPage(response,jh,JSPhandler.EP_NOTFOUND,HttpServletResponse.SC_NOT_FOUND) ;
        }
        catch (SecurityException se) {
            // A servlet's permission refusal, such as demo.Hello's, is logged and answered with
            // 403 and the unauthorized page.
            jh.log.errorPrint(new StringBuffer(toString()).append(".service(").append(pathInfo).append(") ").append(se).toString()) ;
            sendErrorPage(response,jh,JSPhandler.EP_UNAUTHORIZED,HttpServletResponse.SC_FORBIDDEN) ;
        }
        catch (Exception e) {
            jh.log.errorPrint(new StringBuffer(toString()).append(".service(").append(pathInfo).append(") ").append(e).toString()) ;
            sendErrorPage(response,jh,JSPhandler.EP_OTHER,HttpServletResponse.SC_INTERNAL_SERVER_ERROR) ;
        }
    }

    /** Answers with the configured error page, or with sendError when there is none */
    private static void sendErrorPage(HttpServletResponse response, JSPhandler jh, int page, int status) throws IOException {
        // aErrorPage is indexed by the EP_ constants; null means no page is configured for that
        // case.
        if (jh.aErrorPage[page] == null) {
            response.sendError(status) ;
            return ;
        }
        // setStatus is used instead of sendError so that the configured body is sent unchanged.
        response.setStatus(status) ;
        response.setContentType("text/html") ;
        response.getOutputStream().write(jh.aErrorPage[page]) ;
    }
}
