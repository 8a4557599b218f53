/*
 * Manages surveys as three kinds of views: the surveys themselves, their questions (a one-to-many
 * child table), and one answer table per survey named "survey_answers" plus the survey id. Each
 * question row's answer_type and type_data set both the SQL column added to the answer table and
 * the input column shown on the answer form. Adding or editing a question keeps the answer side in
 * step: it adds a column to an existing answer table and releases the cached answer view
 * definition so it is rebuilt. Page output, paging and CSV export go through Survey, driven by
 * request parameters.
 */
package surveys;

import db.AccessPolicy;
import db.DBConnection;
import db.FormHook;
import db.InsertHook;
import db.LinkValueRenderer;
import db.Module;
import db.NameValuePairs;
import db.OneToMany;
import db.Query;
import db.RecordOwnerAccessPolicy;
import db.Reorderable;
import db.Request;
import db.SelectRenderer;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.BooleanColumn;
import db.column.Column;
import db.column.ColumnBase;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.FormBase;
import web.Select;

public class Surveys extends Module implements InsertHook
  {
    /**
     * Record name for the surveys view; setRecordName changes it, which affects only view
     * definitions built after the change.
     */
    private String m_record_name = "Survey";

    /**
     * Adds column "a" plus the question id with an SQL type chosen by answer type, e.g. question 7
     * of type Integer gives column a7 INTEGER; for String, type_data is passed as the size
     * argument; any other type, such as Divider or HTML, adds no column.
     */
    static void addAnswerTableColumn(String a_table, String a_question_id,
      String a_answer_type, String a_type_data, DBConnection a_db)
      {
        if(a_answer_type.equals("Choices"))
          a_db.addColumn(a_table, "a" + a_question_id, "VARCHAR", null, null);
        else if(a_answer_type.equals("Integer"))
          a_db.addColumn(a_table, "a" + a_question_id, "INTEGER", null, null);
        else if(a_answer_type.equals("Rating"))
          a_db.addColumn(a_table, "a" + a_question_id, "INTEGER", null, null);
        else if(a_answer_type.equals("String"))
          a_db.addColumn(a_table, "a" + a_question_id, "VARCHAR", a_type_data, null);
        else if(a_answer_type.equals("Text"))
          a_db.addColumn(a_table, "a" + a_question_id, "TEXT", null, null);
        }

    public void afterInsert(NameValuePairs a_name_value_pairs, int a_row_id, Request a_request)
      {
        // Stores the new answer row id in the session under a key built from the survey id, e.g.
        // "survey3_id" for survey 3, so later requests in the same session can find that row.
        a_request.setSessionAttribute("survey" + a_name_value_pairs.getString("surveys_id") + "_id", new Integer(a_row_id));
        }

    /**
     * Always lets the insert go ahead.
     */
    public boolean beforeInsert(NameValuePairs a_name_value_pairs, Request a_request)
      {
        return true;
        }

    /**
     * Folds the separate form fields into one type_data value before a question is stored: rating
     * bounds from=1, to=5, from_label=poor, to_label=good become "1|5|poor|good", which
     * newAnswerColumn splits on "|"; otherwise the type value is prefixed to type_data and the
     * helper fields are removed so they are not saved as columns.
     */
    static void combineValues(NameValuePairs a_nvp)
      {
        if(a_nvp.containsName("from"))
          {
            a_nvp.set("type_data", a_nvp.getString("from") + "|" + a_nvp.getString("to") + "|" +
              a_nvp.getString("from_label") + "|" + a_nvp.getString("to_label"));
            a_nvp.remove("from");
            a_nvp.remove("to");
            a_nvp.remove("from_label");
            a_nvp.remove("to_label");
            }
        else if(a_nvp.containsName("type"))
          {
            a_nvp.set("type_data", a_nvp.getString("type") + a_nvp.getString("type_data"));
            a_nvp.remove("type");
            }
        }

    /**
     * After the base module declines the request, a "csv" parameter exports that survey's answers;
     * any other request moves the survey named by "id" one page forward and writes that page, and
     * true is returned either way.
     */
    public boolean handleRequest(Request a_request) throws IOException
      {
        if(super.handleRequest(a_request))
          return true;

        String csv_survey_id = a_request.getParameter("csv");
        if(csv_survey_id != null)
          new Survey(csv_survey_id, a_request.db).writeCSV(a_request);

        else
          {
            Survey survey = new Survey(a_request.getParameter("id"), a_request.db);
            // The current page is read from the request and increased by one, e.g. page 0 set by
            // write() becomes page 1.
            survey.setPageNum(survey.getPageNum(a_request) + 1, a_request);
            survey.writeForm(a_request);
            }

        return true;
        }

    public void init(Site a_site, DBConnection a_db)
      {
        // Answer tables are not created here; newAnswersViewDef creates each survey's table the
        // first time its view is built.
        a_db.createTable("surveys", true,
          "title VARCHAR(60),description VARCHAR,number_questions BOOLEAN,one_answer BOOLEAN,"
          + "show_answers BOOLEAN,show_names BOOLEAN,show_title BOOLEAN", "people", false);
        a_db.createManyTable("surveys", "survey_questions",
          "question VARCHAR,answer_type VARCHAR,type_data VARCHAR,required BOOLEAN,"
          + "pre_text VARCHAR,post_text VARCHAR,_order_ INTEGER", null, true);
        }

    /**
     * Returns false unconditionally.
     */
    public boolean insert(Request a_request)
      {
        return false;
        }

    /**
     * Builds the form column for one answer: Choices uses a radio or drop-down select whose
     * options are the newline-separated lines after the type prefix; Rating reads
     * "from|to|from_label|to_label", e.g. "1|5|poor|good" gives RatingInputRenderer(1, "poor", 5,
     * "good"); String uses type_data as the width of a one-row text area; Text uses 80 columns.
     */
    private static ColumnBase<?> newAnswerColumn(
      String a_question_id, String a_display_name,
      String a_pre_text, String a_post_text,
      String a_answer_type, String a_type_data,
      boolean a_required, DBConnection a_db)
      {
        ColumnBase<?> column;
        if(a_answer_type.equals("Choices"))
          {
            // A first character of 'r' selects radio buttons and skips a 5-character prefix;
            // anything else skips 6; type_data must be non-empty here or charAt throws.
            if(a_type_data.charAt(0) == 'r') // radio
              column = new Column("a" + a_question_id)
                .setInputRenderer(
                  new SelectRenderer(a_type_data.substring(5).split("\n"))
                  .setType(Select.Type.RADIO));
            else // drop down
              column = new Column("a" + a_question_id)
                .setInputRenderer(
                  new SelectRenderer(a_type_data.substring(6).split("\n"))
                  .setAllowNoSelection(true));
            }

        else if(a_answer_type.equals("Rating"))
          {
            // Both bounds must be integers and all four parts present, or parseInt or the array
            // index throws.
            String[] td = a_type_data.split("\\|");
            column = new Column("a" + a_question_id)
              .setInputRenderer(new RatingInputRenderer(
                Integer.parseInt(td[0]), td[2],
                Integer.parseInt(td[1]), td[3]));
            }

        else
          {
            TextAreaColumn text_area = new TextAreaColumn("a" + a_question_id);
            if(a_answer_type.equals("String"))
              {
                text_area.setCols(Integer.parseInt(a_type_data));
                text_area.setRows(1);
                }

            else if(a_answer_type.equals("Text"))
              text_area.setCols(80);

            column = text_area;
            }

        column.setDisplayName(a_display_name);

        if(a_required)
          column.setIsRequired(true);
        if(a_pre_text != null)
          column.setPreText(a_pre_text);
        if(a_post_text != null)
          column.setPostText(a_post_text);

        return column;
        }

    /**
     * Builds the answer view for one survey from its question rows, using its own DBConnection
     * that the finally block closes. The answer table is created, with one column per answerable
     * question, only when it does not yet exist; questions added later get their columns through
     * the survey_questions insert override instead.
     */
    private ViewDef newAnswersViewDef(String a_view_name, Site a_site)
      {
        ViewDef view_def = new ViewDef(a_view_name);

        // Strips the 14-character "survey_answers" prefix, e.g. "survey_answers12" gives "12"; a
        // non-numeric rest returns null, since the id is placed straight into query text.
        String surveys_id = a_view_name.substring(14);
        if(!surveys_id.matches("\\d+"))
          return null;

        DBConnection db = new DBConnection(a_site);

        boolean one_answer = db.lookupBoolean(
          new Query("one_answer", "surveys", "id=" + surveys_id));
        boolean show_names = db.lookupBoolean(
          new Query("show_names", "surveys", "id=" + surveys_id));
        view_def.addInsertHook(this);
        // When each participant answers once or names are shown, rows are tied to their owner and
        // the answer table gets a people reference; otherwise a plain access policy is used.
        if(one_answer || show_names)
          view_def.setAccessPolicy(
            new RecordOwnerAccessPolicy(true, true, true, false));
        else
          view_def.setAccessPolicy(new AccessPolicy(true, false, true, false));
        view_def.setFormButtonsLocation(FormBase.Location.BOTTOM);
        view_def.setDefaultOrderBy("id");
        // After a successful save, the script reloads the survey_page element with the form of the
        // survey id stored on that element.
        view_def.setOnSuccess(
          "$('survey_page').replace("
          + "context+'/Surveys?action=writeForm&id='"
          + "+$('survey_page').get('survey_id'));");
        view_def.setRecordName("Answer");
        view_def.setRowWindowSize(0);
        view_def.setTimestampRecords(true);

        try
          {
            // Checked before any creation so that columns are added only to a table made in this
            // call.
            boolean answer_table_exists = db.tableExists(a_view_name);
            ResultSet questions = db.select("*", "survey_questions",
              "surveys_id=" + surveys_id, "id");

            // An empty result means the survey has no questions; the statement is closed before
            // throwing so it is not left open.
            if(!questions.isBeforeFirst())
              {
                questions.getStatement().close();
                throw new RuntimeException("no questions defined");
                }

            if(!answer_table_exists)
              db.createManyTable("surveys", a_view_name, null,
                (one_answer || show_names ? "people" : null), true);

            while(questions.next())
              {
                String answer_type = questions.getString("answer_type");
                // Divider and HTML entries are display-only and get no answer column or input.
                if(answer_type.equals("Divider") || answer_type.equals("HTML"))
                  continue;

                String question_id = questions.getString("id");
                String type_data = questions.getString("type_data");

                view_def.setColumn(newAnswerColumn(
                  question_id, questions.getString("question"),
                  questions.getString("pre_text"),
                  questions.getString("post_text"),
                  answer_type, type_data, questions.getBoolean("required"), db));

                if(!answer_table_exists)
                  addAnswerTableColumn(
                    a_view_name, question_id, answer_type, type_data, db);
                }

            questions.getStatement().close();
            }

        catch(SQLException e)
          {
            throw new RuntimeException(e);
            }
        finally
          {
            db.close();
            }

        // Added after the question columns so the owner and survey id columns come last; the owner
        // defaults to the current user and surveys_id stays hidden.
        view_def.setColumn(
          new LookupColumn("_owner_", "people", "first,last")
          .setDefaultToUserId());
        view_def.setColumn(new Column("surveys_id").setIsHidden(true));

        return view_def;
        }

    public ViewDef newViewDef(String a_view_name, Site a_site)
      {
        // Any name starting with "survey_answers" is an answer view; the exact names
        // survey_questions and surveys get fixed definitions, and anything else returns null.
        if(a_view_name.startsWith("survey_answers"))
          return newAnswersViewDef(a_view_name, a_site);

        else if(a_view_name.equals("survey_questions"))
          {
            ViewDef view_def = new ViewDef(a_view_name)
              {
                // Values are combined before the base insert so the stored type_data is the merged
                // form; the new question's id then names its answer column, and releasing the
                // cached view definition makes the next answer view include it.
                public int insert(NameValuePairs a_nvp, Request a_request)
                  {
                    combineValues(a_nvp);
                    int id = super.insert(a_nvp, a_request);
                    String answer_table = "survey_answers"
                      + a_nvp.getString("surveys_id");
                    if(a_request.db.tableExists(answer_table))
                      {
                        addAnswerTableColumn(answer_table, Integer.toString(id),
                          a_nvp.getString("answer_type"),
                          a_nvp.getString("type_data"), a_request.db);
                        a_request.releaseViewDef(answer_table);
                        }
                    return id;
                    }

                public void update(String a_id, NameValuePairs a_nvp, Request a_request)
                  {
                    // Releases the cached answer view of the survey owning this question so edits
                    // show on its next build; the id must be all digits because it goes into query
                    // text.
                    if(a_id != null && a_id.matches("\\d+"))
                      a_request.releaseViewDef("survey_answers"
                        + a_request.db.lookupString("survey_questions", "surveys_id", "id=" + a_id));
                    combineValues(a_nvp);
                    super.update(a_id, a_nvp, a_request);
                    }
                };

            view_def.addFormHook(new FormHook()
              {
                public void after(View a_view, View.Mode a_mode, boolean a_printer_friendly, Request a_request)
                  throws IOException
                  {
                    // Runs the page's update_answer_type script after the question form is
                    // written.
                    a_request.writer.javascript("update_answer_type();");
                    }
                });

            view_def.setReorderable(new Reorderable());
            view_def.setRecordName("Question");
            // The form lists five columns while the table lists three.
            view_def.setColumnNamesForm(
              new String[]{"answer_type", "question",
                "pre_text", "post_text", "required"});
            view_def.setColumnNamesTable(
              new String[]{"answer_type", "question", "required"});
            view_def.setColumn(
              new Column("answer_type")
              .setInputAndValueRenderers(new AnswerTypeRenderer(), false));
            view_def.setColumn(
              new Column("pre_text").setDisplayName("text before input"));
            view_def.setColumn(
              new Column("post_text").setDisplayName("text after input"));
            view_def.setColumn(
              new Column("question").setDisplayName("question text"));

            return view_def;
            }

        else if(a_view_name.equals("surveys"))
          return new ViewDef(a_view_name)
            .setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, false))
            .setDefaultOrderBy("title")
            .setRecordName(m_record_name)
            .setColumnNamesForm(
              new String[]{"title", "description", "number_questions",
                "one_answer", "show_answers", "show_names", "show_title"})
            .setColumnNamesTable(new String[]{"title"})
            .setColumn(
              new BooleanColumn("number_questions", true))
            .setColumn(
              new BooleanColumn("one_answer", true)
              .setDisplayName("one answer per participant"))
            .setColumn(
              new BooleanColumn("show_answers", true)
              .setDisplayName("allow participants to see each other's answers")
              .setValueRenderer(
                new LinkValueRenderer()
                .setNamesAndValuesColumns(
                  new String[]{"view"}, new String[]{"id"})
                .setShowIfSetColumn("show_answers")
                .setText("view answers"), false))
           .setColumn(
              new BooleanColumn("show_names", true)
              .setDisplayName("show participant's names with their answers"))
            .setColumn(
              new BooleanColumn("show_title", true))
            .setColumn(
              new Column("take").setValueRenderer(
                new LinkValueRenderer()
                .setNamesAndValuesColumns(new String[]{"take"}, new String[]{"id"})
                .setText("answer questions"), false))
            .setColumn(
              new Column("title").setIsRequired(true))
            .addRelationshipDef(new OneToMany("survey_questions"));

        else
          return null;
        }

    /**
     * Returns this so it can be chained after construction.
     */
    public Surveys setRecordName(String a_record_name)
      {
        m_record_name = a_record_name;
        return this;
        }

    /**
     * A "take" parameter starts a survey at page 0; a numeric "view" parameter shows answers only
     * if that survey has show_answers set; otherwise the surveys list is written with a "view
     * answers" link per row.
     */
    public static void write(Request a_request) throws IOException
      {
        String take_survey_id = a_request.getParameter("take");
        String view_survey_id = a_request.getParameter("view");

        if(take_survey_id != null)
          {
            Survey survey = new Survey(take_survey_id, a_request.db);
            // Starting at page 0 lets handleRequest step forward from here one page per
            // submission.
            survey.setPageNum(0, a_request);
            survey.writeForm(a_request);
            }

        // the id goes into the query text, so only plain numbers are accepted
        else if(view_survey_id != null && view_survey_id.matches("\\d+") && a_request.db.lookupBoolean(new Query("show_answers", "surveys", "id=" + view_survey_id)))
          new Survey(view_survey_id, a_request.db).writeAnswers(a_request);

        else
          a_request.site.newView("surveys", a_request)
            .setColumn(
              new Column("view")
              .setDisplayName("")
              .setValueRenderer(
                new LinkValueRenderer()
                .setNamesAndValuesColumns(new String[]{"view"}, new String[]{"id"})
                .setText("view answers"), false))
            .writeComponent();
        }
    }
