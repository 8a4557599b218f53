/*
 * Writes one choice among a_options, either as inline radio buttons or as a select element. For
 * radio buttons, a_on_change becomes each button's onclick, and the id, onchange and empty option
 * are not used.
 */
package web;

public class Select
  {
    public enum Type { RADIO, SELECT }

    public static void write(String a_name, String[] a_options, String a_value, Type a_type,
      boolean a_allow_no_selection, String a_on_change, HTMLWriter a_writer)
      {
        if(a_type == Type.RADIO)
          {
            // Only an option equal to a_value is checked; a null a_value checks none.
            for(String option : a_options)
              a_writer.radioButtonInline(a_name, option, option, option.equals(a_value), a_on_change);
            return;
            }
        // The select gets the id and name; they stay queued until tagOpen.
        a_writer.setAttribute("id", a_name).setAttribute("name", a_name);
        if(a_on_change != null)
          a_writer.setAttribute("onchange", a_on_change);
        a_writer.tagOpen("select");
        // An empty first option lets the user leave the choice blank.
        if(a_allow_no_selection)
          a_writer.write("<option></option>");
        for(String option : a_options)
          {
            // The attribute goes on the next option only, so a value of yes gives <option
            // selected="selected">yes</option>.
            if(option.equals(a_value))
              a_writer.setAttribute("selected", "selected");
            a_writer.tag("option", Util.escapeHTML(option));
            }
        a_writer.tagClose();
        }
    }
