/*
 * Renders the survey question editor's answer-type field as a drop-down. It also writes an inline
 * script that, whenever the selection changes, swaps in the extra inputs that type needs and hides
 * form rows that do not apply. writeInput first reads the row being edited so the script can
 * prefill those inputs, then writes the script, then delegates the select itself. writeValue shows
 * the type in read-only views.
 */
package surveys;

import db.Form;
import db.Request;
import db.SelectRenderer;
import db.View;
import db.column.ColumnBase;
import db.column.ColumnInputRenderer;
import db.column.ColumnValueRenderer;

import java.io.IOException;

import web.HTMLWriter;
import web.Util;

public class AnswerTypeRenderer
	implements
		ColumnInputRenderer,
		ColumnValueRenderer
	{
	/**
	 * The option order fixes the selectedIndex values the script tests: 0 Choices, 5 Rating and 6
	 * String get extra inputs, while 1 Divider, 2 HTML and 4 Request Break hide rows.
	 */
	private SelectRenderer m_select_renderer =
		new SelectRenderer
			( new String[] { "Choices", "Divider", "HTML", "Integer", "Request Break", "Rating", "String", "Text" } );

	public
	AnswerTypeRenderer()
		{
		// update_answer_type is defined by the script that writeInput writes just before the
		// select, so the select only works on a page where that script was also written.
		m_select_renderer.setOnChange( "update_answer_type()" );
		}

	@Override
	public boolean
	writeInput(
		View view,
		Form form,
		ColumnBase<?> column,
		View.Mode mode,
		String default_value,
		Request request
		)
		throws IOException
		{
		String answer_type = null;
		String[] parts = null;
		String type_data = null;
		HTMLWriter writer = request.writer;
		// Only an edit form has a stored row to prefill from; in an add form answer_type stays
		// null, so every type check below fails and the extra inputs start empty.
		if ( mode == View.Mode.EDIT_FORM )
			{
			answer_type = view.data().getString( "answer_type" );
			type_data = view.data().getString( "type_data" );
			// Rating data is stored pipe-separated as from, to, from label and to label, e.g.
			// "1|5|poor|great" gives parts {"1","5","poor","great"}.
			if ( answer_type.equals( "Rating" ) )
				parts = type_data.split( "\\|" );
			}
		writer.scriptOpen();
		writer.write( "append_input=function(e,label,name,size,value){" );
		writer.write( "e.appendChild(document.createTextNode(' '+label+' '));" );
		writer.write( "var i=document.createElement('input');" );
		writer.write( "i.name=name;i.size=size;if(value)i.value=value;" );
		writer.write( "i.setAttribute('required','yes');" );
		writer.write( "i.setAttribute('title',label);" );
		writer.write( "e.appendChild(i);" );
		writer.write( "};" );
		writer.write( "append_radio=function(e,label,name,checked){" );
		writer.write( "var i=document.createElement('input');" );
		writer.write( "i.name=name;i.value=label;i.type='radio';" );
		writer.write( "if(checked)i.checked='checked';" );
		writer.write( "e.appendChild(i);" );
		writer.write( "e.appendChild(document.createTextNode(' '+label));" );
		writer.write( "};" );
		writer.write( "update_answer_type=function(){" );
		writer.write( "var s=$('answer_type');" );
		// The element after the select holds the inputs built by the previous call, so it is
		// removed before new ones are added; otherwise each change would stack another set.
		writer.write( "var e=s.nextSibling;if(e)e.parentNode.removeChild(e);" );
		writer.write( "if(s.selectedIndex==0){" );
		writer.write( "e=document.createElement('div');" );
		writer.write( "var ta=new Element('textarea');ta.name='type_data';ta.set('rows',5);ta.set('cols',40);" );
		if ( "Choices".equals( answer_type ) )
			{
			writer.write( "ta.set('html',\"" );
			// The stored choices begin with the list style; the prefilled text skips five
			// characters when it starts with 'r' and six otherwise, the lengths of the 'radio' and
			// 'select' values offered below, so only the choice text fills the textarea.
			writer.write( Util.escape( type_data.charAt(0) == 'r'
				? type_data.substring(5) : type_data.substring(6) ) );
			writer.write( "\");" );
			}
		writer.write( "e.appendChild(ta);" );
		writer.write( "e.appendChild(document.createElement('br'));" );
		writer.write( "e.appendChild(document.createTextNode('type: '));" );
		writer.write( "append_radio(e,'radio','type'" );
		// A new question defaults to radio; an edited Choices question checks whichever style its
		// stored data starts with.
		if ( mode == View.Mode.ADD_FORM
			|| "Choices".equals( answer_type ) && type_data.charAt(0) == 'r' )
			writer.write( ",true" );
		writer.write( ");" );
		writer.write( "append_radio(e,'select','type'" );
		if ( "Choices".equals( answer_type ) && type_data.charAt(0) == 's' )
			writer.write( ",true" );
		writer.write( ");" );
		writer.write( "s.parentNode.appendChild(e);" );
		writer.write( "}" );
		writer.write( "else if(s.selectedIndex==5){" );
		writer.write( "e=document.createElement('span');" );
		writer.write( "append_input(e,'from','from',3" );
		if ( "Rating".equals( answer_type ) )
			{
			writer.write( ",'" );
			writer.write( parts[0] );
			writer.write( "'" );
			}
		writer.write( ");" );
		writer.write( "append_input(e,'to','to',3" );
		if ( "Rating".equals( answer_type ) )
			{
			writer.write( ",'" );
			writer.write( parts[1] );
			writer.write( "'" );
			}
		writer.write( ");" );
		writer.write( "append_input(e,'from label','from_label',15" );
		if ( "Rating".equals( answer_type ) )
			{
			writer.write( ",'" );
			writer.write( Util.escape( parts[2] ) );
			writer.write( "'" );
			}
		writer.write( ");" );
		writer.write( "append_input(e,'to label','to_label',15" );
		if ( "Rating".equals( answer_type ) )
			{
			writer.write( ",'" );
			writer.write( Util.escape( parts[3] ) );
			writer.write( "'" );
			}
		writer.write( ");" );
		writer.write( "s.parentNode.appendChild(e);" );
		writer.write( "}" );
		writer.write( "else if(s.selectedIndex==6){" );
		writer.write( "e=document.createElement('span');" );
		writer.write( "append_input(e,'size','type_data',3" );
		if ( "String".equals( answer_type ) )
			{
			writer.write( ",'" );
			writer.write( type_data );
			writer.write( "'" );
			}
		writer.write( ");" );
		writer.write( "s.parentNode.appendChild(e);" );
		writer.write( "}" );
		// Pre text, post text and required rows are hidden for Divider, HTML and Request Break;
		// the question row is hidden only for Divider and Request Break, since an HTML item's
		// content is entered as its question.
		writer.write( "var i=s.selectedIndex;" );
		writer.write( "$('pre_text_row').style.display=(i==1||i==2||i==4)?'none':'table-row';" );
		writer.write( "$('post_text_row').style.display=(i==1||i==2||i==4)?'none':'table-row';" );
		writer.write( "$('question_row').style.display=i==1||i==4?'none':'table-row';" );
		writer.write( "$('required_row').style.display=(i==1||i==2||i==4)?'none':'table-row';" );
		writer.write( "};" );
		writer.scriptClose();
		m_select_renderer.writeInput( view, form, column, mode, default_value, request );
		return true;
		}

	@Override
	public void
	writeValue(
		View view,
		ColumnBase<?> column,
		Request request
		)
		throws IOException
		{
		// A String question with type_data "20" shows as String(20); other types show the bare
		// name.
		String type = view.data().getString( "answer_type" );
		HTMLWriter writer = request.writer;
		writer.write( type );
		if ( type.equals( "String" ) )
			{
			writer.write( '(' );
			writer.write( view.data().getString( "type_data" ) );
			writer.write( ')' );
			}
		}
	}
