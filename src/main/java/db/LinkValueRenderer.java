/*
 * Renders a column's cell as a link built from the current row: each configured parameter name
 * gets the URL-encoded value of its paired column. With no names set, the href is empty.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import web.Util;

// a link ?NAME=VALUE&... to the page it is on, the values from the row's columns
public class LinkValueRenderer implements ColumnValueRenderer
  {
    private String[] m_names = {};
    private String m_show_if_set_column;
    private String m_text;
    private String[] m_values_columns;

    public LinkValueRenderer setNamesAndValuesColumns(String[] a_names, String[] a_values_columns)
      {
        m_names = a_names;
        m_values_columns = a_values_columns;
        return this;
        }

    // no link where this boolean column is false
    public LinkValueRenderer setShowIfSetColumn(String a_column)
      {
        m_show_if_set_column = a_column;
        return this;
        }

    public LinkValueRenderer setText(String a_text)
      {
        m_text = a_text;
        return this;
        }

    @Override
    public void writeValue(View a_view, ColumnBase<?> a_column, Request a_request)
      {
        Row data = a_view.data();
        // The PostgreSQL driver returns a true boolean as the string "t", so any other value, NULL
        // included, writes no link.
        if(m_show_if_set_column != null && !"t".equals(data.getString(m_show_if_set_column)))
          return;
        StringBuilder href = new StringBuilder();
        // Names and value columns are paired by index, e.g. names {id} and columns {survey_id}
        // with survey_id 7 give ?id=7, and a second pair is appended after &.
        for(int i = 0; i < m_names.length; ++i)
          href.append(i == 0 ? '?' : '&').append(m_names[i]).append('=')
            .append(URLEncoder.encode(data.getString(m_values_columns[i]), StandardCharsets.UTF_8));
        a_request.writer.write("<a href=\"" + href + "\">" + Util.escapeHTML(m_text) + "</a>");
        }
    }
