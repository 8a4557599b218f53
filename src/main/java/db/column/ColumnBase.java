/*
 * One column of a view. It holds display settings and renders a stored value as HTML, showing
 * booleans as yes or blank and escaping other text. writeInput writes the form field for add or
 * edit mode. It uses, in turn, a value renderer flagged for forms, a custom input renderer that
 * may decline, or a default input picked by the column's database type. Setters return the
 * subclass type through self(), so chains can mix base and subclass setters.
 */
package db.column;

import db.Form;
import db.JDBCTable;
import db.Request;
import db.View;

import java.io.IOException;

import web.HTMLWriter;
import web.Util;

/**
 * T is the subclass itself, so new LookupColumn(...).setIsHidden(true).setDefaultToUserId()
 * type-checks.
 */
public abstract class ColumnBase<T extends ColumnBase<T>>
  {
    /**
     * Null unless a subclass sets it, as BooleanColumn does with true.
     */
    protected String m_default; // the value of an add form
    private String m_display_name;
    private ColumnInputRenderer m_input_renderer;
    private boolean m_is_hidden;
    private boolean m_is_required;
    private final String m_name;
    private String m_post_text;
    private String m_pre_text;
    private ColumnValueRenderer m_value_renderer;
    private boolean m_value_renderer_in_forms;

    protected ColumnBase(String a_name)
      {
        m_name = a_name;
        // The display name defaults to the name with underscores turned to spaces, so to_label
        // shows as to label.
        m_display_name = a_name.replace('_', ' ');
        }

    public String getDisplayName()
      {
        return m_display_name;
        }

    // a_value is not NULL
    public String getHTML(String a_value, View a_view, Request a_request)
      {
        // type is null when the table has no such column, which leads to plain escaped text.
        JDBCTable.ColumnType type = a_view.getTable().getColumn(m_name);
        if(type != null && type.isBoolean())
          return a_value.equals("t") ? "yes" : "";
        return Util.escapeHTML(a_value);
        }

    public String getName()
      {
        return m_name;
        }

    public boolean isHidden()
      {
        return m_is_hidden;
        }

    /**
     * The cast holds while each subclass names itself as T, as every subclass shown does.
     */
    @SuppressWarnings("unchecked")
    private T self()
      {
        return (T)this;
        }

    public T setDisplayName(String a_display_name)
      {
        m_display_name = a_display_name;
        return self();
        }

    /**
     * One object serves as both renderers, so R must implement both interfaces.
     */
    public <R extends ColumnInputRenderer & ColumnValueRenderer> T setInputAndValueRenderers(R a_renderer,
      boolean a_value_renderer_in_forms)
      {
        m_input_renderer = a_renderer;
        return setValueRenderer(a_renderer, a_value_renderer_in_forms);
        }

    public T setInputRenderer(ColumnInputRenderer a_input_renderer)
      {
        m_input_renderer = a_input_renderer;
        return self();
        }

    public T setIsHidden(boolean a_is_hidden)
      {
        m_is_hidden = a_is_hidden;
        return self();
        }

    public T setIsRequired(boolean a_is_required)
      {
        m_is_required = a_is_required;
        return self();
        }

    public T setPostText(String a_post_text)
      {
        m_post_text = a_post_text;
        return self();
        }

    public T setPreText(String a_pre_text)
      {
        m_pre_text = a_pre_text;
        return self();
        }

    public T setValueRenderer(ColumnValueRenderer a_value_renderer, boolean a_value_renderer_in_forms)
      {
        m_value_renderer = a_value_renderer;
        m_value_renderer_in_forms = a_value_renderer_in_forms;
        return self();
        }

    // the input by the column's database type: checkbox, text area or text input
    protected void writeDefaultInput(View a_view, String a_value, Request a_request)
      {
        // A null type, from a column missing in the table, falls to the plain text input.
        JDBCTable.ColumnType type = a_view.getTable().getColumn(m_name);
        HTMLWriter writer = a_request.writer;
        // The box is ticked when the value starts with t (t or true) and no value attribute is
        // written. Text columns get a 40-by-4 area, which TextAreaColumn overrides.
        if(type != null && type.isBoolean())
          writer.input("checkbox", m_name, null, a_value != null && a_value.startsWith("t") ? " checked" : "");
        else if(type != null && type.isText())
          writeTextArea(a_value, 40, 4, writer);
        else
          writer.input("text", m_name, a_value, "");
        }

    public void writeInput(View a_view, Form a_form, View.Mode a_mode, Request a_request) throws IOException
      {
        HTMLWriter writer = a_request.writer;
        // Only edit mode reads the current row; every other mode uses m_default, which may be
        // null.
        String value = a_mode == View.Mode.EDIT_FORM ? a_view.data().getString(m_name) : m_default;
        if(m_pre_text != null)
          writer.write(m_pre_text);
        // The attribute waits in the writer and lands on the next tag started, whichever input
        // below writes it.
        if(m_is_required)
          writer.setAttribute("required", "required");
        // With the flag set, the value is shown read-only in place of any input.
        if(m_value_renderer_in_forms)
          m_value_renderer.writeValue(a_view, this, a_request);
        else if(m_input_renderer == null
          || !m_input_renderer.writeInput(a_view, a_form, this, a_mode, value, a_request))
          writeDefaultInput(a_view, value, a_request);
        if(m_post_text != null)
          writer.write(m_post_text);
        }

    protected void writeTextArea(String a_value, int a_cols, int a_rows, HTMLWriter a_writer)
      {
        // The queued attributes are taken by tagOpen, which also pushes textarea so tagClose ends
        // it.
        a_writer.setAttribute("name", m_name).setAttribute("cols", Integer.toString(a_cols))
          .setAttribute("rows", Integer.toString(a_rows)).tagOpen("textarea");
        // A null value gives an empty area; text is escaped.
        a_writer.write(a_value == null ? "" : Util.escapeHTML(a_value)).tagClose();
        }

    public void writeValue(View a_view, Request a_request) throws IOException
      {
        // Without a renderer, the view supplies the HTML, which usually comes from getHTML.
        if(m_value_renderer != null)
          m_value_renderer.writeValue(a_view, this, a_request);
        else
          a_request.writer.write(a_view.getColumnHTML(m_name));
        }
    }
