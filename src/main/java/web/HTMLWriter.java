/*
 * Builds HTML in memory. setAttribute queues attributes that the next started tag takes, and
 * tagOpen and tagClose keep a stack so each close names the latest open tag. toString returns all
 * the text written so far.
 */
package web;

import java.io.StringWriter;
import java.util.ArrayDeque;

public class HTMLWriter
  {
    /**
     * Queued attributes, each with a leading space. A raw write does not use them; only the next
     * startTag does, and it then clears them.
     */
    private final StringBuilder m_attributes = new StringBuilder();
    /**
     * Popping an empty ArrayDeque throws, so each tagClose needs a matching tagOpen.
     */
    private final ArrayDeque<String> m_open_tags = new ArrayDeque<>();
    private final StringWriter m_writer = new StringWriter();

    public HTMLWriter br()
      {
        return write("<br />");
        }

    public HTMLWriter h3(String a_text)
      {
        return tag("h3", a_text);
        }

    public HTMLWriter hiddenInput(String a_name, String a_value)
      {
        return input("hidden", a_name, a_value, "");
        }

    public HTMLWriter hr()
      {
        return write("<hr />");
        }

    /**
     * Type and name go in unescaped and a_value is escaped. a_more is appended raw before the
     * closing bracket, so it must carry its own leading space, like " checked".
     */
    public HTMLWriter input(String a_type, String a_name, String a_value, String a_more)
      {
        startTag("input");
        write(" type=\"" + a_type + "\" name=\"" + a_name + "\"");
        // A null value writes no value attribute at all.
        if(a_value != null)
          write(" value=\"" + Util.escapeHTML(a_value) + "\"");
        return write(a_more + ">");
        }

    public void javascript(String a_script)
      {
        scriptOpen();
        write(a_script);
        scriptClose();
        }

    public HTMLWriter nbsp()
      {
        return write("&nbsp;");
        }

    /**
     * The click handler and label are escaped; the label follows the button with a trailing space.
     */
    public void radioButtonInline(String a_name, String a_text, String a_value, boolean a_checked, String a_on_click)
      {
        input("radio", a_name, a_value, (a_checked ? " checked" : "")
          + (a_on_click == null ? "" : " onclick=\"" + Util.escapeHTML(a_on_click) + "\""));
        write(Util.escapeHTML(a_text) + " ");
        }

    public void scriptClose()
      {
        write("</script>");
        }

    public void scriptOpen()
      {
        write("<script>");
        }

    public HTMLWriter setAttribute(String a_name, String a_value)
      {
        m_attributes.append(' ').append(a_name).append("=\"").append(Util.escapeHTML(a_value)).append('"');
        return this;
        }

    public HTMLWriter space()
      {
        return write(' ');
        }

    private void startTag(String a_tag)
      {
        // Queued attributes come before the ones input writes, giving <input required="required"
        // type="text" name="title">.
        write("<" + a_tag + m_attributes);
        m_attributes.setLength(0);
        }

    public HTMLWriter tag(String a_tag, String a_text)
      {
        // a_text is written raw, so callers escape it first, as Select does.
        return tagOpen(a_tag).write(a_text).tagClose();
        }

    public HTMLWriter tagClose()
      {
        return write("</" + m_open_tags.pop() + ">");
        }

    public HTMLWriter tagOpen(String a_tag)
      {
        startTag(a_tag);
        m_open_tags.push(a_tag);
        return write('>');
        }

    @Override
    public String toString()
      {
        return m_writer.toString();
        }

    public HTMLWriter write(char a_char)
      {
        m_writer.write(a_char);
        return this;
        }

    /**
     * Writes the number as decimal text, not as a character code.
     */
    public HTMLWriter write(int a_int)
      {
        return write(Integer.toString(a_int));
        }

    public HTMLWriter write(String a_text)
      {
        m_writer.write(a_text);
        return this;
        }
    }
