package demo;

import java.io.IOException;
import java.util.PropertyPermission;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet of the test archive: with ?read=property, prints that property if its protection domain allows it */
public class Hello extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getParameter("read");
        // The check uses this class's own protection domain, so the answer follows the policy the
        // archive loader gave it; a refusal throws SecurityException.
        if (name != null && !getClass().getProtectionDomain().implies(new PropertyPermission(name, "read")))
            throw new SecurityException("no permission to read " + name);
        response.getWriter().print("Hello" + (name == null ? "" : " " + name + "=" + System.getProperty(name)));
    }
}
