/*
 * Plain servlet that offers the same kind of diagnostics as the REST test resource, dispatched by
 * hand on the request path info. It answers a greeting for the servlet root, a JSON status, a
 * pong, and a 404 for anything else. Logging in the constructor and on each call confirms in the
 * server log that the servlet was created and reached.
 */
package work.noice.migration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestEndpointServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(TestEndpointServlet.class);

    public TestEndpointServlet() {
        log.info("**********************************************************************");
        log.info("**** TestEndpointServlet CLASS LOADED - This will show up in catalina.out ****");
        log.info("**********************************************************************");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info(">>>>> TestEndpointServlet.doGet() CALLED - PROCESSING REQUEST <<<<<");
        String pathInfo = req.getPathInfo();
        log.info("Path info: " + pathInfo);

        // Path info is null when the request carries no extra path after the servlet mapping, and
        // it is handled the same as a single slash.
        if (pathInfo == null || pathInfo.equals("/")) {
            resp.setContentType("text/plain");
            resp.getWriter().write("TestEndpointServlet is working!");
        } else if (pathInfo.equals("/status")) {
            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();
            // The JSON is written line by line by hand. Only the timestamp varies and it is a
            // number, so no escaping is needed.
            out.println("{");
            out.println("  \"status\": \"ok\",");
            out.println("  \"message\": \"TestEndpointServlet is working!\",");
            out.println("  \"timestamp\": " + System.currentTimeMillis());
            out.println("}");
            log.info(">>>>> TestEndpointServlet.doGet() RETURNING STATUS RESPONSE <<<<<");
        } else if (pathInfo.equals("/ping")) {
            resp.setContentType("text/plain");
            resp.getWriter().write("pong");
            log.info(">>>>> TestEndpointServlet.ping() CALLED <<<<<");
        } else {
            // All other paths, including trailing-slash forms such as /status/, get a 404 whose
            // message echoes the path info.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown endpoint: " + pathInfo);
        }
    }
}
