/*
 * Bundles one HTTP exchange with its own database connection and an HTMLWriter that buffers the
 * output. Site makes one per request, writes the buffer out and closes db at the end. The user is
 * cached in the object, so its lookup runs at most once per request.
 */
package db;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.HTMLWriter;

public class Request
  {
    public final DBConnection db;
    final HttpServletRequest m_http;
    private User m_user;
    public final HttpServletResponse response;
    public final Site site;
    public final HTMLWriter writer = new HTMLWriter();

    Request(Site a_site, HttpServletRequest a_http, HttpServletResponse a_response)
      {
        site = a_site;
        m_http = a_http;
        response = a_response;
        db = new DBConnection(a_site);
        }

    public String getParameter(String a_name)
      {
        return m_http.getParameter(a_name);
        }

    public Object getSessionAttribute(String a_name)
      {
        return m_http.getSession().getAttribute(a_name);
        }

    // the signed-in person's row of people, made on the first request of a new user name
    public User getUser()
      {
        if(m_user == null)
          {
            String user_name = m_http.getRemoteUser();
            // getRemoteUser is the BASIC sign-in name; an unknown name gets a new people row with
            // first set to that name, and RETURNING id supplies its id.
            Object id = db.value("SELECT id FROM people WHERE user_name=?", user_name);
            if(id == null)
              id = db.value("INSERT INTO people(user_name,first) VALUES(?,?) RETURNING id", user_name, user_name);
            m_user = new User((Integer)id);
            }
        return m_user;
        }

    public boolean isUserAdministrator()
      {
        return m_http.isUserInRole("administrator");
        }

    public void releaseViewDef(String a_name)
      {
        site.releaseViewDef(a_name);
        }

    public void setSessionAttribute(String a_name, Object a_value)
      {
        m_http.getSession().setAttribute(a_name, a_value);
        }
    }
