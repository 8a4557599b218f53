/*
 * Serves every request through service, which builds a Request, routes it by path, buffers the
 * HTML in the request's writer and sends it only on success. ViewDefs are made on first use by
 * asking each module in turn and are cached by name until releaseViewDef drops them; both methods
 * are synchronized because concurrent requests share the map. Failures become a plain-text message
 * with status 403 for SecurityException and 500 otherwise. init creates the people table, then
 * runs each module's init on one shared connection that is closed afterwards.
 */
package db;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// the servlet: / a page whose body is writeBody, /Views/NAME a view's form page (GET) or its commands (POST),
// /MODULE what the module with that class name answers
public class Site extends HttpServlet
  {
    /**
     * db_post posts the data with MooTools Request and evaluates the response text as script, so
     * the string post returns runs in the page; a failure alerts the response text. replace
     * reloads an element's content from a URL, and the pageshow handler reloads a page restored
     * from the back-forward cache.
     */
    private static final String SCRIPT = "function db_post(u,d){new Request({url:u,onSuccess:function(t){eval(t)},"
      + "onFailure:function(x){alert(x.responseText)}}).post(d);return false}"
      + "Element.implement({replace:function(u){new Request.HTML({url:u,update:this}).get()}});"
      + "window.onpageshow=function(e){if(e.persisted)location.reload()};";

    private final String m_db_url = System.getenv().getOrDefault("DB_URL",
      "jdbc:postgresql://localhost:5432/test?user=postgres");
    private final List<Module> m_modules = new ArrayList<>();
    private final Map<String, ViewDef> m_view_defs = new HashMap<>();

    public Site addModule(Module a_module)
      {
        m_modules.add(a_module);
        return this;
        }

    String getDBURL()
      {
        return m_db_url;
        }

    public synchronized ViewDef getViewDef(String a_name)
      {
        ViewDef view_def = m_view_defs.get(a_name);
        // Once one module returns a ViewDef, the later modules are no longer asked.
        for(Module module : m_modules)
          if(view_def == null)
            view_def = module.newViewDef(a_name, this);
        if(view_def == null)
          throw new RuntimeException("no view " + a_name);
        m_view_defs.put(a_name, view_def);
        return view_def;
        }

    @Override
    public void init()
      {
        DBConnection db = new DBConnection(this);
        db.createTable("people", true, "user_name VARCHAR,first VARCHAR,last VARCHAR", null, false);
        for(Module module : m_modules)
          module.init(this, db);
        db.close();
        }

    public View newView(String a_name, Request a_request)
      {
        return new View(getViewDef(a_name), a_request);
        }

    // the script that the page runs
    private String post(String a_name, Request a_request) throws SQLException
      {
        ViewDef view_def = getViewDef(a_name);
        NameValuePairs nvp = new NameValuePairs(a_request);
        String command = nvp.getString("db_cmd");
        String id = nvp.getString("db_id");
        AccessPolicy policy = view_def.m_access_policy;
        // insert checks canAdd, delete checks canDelete, and any other command, update or move_up,
        // checks canEdit; a refusal throws SecurityException, answered with 403, and a missing
        // db_cmd throws NullPointerException, answered with 500.
        if(!(command.equals("insert") ? policy.canAdd(a_request) : command.equals("delete")
          ? policy.canDelete(a_name, id, a_request) : policy.canEdit(a_name, id, a_request)))
          throw new SecurityException("not allowed");
        if(command.equals("insert"))
          view_def.insert(nvp, a_request);
        else if(command.equals("update"))
          view_def.update(id, nvp, a_request);
        else
          {
            if(command.equals("delete"))
              view_def.delete(id, a_request);
            else
              view_def.moveUp(id, a_request);
            // Delete and move up are sent from list buttons, so the list page is reloaded instead
            // of going back.
            return "location.reload();";
            }
        // After an insert or update from a form the browser returns to the previous page unless
        // the ViewDef supplies its own script.
        return view_def.m_on_success == null ? "history.back();" : view_def.m_on_success;
        }

    public synchronized void releaseViewDef(String a_name)
      {
        m_view_defs.remove(a_name);
        }

    @Override
    protected void service(HttpServletRequest a_http, HttpServletResponse a_response) throws IOException
      {
        a_response.setCharacterEncoding("UTF-8");
        a_response.setContentType("text/html");
        a_response.setHeader("Cache-Control", "no-store");
        // Path info is the part after the servlet mapping and is null for the bare context; e.g.
        // /Views/surveys becomes the view name surveys by dropping its first 7 characters.
        String path = a_http.getPathInfo() == null ? "/" : a_http.getPathInfo();
        Request request = new Request(this, a_http, a_response);
        try
          {
            if(path.startsWith("/Views/") && a_http.getMethod().equals("POST"))
              request.writer.write(post(path.substring(7), request));
            else if(path.startsWith("/Views/") || path.equals("/"))
              {
                request.writer.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script src=\""
                  + a_http.getContextPath() + "/javascript/mootools/mootools-core.min.js\"></script><script>"
                  + "var context='" + a_http.getContextPath() + "';" + SCRIPT + "</script></head><body>");
                if(path.equals("/"))
                  writeBody(request);
                else
                  writeViewPage(path.substring(7), request);
                request.writer.write("</body></html>");
                }
            else
              {
                Module module = null;
                for(Module m : m_modules)
                  if(("/" + m.getClass().getSimpleName()).equals(path))
                    module = m;
                if(module == null || !module.handleRequest(request))
                  {
                    a_response.sendError(404);
                    return;
                    }
                }
            // Output goes out only here, after everything succeeded, so on an error the message is
            // sent instead of part of a page.
            a_response.getWriter().write(request.writer.toString());
            }
        catch(RuntimeException | SQLException e)
          {
            log(path, e);
            a_response.setStatus(e instanceof SecurityException ? 403 : 500);
            a_response.setContentType("text/plain");
            a_response.getWriter().write(String.valueOf(e.getMessage()));
            }
        finally
          {
            // Runs on every path, the 404 return included, so each request's connection is closed.
            request.db.close();
            }
        }

    protected void writeBody(Request a_request) throws IOException
      {
        }

    // an add form, or with db_mode=edit the form of row id followed by the lists of its OneToMany relationships
    private void writeViewPage(String a_name, Request a_request) throws IOException
      {
        View view = newView(a_name, a_request);
        boolean edit = "edit".equals(a_request.getParameter("db_mode"));
        if(edit)
          {
            // The row must be current before the form is written, since the edit form reads db_id
            // and the values through data().
            view.setWhere("id=?", a_request.getParameter("id"));
            view.select();
            if(!view.next())
              throw new RuntimeException("no such row");
            }
        (edit ? view.newEditForm() : view.newAddForm()).write();
        if(edit)
          for(OneToMany relationship : view.m_def.m_relationship_defs)
            {
              // Read while the edit view is still on its row; e.g. a surveys row with id 3 lists
              // the many table's rows where surveys_id=3, and their add link carries surveys_id=3.
              String id = view.data().getString("id");
              View list = newView(relationship.m_many_table, a_request);
              list.setWhere(a_name + "_id=?", id);
              list.m_one = a_name + "_id=" + id;
              list.writeComponent();
              }
        }
    }
