/*
 * Reads a table's column names and type names from the JDBC metadata once, in the constructor, and
 * keeps them in table order for lookups. ColumnType classifies a column by its type name and
 * reported size.
 */
package db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JDBCTable
  {
    public static class ColumnType
      {
        private final int m_size;
        private final String m_type;

        ColumnType(String a_type, int a_size)
          {
            m_type = a_type;
            m_size = a_size;
            }

        public boolean isBoolean()
          {
            return m_type.equals("bool");
            }

        public boolean isNumber()
          {
            // matches needs the whole name, so int4, float8, numeric and serial count as numbers
            // while int44 or varchar do not.
            return m_type.matches("int\\d|float\\d|numeric|serial");
            }

        // text of any length
        public boolean isText()
          {
            return m_size == Integer.MAX_VALUE;
            }
        }

    private final Map<String, ColumnType> m_columns = new LinkedHashMap<>();

    JDBCTable(String a_name, Connection a_connection)
      {
        // The name is passed as a metadata pattern as given, so an unknown table simply yields no
        // columns.
        try(ResultSet rs = a_connection.getMetaData().getColumns(null, null, a_name, null))
          {
            while(rs.next())
              m_columns.put(rs.getString("COLUMN_NAME"),
                new ColumnType(rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE")));
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    // null when the table has no such column
    public ColumnType getColumn(String a_name)
      {
        return m_columns.get(a_name);
        }

    Set<String> getColumnNames()
      {
        return m_columns.keySet();
        }
    }
