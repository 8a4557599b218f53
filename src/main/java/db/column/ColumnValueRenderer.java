/*
 * Hook for writing a column's value in place of its default HTML; ColumnBase calls it in lists,
 * and in forms when it is flagged for forms.
 */
package db.column;

import db.Request;
import db.View;

import java.io.IOException;

public interface ColumnValueRenderer
  {
    void writeValue(View a_view, ColumnBase<?> a_column, Request a_request) throws IOException;
    }
