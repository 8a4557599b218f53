/*
 * Presents one survey to respondents and reports its results. The constructor loads the survey's
 * display settings. writeForm calls formOpen, which opens an add or edit form on the survey's
 * answer table and a cursor over its questions; it then writes questions through writeQuestion
 * until a Request Break or the end, and finishes with formClose. m_form and the m_questions cursor
 * are shared across those calls, so writeQuestion only works between formOpen and formClose. The
 * current page lives in the session; writeAnswers prints per-question summaries and writeCSV emits
 * one line per answer row.
 */
package surveys;

import db.DBConnection;
import db.Form;
import db.JDBCTable;
import db.Request;
import db.View;
import db.ViewState;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import web.HTMLWriter;
import web.Util;

public class Survey
	{
	private String
		m_description;
	protected Form
		m_form;
	private String
		m_id;
	private boolean
		m_inputs_on_new_line;
	private boolean
		m_number_questions;
	private boolean
		m_one_answer;
	/**
	 * Running displayed question number, counting only real questions across calls and skipped
	 * pages; it is separate from the _order_ threshold that writeForm passes to writeQuestion.
	 */
	private int
		m_question_num;
	/**
	 * Cursor over the survey's questions ordered by _order_, opened in formOpen and closed in
	 * formClose; its position carries the form's progress between writeQuestion calls.
	 */
	protected ResultSet
		m_questions;
	private boolean
		m_show_answers;
	private boolean
		m_show_names;
	private boolean
		m_show_title;
	private String
		m_title;
	private boolean
		m_write_settings_text;

	public
	Survey(
		String surveys_id,
		DBConnection db
		)
		{
		try
			{
			// The parse result is discarded; it only makes a non-numeric id fail with
			// NumberFormatException before any query runs.
			Integer.parseInt( surveys_id );
			m_id = surveys_id;
			ResultSet rs = db.select
				( "SELECT title,description,number_questions,one_answer"
					+ ",show_names,show_answers,show_title"
					+ " FROM surveys"
					+ " WHERE id=" + surveys_id );
			rs.next();
			m_title = rs.getString( 1 );
			m_description = rs.getString( 2 );
			m_number_questions = rs.getBoolean( 3 );
			m_one_answer = rs.getBoolean( 4 );
			m_show_names = rs.getBoolean( 5 );
			m_show_answers = rs.getBoolean( 6 );
			m_show_title = rs.getBoolean( 7 );
			rs.getStatement().close();
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		}

	private void
	formClose(
		Request request
		)
		throws IOException
		{
		HTMLWriter writer = request.writer;
		writer.tagClose();  // top div
		try
			{
			// The cursor stops short of the end only when writeQuestion returned false at a
			// Request Break, so a "next" button appears only when further pages remain.
			if ( ! m_questions.isAfterLast() )
				{
				writer.write( "<p align=\"center\">" );
				m_form.setSubmitText( "next" ).writeSubmit();
				writer.write( "</p>" );
				}
			m_questions.getStatement().close();
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		m_form.close();
		// Page 0 is the only page where formOpen opened the outer layout table, so only that page
		// closes it here.
		if ( getPageNum( request ) == 0 )
			writer.write( "</td></tr></table>" );
		}

	private void
	formOpen(
		Request request
		)
		throws IOException
		{
		// Each survey has its own answer table named survey_answers plus the id, e.g.
		// survey_answers7 for id 7, holding a column a<question id> for each question.
		String answer_table = "survey_answers" + m_id;
		View answers = request.site.newView( answer_table, request );
		ViewState.setShowReturnLink( answer_table, false, request );
		HTMLWriter writer = request.writer;
		if ( getPageNum( request ) == 0 )
			{
			writer.write( "<table align=\"center\" style=\"width:600px\"><tr><td>" );
			if ( m_show_title )
				{
				writer.tag( "h3", m_title );
				writer.write( "<p style=\"width:600px\">" );
				if ( m_description != null )
					writer.write( m_description );
				writer.write( "</p>" );
				if ( m_write_settings_text )
					{
					writer.write( "<p style=\"width:600px\">" );
					if ( m_one_answer )
						writer.write( "After you save your answers you may edit them again later. " );
					if ( ! m_show_answers )
						writer.write( "Your answers will not be viewable by others. " );
					else
						{
						writer.write( "Your answers will be viewable by others. " );
						if ( m_show_names )
							writer.write( "Your name will be shown with your answers, you do not need to type it. " );
						else
							writer.write( "Your answers are anonymous, your name will not be shown with your answers. "
								+ "You may type your name at the end of each answer if you want to sign them. " );
						}
					writer.write( "</p>" );
					}
				}
			writer.write( "</td></tr><tr><td id=\"survey_page\" survey_id=\"" );
			writer.write( m_id ).write( "\">" );
			}
		// A row id stored in the session makes the form edit that row directly, ahead of any owner
		// lookup.
		Integer id = (Integer)request.getSessionAttribute
			( "survey" + m_id + "_id" );
		if ( id != null )
			{
			answers.setWhere( "id=" + id );
			answers.select();
			answers.next();
			m_form = answers.newEditForm();
			m_form.open();
			}
		else
			{
			// Tables with an _owner_ column keep one row per user. An existing row is edited;
			// otherwise a new row is added, with hidden surveys_id and _owner_ fields so the
			// insert carries both.
			if ( request.db.getTable( answer_table ).getColumn( "_owner_" ) != null )
				{
				answers.setWhere( "surveys_id=" + m_id
					+ " AND _owner_=" + request.getUser().getId() );
				answers.select();
				if ( answers.next() )
					{
					m_form = answers.newEditForm();
					m_form.open();
					}
				else
					{
					m_form = answers.newAddForm();
					m_form.open();
					writer.hiddenInput( "surveys_id", m_id );
					writer.hiddenInput( "_owner_", Integer.toString( request.getUser().getId() ) );
					}
				}
			else
				{
				// Without an owner column and with no row id in the session, the form always adds
				// a new answer row.
				m_form = answers.newAddForm();
				m_form.open();
				writer.hiddenInput( "surveys_id", m_id );
				}
			}
		writer.setAttribute( "style", "padding:0 10px" );
		writer.tagOpen( "div" );  // top div
		try
			{
			m_questions = request.db.select
				( "SELECT * FROM survey_questions WHERE surveys_id=" + m_id
					+ " ORDER BY _order_" );
			// isBeforeFirst is false for an empty result, so a survey with no questions fails here
			// after its statement is closed.
			if ( ! m_questions.isBeforeFirst() )
				{
				m_questions.getStatement().close();
				throw new RuntimeException( "no questions defined" );
				}
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		}

	public int
	getPageNum(
		Request request
		)
		{
		// The page is kept per survey under survey<id>_page; an absent attribute means the first
		// page, 0.
		Integer i = (Integer)request.getSessionAttribute
			( "survey" + m_id + "_page" );
		if ( i != null )
			return i.intValue();
		return 0;
		}

	public Survey
	setInputsOnNewLine(
		boolean inputs_on_new_line
		)
		{
		m_inputs_on_new_line = inputs_on_new_line;
		return this;
		}

	public void
	setPageNum(
		int page_num,
		Request request
		)
		{
		request.setSessionAttribute
			( "survey" + m_id + "_page", new Integer( page_num ) );
		}

	public Survey
	setSubmitText(
		String submit_text
		)
		{
		return this;
		}

	public Survey
	setWriteSettingsText(
		boolean write_settings_text
		)
		{
		m_write_settings_text = write_settings_text;
		return this;
		}

	public void
	writeAnswers(
		Request request
		)
		throws IOException
		{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 2 );
		HTMLWriter writer = request.writer;
		try
			{
			ResultSet rs = request.db.select
				( "SELECT title,show_names,number_questions"
					+ " FROM surveys"
					+ " WHERE id=" + m_id );
			rs.next();
			writer.h3( rs.getString( 1 ) );
			String answers_table = "survey_answers" + m_id;
			View answers = request.site.newView( answers_table, request );
			// Respondent names are shown when the survey allows it or the viewer is an
			// administrator, but never if the answer table has no _owner_ column to show.
			boolean show_names = (
				rs.getBoolean( 2 ) || request.isUserAdministrator() )
				&& request.db.getTable( answers_table ).getColumn( "_owner_" ) != null;
			boolean number_questions = rs.getBoolean( 3 );
			rs.getStatement().close();
			int num_participants = request.db.countRows
				( answers_table, "surveys_id=" + m_id );
			writer.write( num_participants );
			writer.write( " participant" );
			if ( num_participants != 1 )
				writer.write( 's' );
			ResultSet questions = request.db.select
				( "SELECT id,question,answer_type,type_data"
					+ " FROM survey_questions"
					+ " WHERE surveys_id=" + m_id
					+ " ORDER BY _order_" );
			// The filter is set once, and the view is re-selected for each question with only that
			// question's answer column, plus _owner_ when names are shown.
			answers.setWhere( "surveys_id=" + m_id );
			int question_num = 0;
			while ( questions.next() )
				{
				String type = questions.getString( 3 );
				// Dividers, HTML blocks and page breaks collect no answers, so they get no summary
				// block.
				if ( type.equals( "Divider" )
					|| type.equals( "HTML" )
					|| type.equals( "Request Break" ) )
					continue;
				String question_id = questions.getString( 1 );
				String answer_column = "a" + question_id;
				int from = 0;
				int[] ratings = null;
				if ( type.equals( "Rating" ) )
					{
					String[] td = questions.getString( 4 ).split( "\\|" );
					from = Integer.parseInt( td[0] );
					int to = Integer.parseInt( td[1] );
					// One counter per value in the range: with from 1 and to 5 the array has 5
					// slots, and an answer of 4 lands in slot 3.
					ratings = new int[to - from + 1];
					}
				Map<String,Integer> choices = null;
				// A TreeMap lists the choice totals in sorted order of the answer text.
				if ( type.equals( "Choices" ) )
					choices = new TreeMap();
				writer.write( "<p><div class=\"survey_block\">" );
				writer.write( "<div class=\"survey_title\">" );
				if ( number_questions )
					writer.write( ++question_num ).write( ". " );
				writer.write( questions.getString( 2 ) );
				writer.write( "</div>" );
				if ( show_names )
					answers.setSelectColumns( answer_column + ",_owner_" );
				else
					answers.setSelectColumns( answer_column );
				answers.select();
				int num_answers = 0;
				while ( answers.next() )
					{
					String answer = answers.getColumnHTML( answer_column );
					if ( type.equals( "Choices" ) )
						{
						// Null answers are left out of both the tallies and num_answers, so totals
						// and averages count only respondents who answered.
						if ( ! answers.data().wasNull() )
							{
							Integer i = choices.get( answer );
							if ( i == null )
								choices.put( answer, new Integer( 1 ) );
							else
								choices.put( answer, new Integer( i.intValue() + 1 ) );
							++num_answers;
							}
						}
					else if ( type.equals( "Rating" ) )
						{
						if ( ! answers.data().wasNull() )
							{
							++ratings[Integer.parseInt( answer ) - from];
							++num_answers;
							}
						}
					else if ( show_names || answer.length() > 0 )
						{
						// Answers reaching this point are non-empty, or include every answer when
						// names are shown, so each named respondent appears; a rule separates each
						// entry from the one before.
						if ( num_answers > 0 )
							writer.hr();
						writer.write( "<div style=\"padding:2px\">" );
						if ( answer.length() > 0 )
							writer.write( answer );
						if ( show_names )
							{
							writer.write( "<br /><span style=\"font-weight:bold\">" );
							answers.writeColumnHTML( "_owner_" );
							writer.write( "</span>" );
							}
						writer.write( "</div>" );
						++num_answers;
						}
					}
				if ( type.equals( "Choices" ) )
					{
					writer.write( "totals: " );
					Iterator<String> i = choices.keySet().iterator();
					boolean first = true;
					while ( i.hasNext() )
						{
						if ( first )
							first = false;
						else
							writer.write( ", " );
						String key = i.next();
						writer.write( key );
						writer.write( ": " );
						writer.write( choices.get( key ).intValue() );
						}
					}
				else if ( type.equals( "Rating" ) )
					{
					int total = 0;
					writer.write( "totals: " );
					for ( int i = 0; i < ratings.length; ++i )
						{
						if ( i > 0 )
							writer.write( ", " );
						writer.write( i + from );
						writer.write( ": " );
						writer.write( ratings[i] );
						// total sums each slot's count times its offset from from, and the average
						// adds from back. For example, from 1 with answers 3 and 5 gives offsets 2
						// and 4, so total is 6 and the average is 6 / 2 + 1 = 4.
						total += ratings[i] * i;
						}
					if ( num_answers > 0 )
						{
						writer.write( ". average: " );
						writer.write( nf.format( (double)total / num_answers + from ) );
						}
					}
				writer.write( "</div>" );  // survey_block
				}
			questions.getStatement().close();
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		}

	public void
	writeCSV(
		Request request
		)
		throws IOException
		{
		request.response.setContentType( "text/csv" );
		try
			{
			// Collects the ids of answerable questions in _order_ order, so every CSV line lists
			// their columns in the same order.
			ArrayList<Integer> question_ids = new ArrayList();
			ResultSet questions = request.db.select
				( "SELECT id,answer_type"
					+ " FROM survey_questions"
					+ " WHERE surveys_id=" + m_id
					+ " ORDER BY _order_" );
			while ( questions.next() )
				{
				String type = questions.getString( 2 );
				if ( type.equals( "Divider" )
					|| type.equals( "HTML" )
					|| type.equals( "Request Break" ) )
					continue;
				question_ids.add( new Integer( questions.getInt( 1 ) ) );
				}
			questions.getStatement().close();
			request.site.newView( "survey_answers" + m_id, request );
			ResultSet answers = request.db.select
				( "SELECT * FROM survey_answers" + m_id );
			JDBCTable answer_table = request.db.getTable( "survey_answers" + m_id );
			HTMLWriter writer = request.writer;
			while ( answers.next() )
				{
				boolean first = true;
				for ( int i : question_ids )
					{
					if ( first )
						first = false;
					else
						writer.write( ',' );
					String column_name = "a" + i;
					// Numeric columns are written bare, and text is quoted after escaping its
					// double quotes; a null in either leaves the field empty between its commas.
					if ( answer_table.getColumn( column_name ).isNumber() )
						{
						int answer = answers.getInt( column_name );
						if ( ! answers.wasNull() )
							writer.write( answer );
						}
					else
						{
						String answer = answers.getString( column_name );
						if ( answer != null )
							{
							writer.write( '"' );
							writer.write( Util.escapeDoubleQuotes( answer ) );
							writer.write( '"' );
							}
						}
					}
				writer.write( '\n' );
				}
			answers.getStatement().close();
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		}

	public void
	writeForm(
		Request request
		)
		throws IOException
		{
		formOpen( request );
		try
			{
			int question_num = 1;
			int page_num = getPageNum( request );
			// For a later page the cursor is walked past page_num Request Breaks, counting real
			// questions so numbering continues from earlier pages. With rows Q(order 1), break(2)
			// and Q(3) on page 1, the loop stops right after the break; the next row is then read,
			// and question_num becomes 3.
			if ( page_num > 0 )
				{
				int num_pages = 0;
				while ( num_pages < page_num && m_questions.next() )
					{
					String type = m_questions.getString( "answer_type" );
					if ( type.equals( "Request Break" ) )
						{
						++num_pages;
						continue;
						}
					if ( type.equals( "Divider" ) || type.equals( "HTML" ) )
						continue;
					++m_question_num;
					}
				if ( m_questions.next() )
					question_num = m_questions.getInt( "_order_" );
				}
			// Each true from writeQuestion means one item was written at the current row, so the
			// cursor is advanced before asking for the next; a false result or the end of the
			// questions ends the page.
			while ( ! m_questions.isAfterLast()
				&& writeQuestion( question_num++, request ) )
				m_questions.next();
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		formClose( request );
		}

	public boolean
	writeQuestion(
		int question_num,
		Request request
		)
		throws IOException
		{
		HTMLWriter writer = request.writer;
		try
			{
			// When writeForm has not moved the cursor, as on page 0, it is stepped onto the first
			// row here.
			if ( m_questions.isBeforeFirst() && ! m_questions.next() )
				return false;
			do
				{
				// Rows ordered before question_num are passed over, still counted for numbering,
				// until one at or after it is found.
				if ( m_questions.getInt( "_order_" ) >= question_num )
					{
					String type = m_questions.getString( "answer_type" );
					if ( type.equals( "Divider" ) )
						{
						writer.hr();
						return true;
						}
					if ( type.equals( "HTML" ) )
						{
						writer.write( "<p>" );
						writer.write( m_questions.getString( "question" ) );
						writer.write( "</p>" );
						return true;
						}
					// A break writes nothing and returns false, leaving the cursor on the break so
					// that formClose shows the "next" button.
					if ( type.equals( "Request Break" ) )
						return false;
					writer.setAttribute( "id", "q" + question_num );
					writer.tagOpen( "p" );
					writer.setAttribute( "class", "question" );
					writer.tagOpen( "span" );
					if ( m_number_questions )
						writer.write( ++m_question_num ).write( ". " );
					String question = m_questions.getString( "question" );
					if ( question != null )
						writer.write( question );
					writer.tagClose();
					// Text answers always start on a new line; other answers follow the question
					// on the same line unless inputs_on_new_line is set.
					if ( m_inputs_on_new_line
						|| m_questions.getString( "answer_type" )
						.equals( "Text" ) )
						writer.br();
					else
						writer.space();
					writer.setAttribute( "autocomplete", "off" );
					// The input is the answer-table column a<question id>, the same per-question
					// column that writeAnswers and writeCSV read.
					m_form.writeColumnInput( "a" + m_questions.getString( "id" ) );
					writer.tagClose();
					return true;
					}
				if ( m_number_questions )
					{
					String type = m_questions.getString( "answer_type" );
					if ( ! type.equals( "Divider" )
						&& ! type.equals( "HTML" )
						&& ! type.equals( "Request Break" ) )
						++m_question_num;
					}
				}
			// Running off the end returns false with the cursor after the last row.
			while ( m_questions.next() )
				;
			}
		catch ( SQLException e )
			{
			throw new RuntimeException( e );
			}
		return false;
		}
	}
