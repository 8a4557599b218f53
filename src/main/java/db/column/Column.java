/*
 * A column that adds nothing to ColumnBase besides naming itself as its type.
 */
package db.column;

public class Column extends ColumnBase<Column>
  {
    public Column(String a_name)
      {
        super(a_name);
        }
    }
