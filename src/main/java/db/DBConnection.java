/*
 * Wraps one JDBC connection, opened from the site's database URL, and builds SQL for creating
 * tables, adding columns and looking up single values. Every statement goes through prepare, which
 * binds the extra arguments to positional ? parameters. value runs a query and returns one cell,
 * and the lookup, count and existence methods are built on it. SQLException is rethrown wrapped in
 * RuntimeException everywhere except the select methods, which hand back a ResultSet whose
 * statement the caller closes. Site closes the connection after init and at the end of each
 * request.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DBConnection
  {
    private final Connection m_connection;

    public DBConnection(Site a_site)
      {
        try
          {
            m_connection = DriverManager.getConnection(a_site.getDBURL());
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    public void addColumn(String a_table, String a_column, String a_type, String a_size, String a_default)
      {
        // a_size is parsed as an int, so a non-numeric size throws NumberFormatException before
        // any SQL runs; e.g. type VARCHAR, size "40" and no default give ALTER TABLE t ADD COLUMN
        // c VARCHAR(40).
        execute("ALTER TABLE " + a_table + " ADD COLUMN " + a_column + " " + a_type
          + (a_size == null ? "" : "(" + Integer.parseInt(a_size) + ")")
          + (a_default == null ? "" : " DEFAULT " + a_default));
        }

    public void close()
      {
        try
          {
            m_connection.close();
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    public int countRows(String a_table, String a_where)
      {
        // COUNT(*) comes back as whatever Number type the driver chooses, so it is narrowed
        // through Number instead of being cast to one class.
        return ((Number)value("SELECT COUNT(*) FROM " + a_table + " WHERE " + a_where)).intValue();
        }

    public void createManyTable(String a_one_table, String a_many_table, String a_columns, String a_owner_table,
      boolean a_timestamp)
      {
        // The many table gets its own serial id plus an INTEGER column named after the one table,
        // e.g. one table surveys gives a surveys_id column.
        createTable(a_many_table, true, a_one_table + "_id INTEGER" + (a_columns == null ? "" : "," + a_columns),
          a_owner_table, a_timestamp);
        }

    public void createTable(String a_table, boolean a_id_column, String a_columns, String a_owner_table,
      boolean a_timestamp)
      {
        // IF NOT EXISTS lets this run at every startup without failing on an existing table; the
        // _owner_ column references the owner table's primary key, and _timestamp_ is only added
        // when asked for.
        execute("CREATE TABLE IF NOT EXISTS " + a_table + "(" + (a_id_column ? "id SERIAL PRIMARY KEY," : "")
          + a_columns + (a_owner_table == null ? "" : ",_owner_ INTEGER REFERENCES " + a_owner_table)
          + (a_timestamp ? ",_timestamp_ TIMESTAMP" : "") + ")");
        }

    public void execute(String a_sql, Object... a_values)
      {
        try(PreparedStatement statement = prepare(a_sql, a_values))
          {
            statement.execute();
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }

    public JDBCTable getTable(String a_name)
      {
        return new JDBCTable(a_name, m_connection);
        }

    public boolean lookupBoolean(Query a_query)
      {
        return Boolean.TRUE.equals(value("SELECT " + a_query.m_column + " FROM " + a_query.m_table + " WHERE "
          + a_query.m_where));
        }

    public String lookupString(String a_table, String a_column, String a_where)
      {
        Object value = value("SELECT " + a_column + " FROM " + a_table + " WHERE " + a_where);
        return value == null ? null : value.toString();
        }

    // values go to the server as text, which it converts to the types it needs
    private PreparedStatement prepare(String a_sql, Object... a_values) throws SQLException
      {
        PreparedStatement statement = m_connection.prepareStatement(a_sql);
        for(int i = 0; i < a_values.length; ++i)
          statement.setObject(i + 1, a_values[i], Types.OTHER);
        return statement;
        }

    // the caller closes rs.getStatement()
    public ResultSet select(String a_sql, Object... a_values) throws SQLException
      {
        return prepare(a_sql, a_values).executeQuery();
        }

    public ResultSet select(String a_columns, String a_table, String a_where, String a_order_by) throws SQLException
      {
        return select("SELECT " + a_columns + " FROM " + a_table + " WHERE " + a_where + " ORDER BY " + a_order_by);
        }

    public boolean tableExists(String a_table)
      {
        // to_regclass yields NULL for an unknown name instead of raising an error, so a missing
        // table gives false.
        return value("SELECT to_regclass(?)", a_table) != null;
        }

    // the first column of the first row, null when there is no row
    public Object value(String a_sql, Object... a_values)
      {
        try(PreparedStatement statement = prepare(a_sql, a_values); ResultSet rs = statement.executeQuery())
          {
            // Any rows after the first are ignored, and both statement and result set are closed
            // before the value is returned.
            return rs.next() ? rs.getObject(1) : null;
            }
        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        }
    }
