/*
 * Writes a rating scale input: the low label, then one inline radio button per integer from low to
 * high inclusive, then the high label. The buttons share the column's name, use the number as both
 * value and label, and start with none selected.
 */
package surveys;

import db.Form;
import db.Request;
import db.View;
import db.column.ColumnBase;
import db.column.ColumnInputRenderer;

import java.io.IOException;

import web.HTMLWriter;

public class RatingInputRenderer
	implements
		ColumnInputRenderer
	{
	private int m_high;
	private String m_high_text;
	private int m_low;
	private String m_low_text;

	public
	RatingInputRenderer(
		int low,
		String low_text,
		int high,
		String high_text
		)
		{
		m_low = low;
		m_low_text = low_text;
		m_high = high;
		m_high_text = high_text;
		}

	@Override
	public boolean
	writeInput(
		View view,
		Form form,
		ColumnBase<?> column,
		View.Mode mode,
		String defaultValue,
		Request request
		)
		throws IOException
		{
		HTMLWriter writer = request.writer;
		writer.write( m_low_text );
		writer.nbsp();
		// With low 1 and high 5 this yields five buttons; if low exceeds high, no buttons are
		// written.
		for ( int i = m_low; i <= m_high; ++i )
			{
			String num = Integer.toString( i );
			writer.radioButtonInline( column.getName(), num, num, false, null );
			}
		writer.nbsp();
		writer.write( m_high_text );
		return true;
		}
	}
