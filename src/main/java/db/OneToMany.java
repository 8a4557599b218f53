package db;

// the rows of a_many_table whose <one>_id is the id of a row of the view that has this relationship
public class OneToMany
  {
    /**
     * Also the name of the view that Site.newView opens for the list.
     */
    final String m_many_table;

    public OneToMany(String a_many_table)
      {
        m_many_table = a_many_table;
        }
    }
