/*
 * Narrows the base delete and edit permissions by comparing the row's _owner_ with the signed-in
 * user's id, one query per check; adding is left to the base policy.
 */
package db;

// only a row's _owner_, or an administrator, may delete and edit it; ViewDef.insert makes the user the owner
public class RecordOwnerAccessPolicy extends AccessPolicy
  {
    public RecordOwnerAccessPolicy(boolean a_add, boolean a_delete, boolean a_edit, boolean a_view)
      {
        super(a_add, a_delete, a_edit, a_view);
        }

    @Override
    boolean canDelete(String a_table, String a_id, Request a_request)
      {
        return super.canDelete(a_table, a_id, a_request) && isOwner(a_table, a_id, a_request);
        }

    @Override
    boolean canEdit(String a_table, String a_id, Request a_request)
      {
        return super.canEdit(a_table, a_id, a_request) && isOwner(a_table, a_id, a_request);
        }

    private boolean isOwner(String a_table, String a_id, Request a_request)
      {
        // The id is boxed so equals can compare it with the Integer the driver returns for an
        // INTEGER column; a NULL owner or a missing row gives false.
        return a_request.isUserAdministrator() || Integer.valueOf(a_request.getUser().getId())
          .equals(a_request.db.value("SELECT _owner_ FROM " + a_table + " WHERE id=?", a_id));
        }
    }
