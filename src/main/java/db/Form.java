/*
 * Writes an HTML add or edit form for a View's row. open writes the form tag, which posts to
 * /Views/NAME through db_post, with a hidden db_cmd and, for edits, db_id. write then adds one
 * table row per form column, runs the view's form hooks and calls close. The submit button is
 * written once, at the top when the view places it there, otherwise by close.
 */
package db;

import java.io.IOException;

import web.FormBase;
import web.Util;

public class Form extends FormBase
  {
    private final View.Mode m_mode;
    private final Request m_request;
    private final View m_view;

    Form(View a_view, View.Mode a_mode, Request a_request)
      {
        super(a_request.writer);
        m_view = a_view;
        m_mode = a_mode;
        m_request = a_request;
        }

    public void close()
      {
        if(!m_submit_written)
          writeSubmit();
        if(ViewState.showReturnLink(m_view.m_def.m_name, m_request))
          m_writer.write(" <a href=\"javascript:history.back()\">return</a>");
        m_writer.write("</form>");
        }

    public void open()
      {
        m_writer.write("<form method=\"post\" action=\"" + m_request.m_http.getContextPath() + "/Views/"
          + m_view.m_def.m_name + "\" onsubmit=\"return db_post(this.action,this)\">");
        // The command picks the access check and action in Site.post: insert for an add form,
        // update for an edit form.
        m_writer.hiddenInput("db_cmd", m_mode == View.Mode.ADD_FORM ? "insert" : "update");
        if(m_mode == View.Mode.EDIT_FORM)
          m_writer.hiddenInput("db_id", m_view.data().getString("id"));
        if(m_view.m_def.m_form_buttons_location == Location.TOP)
          writeSubmit();
        }

    // the whole form, a row each column; an add form keeps the request's parameters that are columns
    void write() throws IOException
      {
        open();
        if(m_mode == View.Mode.ADD_FORM)
          for(String name : m_request.m_http.getParameterMap().keySet())
            if(m_view.getTable().getColumn(name) != null)
              m_writer.hiddenInput(name, m_request.getParameter(name));
        m_writer.write("<table>");
        for(String name : m_view.m_def.m_column_names_form)
          {
            m_writer.write("<tr id=\"" + name + "_row\"><td>"
              + Util.escapeHTML(m_view.getColumn(name).getDisplayName()) + "</td><td>");
            writeColumnInput(name);
            m_writer.write("</td></tr>");
            }
        m_writer.write("</table>");
        for(FormHook form_hook : m_view.m_def.m_form_hooks)
          form_hook.after(m_view, m_mode, false, m_request);
        close();
        }

    public void writeColumnInput(String a_name) throws IOException
      {
        m_view.getColumn(a_name).writeInput(m_view, this, m_mode, m_request);
        }
    }
