package demo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet of the test archive that uses a library of the ClassPath init parameter */
public class Lib extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // lib.Greeting is not packed in the archive, so it resolves only through the ClassPath
        // libraries.
        response.getWriter().print(lib.Greeting.text());
    }
}
