/*
 * Binds a ViewDef to one request: it copies the def's column settings so setColumn changes stay
 * local, loads the table's metadata, and runs a SELECT whose ResultSet serves as a cursor moved by
 * next and read through data(). Forms and the list component read the current row this way, so
 * select and next must come before any value is read. writeComponent lists all rows with per-row
 * links and buttons that the def's AccessPolicy allows.
 */
package db;

import db.column.Column;
import db.column.ColumnBase;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import web.HTMLWriter;
import web.Util;

public class View
  {
    public enum Mode { ADD_FORM, EDIT_FORM }

    private final Map<String, ColumnBase<?>> m_columns;
    private ResultSet m_data;
    final ViewDef m_def;
    String m_one; // NAME=VALUE of a OneToMany list's parent, which its add link keeps
    private final Request m_request;
    private String m_select_columns = "*";
    private final JDBCTable m_table;
    private String m_where;
    private Object[] m_where_values = {};

    View(ViewDef a_def, Request a_request)
      {
        m_def = a_def;
        m_request = a_request;
        // A copy, so setColumn here leaves the cached ViewDef shared by other requests untouched.
        m_columns = new LinkedHashMap<>(a_def.m_columns);
        m_table = a_request.db.getTable(a_def.m_name);
        }

    public Row data()
      {
        return new Row(m_data);
        }

    // the value as HTML, "" for NULL; afterwards data().wasNull() tells about it
    public String getColumnHTML(String a_name)
      {
        String value = data().getString(a_name);
        return value == null ? "" : getColumn(a_name).getHTML(value, this, m_request);
        }

    public ColumnBase<?> getColumn(String a_name)
      {
        ColumnBase<?> column = m_columns.get(a_name);
        // A column without settings falls back to a plain Column of that name, so this never
        // returns null.
        return column == null ? new Column(a_name) : column;
        }

    public JDBCTable getTable()
      {
        return m_table;
        }

    public Form newAddForm()
      {
        return new Form(this, Mode.ADD_FORM, m_request);
        }

    // for the current row
    public Form newEditForm()
      {
        return new Form(this, Mode.EDIT_FORM, m_request);
        }

    public boolean next()
      {
        try
          {
            return m_data.next();
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    public void select()
      {
        try
          {
            // Closing the previous statement also closes its ResultSet, so selecting again does
            // not leave the earlier result open; the last one is closed along with the connection.
            if(m_data != null)
              m_data.getStatement().close();
            // e.g. setWhere("id=?", 5) on a view named surveys gives SELECT * FROM surveys WHERE
            // id=? ORDER BY the def's order, with 5 bound to the placeholder.
            m_data = m_request.db.select("SELECT " + m_select_columns + " FROM " + m_def.m_name
              + (m_where == null ? "" : " WHERE " + m_where) + " ORDER BY " + m_def.getOrderBy(), m_where_values);
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    // for this view only
    public View setColumn(ColumnBase<?> a_column)
      {
        m_columns.put(a_column.getName(), a_column);
        return this;
        }

    public void setSelectColumns(String a_columns)
      {
        m_select_columns = a_columns;
        }

    public void setWhere(String a_where, Object... a_values)
      {
        m_where = a_where;
        m_where_values = a_values;
        }

    private void writeButton(String a_url, String a_command, String a_id)
      {
        // The command doubles as the label with underscores shown as spaces, so move_up reads move
        // up, and Site.post receives it as db_cmd.
        m_request.writer.write("<button onclick=\"db_post('" + a_url + "','db_cmd=" + a_command + "&db_id=" + a_id
          + "')\">" + a_command.replace('_', ' ') + "</button> ");
        }

    public void writeColumnHTML(String a_name)
      {
        m_request.writer.write(getColumnHTML(a_name));
        }

    // a table of the rows with their edit, delete and move up buttons, and an add link
    public void writeComponent() throws IOException
      {
        HTMLWriter writer = m_request.writer;
        String url = m_request.m_http.getContextPath() + "/Views/" + m_def.m_name;
        List<String> names = new ArrayList<>(Arrays.asList(m_def.m_column_names_table));
        // Columns set on the view that the table lacks are appended after the configured list,
        // each at most once.
        for(String name : m_columns.keySet())
          if(m_table.getColumn(name) == null && !names.contains(name))
            names.add(name);
        // Hiding is applied after the merge, so a hidden column is dropped whichever list it came
        // from.
        names.removeIf(name -> getColumn(name).isHidden());
        writer.write("<table class=\"list\"><tr>");
        for(String name : names)
          writer.tag("th", Util.escapeHTML(getColumn(name).getDisplayName()));
        writer.write("<th></th></tr>");
        AccessPolicy policy = m_def.m_access_policy;
        select();
        while(next())
          {
            writer.write("<tr>");
            for(String name : names)
              {
                writer.write("<td>");
                getColumn(name).writeValue(this, m_request);
                writer.write("</td>");
                }
            String id = data().getString("id");
            writer.write("<td>");
            // Permissions are checked per row, so with RecordOwnerAccessPolicy each row runs its
            // own owner queries for edit and delete.
            if(policy.canEdit(m_def.m_name, id, m_request))
              writer.write("<a href=\"" + url + "?db_mode=edit&id=" + id + "\">edit</a> ");
            if(policy.canDelete(m_def.m_name, id, m_request))
              writeButton(url, "delete", id);
            // The move up button depends only on the def being reorderable; the canEdit check
            // happens when Site.post receives the command.
            if(m_def.m_reorderable != null)
              writeButton(url, "move_up", id);
            writer.write("</td></tr>");
            }
        writer.write("</table>");
        // m_one carries the parent's NAME=VALUE, so the add link of a list under a parent row
        // opens a form that presets the link column.
        if(policy.canAdd(m_request))
          writer.write("<a href=\"" + url + "?db_mode=add" + (m_one == null ? "" : "&" + m_one) + "\">add "
            + Util.escapeHTML(m_def.m_record_name) + "</a>");
        }
    }
