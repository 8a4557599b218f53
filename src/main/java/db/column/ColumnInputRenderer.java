package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

/**
 * Writes a column's form input in place of the default one.
 */
public interface ColumnInputRenderer
  {
    // false: the column's default input is written
    boolean writeInput(View a_view, Form a_form, ColumnBase<?> a_column, View.Mode a_mode, String a_value,
      Request a_request) throws IOException;
    }
