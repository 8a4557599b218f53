/*
 * Base for forms written to a shared HTMLWriter. writeSubmit writes the db_submit button, labelled
 * Save unless changed, and records that it was written.
 */
package web;

public abstract class FormBase
  {
    public enum Location { TOP, BOTTOM }

    protected boolean m_submit_written;
    private String m_submit_text = "Save";
    protected final HTMLWriter m_writer;

    protected FormBase(HTMLWriter a_writer)
      {
        m_writer = a_writer;
        }

    public FormBase setSubmitText(String a_submit_text)
      {
        m_submit_text = a_submit_text;
        return this;
        }

    public void writeSubmit()
      {
        m_writer.input("submit", "db_submit", m_submit_text, "");
        m_submit_written = true;
        }
    }
