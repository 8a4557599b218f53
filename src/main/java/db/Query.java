/*
 * Holds the column, table and WHERE text that DBConnection.lookupBoolean joins into one SELECT.
 */
package db;

public class Query
  {
    final String m_column;
    final String m_table;
    final String m_where;

    public Query(String a_column, String a_table, String a_where)
      {
        m_column = a_column;
        m_table = a_table;
        m_where = a_where;
        }
    }
