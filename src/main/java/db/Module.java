package db;

import java.io.IOException;

/**
 * Site calls init once at startup with a shared connection. The first module whose newViewDef
 * returns non-null supplies the view.
 */
public abstract class Module
  {
    // answers /NAME, NAME being the module class's simple name
    public boolean handleRequest(Request a_request) throws IOException
      {
        // false makes Site answer 404.
        return false;
        }

    public void init(Site a_site, DBConnection a_db)
      {
        }

    public ViewDef newViewDef(String a_view_name, Site a_site)
      {
        return null;
        }
    }
