/*
 * Keeps a per-view return-link flag in the user's session; the link shows unless it was set to
 * false for that view.
 */
package db;

// kept in the session
public class ViewState
  {
    public static void setShowReturnLink(String a_view, boolean a_show, Request a_request)
      {
        a_request.setSessionAttribute("show return link " + a_view, a_show);
        }

    static boolean showReturnLink(String a_view, Request a_request)
      {
        return !Boolean.FALSE.equals(a_request.getSessionAttribute("show return link " + a_view));
        }
    }
