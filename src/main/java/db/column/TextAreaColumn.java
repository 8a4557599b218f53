/*
 * A column always edited in a text area, 40 columns by 4 rows unless set, whatever the database
 * type.
 */
package db.column;

import db.Request;
import db.View;

public class TextAreaColumn extends ColumnBase<TextAreaColumn>
  {
    private int m_cols = 40;
    private int m_rows = 4;

    public TextAreaColumn(String a_name)
      {
        super(a_name);
        }

    public TextAreaColumn setCols(int a_cols)
      {
        m_cols = a_cols;
        return this;
        }

    public TextAreaColumn setRows(int a_rows)
      {
        m_rows = a_rows;
        return this;
        }

    @Override
    protected void writeDefaultInput(View a_view, String a_value, Request a_request)
      {
        writeTextArea(a_value, m_cols, m_rows, a_request.writer);
        }
    }
