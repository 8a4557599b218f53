package db;

import java.io.IOException;

/**
 * Lets a view add content to its form. Form.write passes a_printer_friendly as false.
 */
public interface FormHook
  {
    // called after the form's rows are written
    void after(View a_view, View.Mode a_mode, boolean a_printer_friendly, Request a_request) throws IOException;
    }
