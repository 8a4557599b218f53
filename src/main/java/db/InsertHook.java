/*
 * Callbacks around a row insert: beforeInsert sees the submitted pairs first, and afterInsert also
 * gets the new row's id.
 */
package db;

public interface InsertHook
  {
    void afterInsert(NameValuePairs a_name_value_pairs, int a_row_id, Request a_request);

    // false refuses the insert
    boolean beforeInsert(NameValuePairs a_name_value_pairs, Request a_request);
    }
