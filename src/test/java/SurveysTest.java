/*
 * Starts the program on a free port and opens its own database connection. Each test posts forms
 * over HTTP as a named user, then checks the returned HTML and the rows in the database. post
 * demands status 200, while send returns the raw response for tests that expect an error status.
 * value runs one query and gives the first column of the first row as text. Each user signs in
 * with Basic auth using the user name as the password and has a cookie-keeping client, so a
 * session lasts across that test's requests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// against the running program, as the pages' forms post; the database may hold data of earlier runs
class SurveysTest
  {
    /**
     * Opened once in start and shared by all tests for direct checks.
     */
    private static Connection s_db;
    private static Server s_server;
    private static String s_url;
    /**
     * JUnit makes a new instance for each test method, so clients and their sessions never carry
     * over between tests.
     */
    private final Map<String, HttpClient> m_clients = new HashMap<>();

    @BeforeAll
    static void start() throws Exception
      {
        // Port 0 lets the system pick a free port; the real port is read back from the first
        // connector.
        s_server = Main.start(0);
        s_url = "http://localhost:" + ((ServerConnector)s_server.getConnectors()[0]).getLocalPort();
        // DB_URL overrides the default local database.
        s_db = DriverManager.getConnection(System.getenv().getOrDefault("DB_URL",
          "jdbc:postgresql://localhost:5432/test?user=postgres"));
        }

    @AfterAll
    static void stop() throws Exception
      {
        s_server.stop();
        s_db.close();
        }

    private int addQuestion(int a_survey, String a_form) throws Exception
      {
        // surveys_id ties the question to its survey; a_form carries the remaining fields already
        // URL-encoded.
        post("alice", "/Views/survey_questions", "db_cmd=insert&surveys_id=" + a_survey + "&" + a_form);
        // The new question is taken as the highest id, which assumes no other insert into the
        // table in between.
        return Integer.parseInt(value("SELECT max(id) FROM survey_questions"));
        }

    private int addSurvey(String a_options) throws Exception
      {
        // The nanoTime suffix makes the title unique even when rows from earlier runs remain, and
        // the new id is found by that title.
        String title = "t" + System.nanoTime();
        // a_options is appended raw, so it must be empty or start with &.
        post("alice", "/Views/surveys", "db_cmd=insert&title=" + title + a_options);
        return Integer.parseInt(value("SELECT id FROM surveys WHERE title=?", title));
        }

    private String get(String a_user, String a_path) throws Exception
      {
        // A null form makes send use GET.
        return post(a_user, a_path, null);
        }

    private String post(String a_user, String a_path, String a_form) throws Exception
      {
        HttpResponse<String> response = send(a_user, a_path, a_form);
        // On failure, the response body is shown as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
        }

    // each user keeps a session
    private HttpResponse<String> send(String a_user, String a_path, String a_form) throws Exception
      {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(s_url + a_path));
        // An empty user sends no credentials, which is how the 401 check works.
        if(!a_user.isEmpty())
          request.header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((a_user + ":" + a_user).getBytes()));
        if(a_form != null)
          request.header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(a_form));
        // One client per user, each with its own CookieManager, so that user's session cookie is
        // kept.
        return m_clients.computeIfAbsent(a_user, u -> HttpClient.newBuilder().cookieHandler(new CookieManager())
          .build()).send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

    private String value(String a_sql, Object... a_values) throws Exception
      {
        // Parameters bind from position 1; closing the statement closes its result set too.
        try(PreparedStatement statement = s_db.prepareStatement(a_sql))
          {
            for(int i = 0; i < a_values.length; ++i)
              statement.setObject(i + 1, a_values[i]);
            ResultSet rs = statement.executeQuery();
            // Returns null when there is no row, which the not-found assertions rely on.
            return rs.next() ? rs.getString(1) : null;
            }
        }

    @Test
    void startMakesTablesAndListsSurveys() throws Exception
      {
        // to_regclass gives null for a missing table, so non-null means the program made the
        // table.
        for(String table : new String[]{"people", "surveys", "survey_questions"})
          assertNotNull(value("SELECT to_regclass(?)", table));
        int id = addSurvey("");
        String page = get("bob", "/");
        assertTrue(page.contains("/javascript/mootools/mootools-core.min.js"));
        // Each survey in the list links to answering it and to viewing its answers.
        assertTrue(page.contains("<a href=\"?take=" + id + "\">answer questions</a>"));
        assertTrue(page.contains("<a href=\"?view=" + id + "\">view answers</a>"));
        assertTrue(page.contains(">add Survey</a>"));
        // A request with no credentials is refused.
        assertEquals(401, send("", "/", null).statusCode());
        }

    @Test
    void surveyIsAddedEditedAndDeleted() throws Exception
      {
        // The add form marks title as required, and the queued attribute is written first.
        assertTrue(get("alice", "/Views/surveys?db_mode=add")
          .contains("<input required=\"required\" type=\"text\" name=\"title\">"));
        // Checkbox fields post on; the insert stamps _owner_ with the poster's id in people.
        int id = addSurvey("&one_answer=on&show_answers=on");
        assertEquals(value("SELECT id FROM people WHERE user_name='alice'"),
          value("SELECT _owner_ FROM surveys WHERE id=?", id));
        // one_answer is not posted, so it is stored as false, giving Renamed false true.
        post("alice", "/Views/surveys", "db_cmd=update&db_id=" + id + "&title=Renamed&show_answers=on");
        assertEquals("Renamed false true", value("SELECT concat_ws(' ', title, one_answer::text, show_answers::text)"
          + " FROM surveys WHERE id=?", id));
        // The edit form shows the stored title as the input's value.
        assertTrue(get("alice", "/Views/surveys?db_mode=edit&id=" + id).contains("value=\"Renamed\""));
        post("alice", "/Views/surveys", "db_cmd=delete&db_id=" + id);
        assertNull(value("SELECT id FROM surveys WHERE id=?", id));
        }

    @Test
    void onlyTheOwnerOrAnAdministratorChangesASurvey() throws Exception
      {
        int id = addSurvey("");
        // The trailing quote stops id 12 from matching a link to 123.
        String edit_link = "/Views/surveys?db_mode=edit&id=" + id + "\"";
        assertTrue(get("alice", "/").contains(edit_link));
        assertTrue(get("admin", "/").contains(edit_link));
        assertFalse(get("bob", "/").contains(edit_link));
        // Another user gets 403 on update and on delete.
        assertEquals(403, send("bob", "/Views/surveys", "db_cmd=update&db_id=" + id + "&title=bob").statusCode());
        assertEquals(403, send("bob", "/Views/surveys", "db_cmd=delete&db_id=" + id).statusCode());
        // The row still exists and its title was not changed to bob.
        assertNotNull(value("SELECT id FROM surveys WHERE id=? AND title<>'bob'", id));
        }

    @Test
    void questionsKeepTheirSettingsAndOrder() throws Exception
      {
        int survey = addSurvey("");
        // %0A is a newline and %27 an apostrophe. The stored type_data holds the type followed by
        // the options, so radio with red and blue gives radiored, a newline, then blue.
        int radio = addQuestion(survey, "answer_type=Choices&type=radio&type_data=red%0Ablue&question=Color");
        int rating = addQuestion(survey, "answer_type=Rating&from=1&to=5&from_label=bad&to_label=it%27s&question=R");
        int string = addQuestion(survey, "answer_type=String&type_data=40&question=Motto");
        String type_data = "SELECT type_data FROM survey_questions WHERE id=?";
        assertEquals("radiored\nblue", value(type_data, radio));
        // A rating stores from, to and both labels joined by bars.
        assertEquals("1|5|bad|it's", value(type_data, rating));
        assertEquals("40", value(type_data, string));
        String page = get("alice", "/Views/surveys?db_mode=edit&id=" + survey);
        // The survey's question list shows a String answer with its length.
        assertTrue(page.contains("<td>String(40)</td>"));
        assertTrue(page.contains("/Views/survey_questions?db_mode=add&surveys_id=" + survey + "\">add Question"));
        // The label and value come out in a script call with the apostrophe backslash-escaped; the
        // Java literal doubles that backslash.
        assertTrue(get("alice", "/Views/survey_questions?db_mode=edit&id=" + rating)
          .contains("append_input(e,'to label','to_label',15,'it\\'s')"));
        // The update rebuilds type_data from the posted fields.
        post("alice", "/Views/survey_questions", "db_cmd=update&db_id=" + rating
          + "&answer_type=Rating&from=0&to=9&from_label=low&to_label=high&question=R");
        assertEquals("0|9|low|high", value(type_data, rating));
        // Order before: radio, rating, string. Moving string up swaps it with rating, giving
        // radio, string, rating.
        post("alice", "/Views/survey_questions", "db_cmd=move_up&db_id=" + string);
        assertEquals(radio + "," + string + "," + rating, value("SELECT string_agg(id::text, ','"
          + " ORDER BY _order_) FROM survey_questions WHERE surveys_id=?", survey));
        get("alice", "/?take=" + survey);
        // After the survey has been taken once, a new question adds an a<id> column to that
        // survey's answers table.
        int text = addQuestion(survey, "answer_type=Text&question=More");
        assertNotNull(value("SELECT data_type FROM information_schema.columns WHERE table_name=? AND column_name=?",
          "survey_answers" + survey, "a" + text));
        // The take page then offers an input for the new question.
        assertTrue(get("alice", "/?take=" + survey).contains("name=\"a" + text + "\""));
        }

    @Test
    void surveyIsTakenPageByPage() throws Exception
      {
        // number_questions puts a number before each question.
        int survey = addSurvey("&number_questions=on");
        int first = addQuestion(survey, "answer_type=String&type_data=20&question=First");
        // A Request Break (+ is a space) starts a new page of the form.
        addQuestion(survey, "answer_type=Request+Break");
        int second = addQuestion(survey, "answer_type=Integer&question=Second");
        addQuestion(survey, "answer_type=Request+Break");
        addQuestion(survey, "answer_type=Integer&question=Third");
        // The first page holds only the question before the first break, plus a next button.
        String page = get("bob", "/?take=" + survey);
        assertTrue(page.contains("name=\"a" + first + "\"") && !page.contains("name=\"a" + second + "\""));
        assertTrue(page.contains("value=\"next\""));
        // Saving the first page answers with a link that loads the next page.
        assertTrue(post("bob", "/Views/survey_answers" + survey, "db_cmd=insert&surveys_id=" + survey + "&a" + first
          + "=hello").contains("/Surveys?action=writeForm&id="));
        page = get("bob", "/Surveys?action=writeForm&id=" + survey);
        assertTrue(page.contains("name=\"a" + second + "\"") && !page.contains("name=\"a" + first + "\""));
        // The only answer row so far; the next page carries its id so the later answers update
        // that row.
        String row = value("SELECT id FROM survey_answers" + survey);
        assertTrue(page.contains("name=\"db_id\" value=\"" + row + "\""));
        post("bob", "/Views/survey_answers" + survey, "db_cmd=update&db_id=" + row + "&a" + second + "=7");
        // The third page numbers its question 3, so breaks do not count toward the numbering.
        assertTrue(get("bob", "/Surveys?action=writeForm&id=" + survey).contains("3. Third"));
        get("bob", "/Surveys?action=writeForm&id=" + survey);
        // count(*) OVER () puts the row total on each row, so 1 hello 7 proves a single row holds
        // both answers.
        assertEquals("1 hello 7", value("SELECT concat_ws(' ', count(*) OVER (), a" + first + ", a" + second
          + ") FROM survey_answers" + survey));
        // After the last page, taking the survey starts again at the first question.
        assertTrue(get("bob", "/?take=" + survey).contains("name=\"a" + first + "\""));
        }

    @Test
    void oneAnswerSurveyReusesTheOwnersRow() throws Exception
      {
        int survey = addSurvey("&one_answer=on");
        // type=select makes the choices a select element.
        int question = addQuestion(survey, "answer_type=Choices&type=select&type_data=yes%0Ano&question=Q");
        get("bob", "/?take=" + survey);
        post("bob", "/Views/survey_answers" + survey, "db_cmd=insert&surveys_id=" + survey + "&a" + question + "=yes");
        // Dropping the clients ends the session, so the next page has to find the stored answer
        // row in the database.
        m_clients.clear();
        String page = get("bob", "/?take=" + survey);
        // The saved choice is preselected and the form now posts an update.
        assertTrue(page.contains("<option selected=\"selected\">yes</option>") && page.contains("value=\"update\""));
        String row = value("SELECT id FROM survey_answers" + survey);
        // Another user may not change this answer row.
        assertEquals(403, send("alice", "/Views/survey_answers" + survey, "db_cmd=update&db_id=" + row + "&a"
          + question + "=no").statusCode());
        post("bob", "/Views/survey_answers" + survey, "db_cmd=update&db_id=" + row + "&a" + question + "=no");
        // Still one row, now holding no.
        assertEquals("1 no", value("SELECT concat_ws(' ', count(*) OVER (), a" + question + ") FROM survey_answers"
          + survey));
        int empty = addSurvey("");
        // Counts connections to this database before and after a failing request, to show the
        // error path gives its connection back.
        String connections = "SELECT count(*) FROM pg_stat_activity WHERE datname=current_database()";
        String open = value(connections);
        HttpResponse<String> response = send("alice", "/?take=" + empty, null);
        // Taking a survey with no questions fails with status 500, names the cause, and creates no
        // answers table.
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("no questions defined"));
        assertEquals(open, value(connections));
        assertNull(value("SELECT to_regclass(?)", "survey_answers" + empty));
        }

    @Test
    void answersAreSummedAndExported() throws Exception
      {
        int survey = addSurvey("&show_answers=on&show_names=on&number_questions=on");
        int color = addQuestion(survey, "answer_type=Choices&type=radio&type_data=red%0Ablue&question=Color");
        int rating = addQuestion(survey, "answer_type=Rating&from=1&to=3&from_label=bad&to_label=good&question=R");
        int text = addQuestion(survey, "answer_type=Text&question=Why");
        // Each entry is a user name followed by that user's form fields, each starting with &.
        for(String answers : new String[]{"alice&a" + color + "=red&a" + rating + "=3&a" + text + "=say+%22hi%22",
          "bob&a" + color + "=red"})
          {
            // The user name is everything before the first &.
            String user = answers.substring(0, answers.indexOf('&'));
            get(user, "/?take=" + survey);
            // The remainder keeps its leading &, so it appends straight onto the insert fields.
            post(user, "/Views/survey_answers" + survey, "db_cmd=insert&surveys_id=" + survey + answers.substring(user.length()));
            }
        String page = get("bob", "/?view=" + survey);
        // Both inserted answer rows count as participants.
        assertTrue(page.contains("2 participants"));
        // Both users chose red, so red totals 2 under the numbered question.
        assertTrue(page.contains("1. Color</div>totals: red: 2</div>"));
        // Every rating value from 1 to 3 gets a count; one rating of 3 gives an average of 3.
        assertTrue(page.contains("totals: 1: 0, 2: 0, 3: 1. average: 3<"));
        // Text answers are HTML-escaped and followed by the author's name in bold, because
        // show_names is on.
        assertTrue(page.contains("say &quot;hi&quot;<br /><span style=\"font-weight:bold\">alice</span>"));
        HttpResponse<String> csv = send("bob", "/Surveys?csv=" + survey, null);
        assertTrue(csv.headers().firstValue("Content-Type").get().startsWith("text/csv"));
        // One line per answer row in insert order. Text is quoted with inner quotes doubled,
        // numbers are bare, and a missing answer leaves an empty field.
        assertEquals("\"red\",3,\"say \"\"hi\"\"\"\n\"red\",,\n", csv.body());
        // Viewing a survey with no questions still returns the page instead of failing.
        assertTrue(get("bob", "/?view=" + addSurvey("")).contains(">add Survey</a>"));
        int unanswered = addSurvey("");
        addQuestion(unanswered, "answer_type=Text&question=Q");
        // A survey whose questions have no answers yet exports an empty body.
        assertEquals("", get("bob", "/Surveys?csv=" + unanswered));
        }
    }
