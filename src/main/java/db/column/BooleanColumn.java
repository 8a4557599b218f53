/*
 * A column whose add-form default is the text true when a_default is set, and none otherwise.
 */
package db.column;

public class BooleanColumn extends ColumnBase<BooleanColumn>
  {
    public BooleanColumn(String a_name, boolean a_default)
      {
        super(a_name);
        if(a_default)
          m_default = "true";
        }
    }
