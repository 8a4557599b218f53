import db.Request;
import db.Site;

import java.io.IOException;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

import surveys.Surveys;

public class Main
  {
    public static void main(String[] a_args) throws Exception
      {
        start(Integer.parseInt(System.getenv().getOrDefault("PORT", "8080"))).join();
        }

    // the site behind BASIC sign-in (users from the stand-in stubs/users.properties), the scripts at /javascript/
    public static Server start(int a_port) throws Exception
      {
        Site site = new Site()
          {
            @Override
            protected void writeBody(Request a_request) throws IOException
              {
                Surveys.write(a_request);
                }
            };
        site.addModule(new Surveys());
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder site_holder = new ServletHolder(site);
        // Init order 0 has the servlet initialized when the context starts, so Site.init creates
        // the tables and runs the module's init before the first request.
        site_holder.setInitOrder(0);
        context.addServlet(site_holder, "/*");
        ServletHolder scripts = context.addServlet(DefaultServlet.class, "/javascript/*");
        scripts.setInitParameter("resourceBase", "/usr/share/javascript");
        // With pathInfoOnly only the part after /javascript/ is looked up under the resource base,
        // e.g. /javascript/mootools/mootools-core.min.js reads
        // /usr/share/javascript/mootools/mootools-core.min.js.
        scripts.setInitParameter("pathInfoOnly", "true");
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.addConstraintMapping(mapping);
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(new HashLoginService("surveys", "stubs/users.properties"));
        context.setSecurityHandler(security);
        Server server = new Server(a_port);
        server.setHandler(context);
        server.start();
        return server;
        }
    }
