/*
 * Renders a column's input as a web.Select over a fixed option list, set up through chained
 * setters. The type defaults to SELECT, no empty choice is offered unless allowed, and an onchange
 * script is optional.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnInputRenderer;

import web.Select;

public class SelectRenderer implements ColumnInputRenderer
  {
    private boolean m_allow_no_selection;
    private String m_on_change;
    private final String[] m_options;
    private Select.Type m_type = Select.Type.SELECT;

    public SelectRenderer(String[] a_options)
      {
        m_options = a_options;
        }

    public SelectRenderer setAllowNoSelection(boolean a_allow_no_selection)
      {
        m_allow_no_selection = a_allow_no_selection;
        return this;
        }

    public SelectRenderer setOnChange(String a_on_change)
      {
        m_on_change = a_on_change;
        return this;
        }

    public SelectRenderer setType(Select.Type a_type)
      {
        m_type = a_type;
        return this;
        }

    @Override
    public boolean writeInput(View a_view, Form a_form, ColumnBase<?> a_column, View.Mode a_mode, String a_value,
      Request a_request)
      {
        // The input is named after the column, so the chosen value is posted, and collected into
        // NameValuePairs, under that name.
        Select.write(a_column.getName(), m_options, a_value, m_type, m_allow_no_selection, m_on_change,
          a_request.writer);
        return true;
        }
    }
