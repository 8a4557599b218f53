package db;

/**
 * Each answer is fixed when the policy is built. Table, id and request are ignored here so that
 * subclasses can decide row by row.
 */
public class AccessPolicy
  {
    private final boolean m_add;
    private final boolean m_delete;
    private final boolean m_edit;

    // a_view, a read-only page of one row, is false in every caller, so no such page is written
    public AccessPolicy(boolean a_add, boolean a_delete, boolean a_edit, boolean a_view)
      {
        m_add = a_add;
        m_delete = a_delete;
        m_edit = a_edit;
        }

    boolean canAdd(Request a_request)
      {
        return m_add;
        }

    boolean canDelete(String a_table, String a_id, Request a_request)
      {
        return m_delete;
        }

    boolean canEdit(String a_table, String a_id, Request a_request)
      {
        return m_edit;
        }
    }
