/*
 * Describes how one table is shown and edited: its columns, hooks, ordering, access policy and
 * form layout, all set through chained setters that return the same object. It also runs the row
 * writes (insert, update, delete and move up) as SQL on the request's database connection. Both
 * insert and update send the posted pairs through columnNames. That step sets unposted form
 * booleans to false and keeps only names that are real columns. values then turns those names into
 * parameters in the same order. Before it writes, insert runs the insert hooks and stamps the
 * owner, any user-default lookups, the order and the timestamp.
 */
package db;

import db.column.ColumnBase;
import db.column.LookupColumn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import web.FormBase;

public class ViewDef
  {
    /**
     * Default policy until setAccessPolicy replaces it; insert stamps _owner_ only when the policy
     * is a RecordOwnerAccessPolicy.
     */
    AccessPolicy m_access_policy = new AccessPolicy(true, true, true, true);
    /**
     * Empty until set; columnNames walks this list to spot unposted boolean columns.
     */
    String[] m_column_names_form = {};
    String[] m_column_names_table = {};
    /**
     * Keyed by column name in insertion order; setColumn with a name already present replaces the
     * column but keeps its first position.
     */
    final Map<String, ColumnBase<?>> m_columns = new LinkedHashMap<>();
    /**
     * Used by getOrderBy only while m_reorderable is null.
     */
    private String m_default_order_by = "id";
    FormBase.Location m_form_buttons_location = FormBase.Location.TOP;
    final List<FormHook> m_form_hooks = new ArrayList<>();
    private final List<InsertHook> m_insert_hooks = new ArrayList<>();
    /**
     * The table name, put straight into every SQL statement here and used as the default record
     * name.
     */
    final String m_name;
    String m_on_success;
    String m_record_name;
    final List<OneToMany> m_relationship_defs = new ArrayList<>();
    /**
     * When non-null, rows sort by _order_ and insert gives each new row the next _order_ value.
     */
    Reorderable m_reorderable;
    /**
     * When true, insert posts the literal value now into _timestamp_.
     */
    private boolean m_timestamp_records;

    /**
     * The record name starts as the table name until setRecordName changes it.
     */
    public ViewDef(String a_name)
      {
        m_name = a_name;
        m_record_name = a_name;
        }

    public ViewDef addFormHook(FormHook a_form_hook)
      {
        m_form_hooks.add(a_form_hook);
        return this;
        }

    public ViewDef addInsertHook(InsertHook a_insert_hook)
      {
        m_insert_hooks.add(a_insert_hook);
        return this;
        }

    public ViewDef addRelationshipDef(OneToMany a_relationship_def)
      {
        m_relationship_defs.add(a_relationship_def);
        return this;
        }

    // the posted names that are columns of the table; a boolean column of the form that is not posted is false
    private List<String> columnNames(NameValuePairs a_nvp, Request a_request)
      {
        // Table metadata lets the loops below test each name against the real columns.
        JDBCTable table = a_request.db.getTable(m_name);
        // A checkbox left unticked is not posted at all, so without this an update could never
        // clear a stored true. For example, a form listing one_answer whose post omits it gets
        // one_answer=false. This changes a_nvp itself.
        for(String name : m_column_names_form)
          if(!a_nvp.containsName(name) && table.getColumn(name) != null && table.getColumn(name).isBoolean())
            a_nvp.set(name, "false");
        // The order follows a_nvp's names. id is left out so a post can never set it, and names
        // that are not columns (such as db_cmd) are dropped.
        List<String> names = new ArrayList<>();
        for(String name : a_nvp.getNames())
          if(!name.equals("id") && table.getColumn(name) != null)
            names.add(name);
        return names;
        }

    /**
     * The id goes in as a parameter; the table name is concatenated.
     */
    void delete(String a_id, Request a_request)
      {
        a_request.db.execute("DELETE FROM " + m_name + " WHERE id=?", a_id);
        }

    /**
     * A reorderable view always sorts by _order_, whatever setDefaultOrderBy gave.
     */
    String getOrderBy()
      {
        return m_reorderable == null ? m_default_order_by : "_order_";
        }

    public int insert(NameValuePairs a_nvp, Request a_request)
      {
        // The first hook that returns false aborts with SecurityException before anything is
        // written, and the later hooks are not asked.
        for(InsertHook insert_hook : m_insert_hooks)
          if(!insert_hook.beforeInsert(a_nvp, a_request))
            throw new SecurityException("insert refused");
        // Kept as text because every value in a_nvp is a string.
        String user_id = Integer.toString(a_request.getUser().getId());
        // Overwrites any posted _owner_ with the current user.
        if(m_access_policy instanceof RecordOwnerAccessPolicy)
          a_nvp.set("_owner_", user_id);
        // Fills only lookup columns flagged by setDefaultToUserId, and only when the post left
        // them out.
        for(ColumnBase<?> column : m_columns.values())
          if(column instanceof LookupColumn && ((LookupColumn)column).isDefaultToUserId()
            && !a_nvp.containsName(column.getName()))
            a_nvp.set(column.getName(), user_id);
        // One above the highest order in the table, or 1 for an empty table via COALESCE; existing
        // orders 1 and 2 give 3.
        if(m_reorderable != null)
          a_nvp.set("_order_", a_request.db.value("SELECT COALESCE(MAX(_order_),0)+1 FROM " + m_name).toString());
        if(m_timestamp_records)
          a_nvp.set("_timestamp_", "now");
        // Must come after all the sets above so those names are included. It also drops any of
        // them the table lacks.
        List<String> names = columnNames(a_nvp, a_request);
        // With names [title,_owner_] this builds INSERT INTO surveys(title,_owner_) VALUES(?,?)
        // RETURNING id, and the returned id is cast to Integer.
        int id = (Integer)a_request.db.value("INSERT INTO " + m_name + "(" + String.join(",", names) + ") VALUES("
          + String.join(",", Collections.nCopies(names.size(), "?")) + ") RETURNING id", values(a_nvp, names));
        // After-hooks get the new id and run in the order they were added.
        for(InsertHook insert_hook : m_insert_hooks)
          insert_hook.afterInsert(a_nvp, id, a_request);
        return id;
        }

    // swaps the row's _order_ with the row above it among those of the same <one>_id
    void moveUp(String a_id, Request a_request) throws SQLException
      {
        // Both the lookup of the neighbour and the swap run on this one connection.
        DBConnection db = a_request.db;
        // Neighbour candidates must have a lower _order_; values holds the parameters in the same
        // order as the placeholders.
        String where = "_order_<?";
        List<Object> values = new ArrayList<>();
        ResultSet row = db.select("SELECT * FROM " + m_name + " WHERE id=?", a_id);
        row.next();
        values.add(row.getObject("_order_"));
        // Every column ending in _id must match this row's value, so only rows with the same
        // parent (e.g. the same surveys_id) are candidates.
        for(String column : db.getTable(m_name).getColumnNames())
          if(column.endsWith("_id"))
            {
              where += " AND " + column + "=?";
              values.add(row.getObject(column));
              }
        // The select's statement is closed before the next queries run on the same connection.
        row.getStatement().close();
        // The highest order below this row is the one directly above; null when the row is already
        // first.
        Object above = db.value("SELECT id FROM " + m_name + " WHERE " + where + " ORDER BY _order_ DESC LIMIT 1",
          values.toArray());
        // Each row gets the sum of both orders minus its own, so orders 2 and 3 (sum 5) become 3
        // and 2 in a single statement.
        if(above != null)
          db.execute("UPDATE " + m_name + " SET _order_=(SELECT SUM(_order_) FROM " + m_name
            + " WHERE id IN (?,?))-_order_ WHERE id IN (?,?)", above, a_id, above, a_id);
        }

    public ViewDef setAccessPolicy(AccessPolicy a_access_policy)
      {
        m_access_policy = a_access_policy;
        return this;
        }

    /**
     * Replaces any column with the same name.
     */
    public ViewDef setColumn(ColumnBase<?> a_column)
      {
        m_columns.put(a_column.getName(), a_column);
        return this;
        }

    /**
     * Also decides which unposted booleans columnNames sets to false.
     */
    public ViewDef setColumnNamesForm(String[] a_column_names)
      {
        m_column_names_form = a_column_names;
        return this;
        }

    public ViewDef setColumnNamesTable(String[] a_column_names)
      {
        m_column_names_table = a_column_names;
        return this;
        }

    /**
     * Has no effect while a Reorderable is set.
     */
    public ViewDef setDefaultOrderBy(String a_order_by)
      {
        m_default_order_by = a_order_by;
        return this;
        }

    public ViewDef setFormButtonsLocation(FormBase.Location a_location)
      {
        m_form_buttons_location = a_location;
        return this;
        }

    // the script that the page runs after a save
    public ViewDef setOnSuccess(String a_script)
      {
        m_on_success = a_script;
        return this;
        }

    public ViewDef setRecordName(String a_record_name)
      {
        m_record_name = a_record_name;
        return this;
        }

    /**
     * Switches ordering to _order_ and turns on order stamping in insert.
     */
    public ViewDef setReorderable(Reorderable a_reorderable)
      {
        m_reorderable = a_reorderable;
        return this;
        }

    // lists are not paged: every row is shown
    public ViewDef setRowWindowSize(int a_size)
      {
        // a_size is not kept; the call only returns this so a chain of setters can go on.
        return this;
        }

    public ViewDef setTimestampRecords(boolean a_timestamp_records)
      {
        m_timestamp_records = a_timestamp_records;
        return this;
        }

    public void update(String a_id, NameValuePairs a_nvp, Request a_request)
      {
        // Sets unposted form booleans to false first, so a post with no ticked boxes still yields
        // those names.
        List<String> names = columnNames(a_nvp, a_request);
        // When nothing is left to write, no statement runs. Names [title,show_answers] give SET
        // title=?,show_answers=? WHERE id=?, with a_id as the last parameter.
        if(!names.isEmpty())
          a_request.db.execute("UPDATE " + m_name + " SET " + String.join("=?,", names) + "=? WHERE id=?",
            values(a_nvp, names, a_id));
        }

    // an empty value is NULL
    private static Object[] values(NameValuePairs a_nvp, List<String> a_names, Object... a_more)
      {
        // Parameters follow a_names order, matching the column list or SET clause built from the
        // same list.
        List<Object> values = new ArrayList<>();
        for(String name : a_names)
          values.add(a_nvp.getString(name).isEmpty() ? null : a_nvp.getString(name));
        // Extras such as the id go last, matching a trailing WHERE id=?.
        Collections.addAll(values, a_more);
        return values.toArray();
        }
    }
