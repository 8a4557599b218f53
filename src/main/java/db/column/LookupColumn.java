/*
 * A column storing the id of a row in another table. Its HTML is that row's chosen columns joined
 * by spaces, and insert can fill it with the current user's id.
 */
package db.column;

import db.Request;
import db.View;

import java.sql.ResultSet;
import java.sql.SQLException;

import web.Util;

public class LookupColumn extends ColumnBase<LookupColumn>
  {
    private final String m_columns;
    private boolean m_default_to_user_id;
    private final String m_table;

    public LookupColumn(String a_name, String a_table, String a_columns)
      {
        super(a_name);
        m_table = a_table;
        m_columns = a_columns;
        }

    // the looked-up columns of the row whose id is a_value
    @Override
    public String getHTML(String a_value, View a_view, Request a_request)
      {
        StringBuilder html = new StringBuilder();
        // m_columns is the comma list given to the constructor, put into the select as is; only
        // the first matching row is read.
        try(ResultSet rs = a_request.db.select("SELECT " + m_columns + " FROM " + m_table + " WHERE id=?", a_value))
          {
            if(rs.next())
              for(int i = 1; i <= rs.getMetaData().getColumnCount(); ++i)
                if(rs.getString(i) != null)
                  html.append(html.length() > 0 ? " " : "").append(Util.escapeHTML(rs.getString(i)));
            rs.getStatement().close();
            }
        catch(SQLException e)
          {
            // Wrapped because getHTML declares no checked exceptions.
            throw new RuntimeException(e);
            }
        return html.toString();
        }

    public boolean isDefaultToUserId()
      {
        return m_default_to_user_id;
        }

    public LookupColumn setDefaultToUserId()
      {
        m_default_to_user_id = true;
        return this;
        }
    }
