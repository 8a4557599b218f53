/*
 * String escapes. escape makes text fit a quoted script string; escapeDoubleQuotes doubles each
 * quote, so say "hi" becomes say ""hi""; escapeHTML makes text fit element content and
 * double-quoted attributes.
 */
package web;

public class Util
  {
    public static String escape(String a_text)
      {
        // Backslashes are doubled first so the ones added later stay single. it's becomes it\'s,
        // and </ is split so the text cannot end a script block.
        return a_text.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r", "\\r")
          .replace("\n", "\\n").replace("</", "<\\/");
        }

    public static String escapeDoubleQuotes(String a_text)
      {
        return a_text.replace("\"", "\"\"");
        }

    public static String escapeHTML(String a_text)
      {
        return a_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
