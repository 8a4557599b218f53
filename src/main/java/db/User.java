/*
 * Holds the people row id of the signed-in user, as found or created by Request.getUser.
 */
package db;

public class User
  {
    private final int m_id;

    User(int a_id)
      {
        m_id = a_id;
        }

    public int getId()
      {
        return m_id;
        }
    }
