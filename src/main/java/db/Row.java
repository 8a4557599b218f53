/*
 * Each call reads the View's ResultSet directly, so the values come from whatever row the view's
 * cursor is on at that moment.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;

// the current row of a View, read without checked exceptions
public class Row
  {
    private final ResultSet m_rs;

    Row(ResultSet a_rs)
      {
        m_rs = a_rs;
        }

    public String getString(String a_column)
      {
        try
          {
            return m_rs.getString(a_column);
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    public boolean wasNull()
      {
        // Refers to the most recent getString call, as ResultSet.wasNull reports on the last
        // column read.
        try
          {
            return m_rs.wasNull();
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }
    }
