/*
 * Implements a workflow activity that picks one of three date operations by method name: the
 * interval between two dates in a chosen unit, reformatting a date string, or formatting the
 * current time from the system or database clock. Each helper resolves its named properties the
 * same way and returns a string. execute wraps that string in a Variable, stores it as output
 * "Result" and routes to "NEXT". On any exception it routes to "EXCEPTION" only when the workflow
 * variable named "<activity name>.[exception]" holds "Y", and to "NEXT" otherwise.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.Utility.DateHandler;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Activity.Variable.VariableDatatype;
import PrireDex.Workflow.Activity.Variable.VariableType;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowContext.LogType;

import java.text.ParseException;
import java.util.Date;

public class DateTimeActivity implements IActivity
{

	@Override
	public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property,
			ActivityOutput p_activityOutput)
	{
		// Both stay null for an unrecognised method name, which still logs and routes to "NEXT"
		// with a null result.
		Variable l_result = null;
		String l_resultStr = null;
		try
		{
			// Method names are matched case-sensitively; the Interval result is typed FLOAT, the
			// other two STRING.
			if (p_methodName.equals("Interval"))
			{
				l_resultStr = interval(p_property, p_context);
				l_result = new Variable(VariableType.VALUE, null, l_resultStr, null, VariableDatatype.FLOAT);
			}
			else if (p_methodName.equals("DateFormat"))
			{
				l_resultStr = dateFormat(p_property, p_context);
				l_result = new Variable(VariableType.VALUE, null, l_resultStr, null, VariableDatatype.STRING);
			}
			else if (p_methodName.equals("Current"))
			{
				l_resultStr = currentTime(p_property, p_context);
				l_result = new Variable(VariableType.VALUE, null, l_resultStr, null, VariableDatatype.STRING);
			}
			p_context.writeLog("DateTimeActivity", "execute", "method : " + p_methodName + ", Result : " + l_resultStr,
					LogType.INFO, (short) 20);
			p_activityOutput.setOutputValue("Result", l_result);
			p_activityOutput.setResult("NEXT");
		}
		catch (Exception e)
		{
			p_context.writeLog("DateTimeActivity", "execute", "method : " + p_methodName + "\t"
					+ StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
			// When a helper threw, l_result is still null here, so the output carries no value.
			p_activityOutput.setOutputValue("Result", l_result);

			// The opt-in flag lives under the activity's own name, so each activity decides
			// separately whether failures take the exception route.
			Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]");
			if (l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y"))
			{
				p_activityOutput.setResult("EXCEPTION");
			}
			else
			{
				p_activityOutput.setResult("NEXT");
			}
		}
	}

	/**
	 * Resolves source, target, both formats, unit and allowNegative, parses both dates, then
	 * computes the difference in the requested unit as a decimal string.
	 */
	private String interval(IProperty p_property, WorkflowContext p_context)
	{
		String l_source = null;
		String l_target = null;
		String l_sourceFormat = null;
		String l_targetFormat = null;
		String l_unit = null;
		String l_allowNegative = null;
		String l_type = null;
		String l_value = null;
		String l_activityValue = null;
		String l_result = "";

		Date l_sourceDate = null;
		Date l_targetDate = null;

		ActivityProperty l_property = (ActivityProperty) p_property;

		// A property whose type is "value" is used literally; any other type means the value names
		// a variable. A name with a dot splits at the last dot into activity and variable, e.g.
		// "a.b.c" gives activity "a.b" and variable "c", while a name without a dot is a workflow
		// variable. If the lookup returns null, getValue throws and execute catches it. The same
		// scheme repeats for every property below and in the other helpers.
		l_type = l_property.getType("source");
		if (l_type.equals("value"))
		{
			l_source = l_property.getValue("source");
		}
		else
		{
			l_value = l_property.getValue("source");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_source = l_value;
		}

		l_type = l_property.getType("target");
		if (l_type.equals("value"))
		{
			l_target = l_property.getValue("target");
		}
		else
		{
			l_value = l_property.getValue("target");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_target = l_value;
		}

		l_type = l_property.getType("sourceFormat");
		if (l_type.equals("value"))
		{
			l_sourceFormat = l_property.getValue("sourceFormat");
		}
		else
		{
			l_value = l_property.getValue("sourceFormat");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_sourceFormat = l_value;
		}

		l_type = l_property.getType("targetFormat");
		if (l_type.equals("value"))
		{
			l_targetFormat = l_property.getValue("targetFormat");
		}
		else
		{
			l_value = l_property.getValue("targetFormat");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_targetFormat = l_value;
		}
		// A null or blank target format falls back to the source format, so one pattern can serve
		// both dates.
		if (l_targetFormat == null || l_targetFormat.trim().length() < 1)
			l_targetFormat = l_sourceFormat;

		l_type = l_property.getType("unit");
		if (l_type.equals("value"))
		{
			l_unit = l_property.getValue("unit");
		}
		else
		{
			l_value = l_property.getValue("unit");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_unit = l_value;
		}

		l_type = l_property.getType("allowNegative");
		if (l_type.equals("value"))
		{
			l_allowNegative = l_property.getValue("allowNegative");
		}
		else
		{
			l_value = l_property.getValue("allowNegative");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_allowNegative = l_value;
		}

		// Only ParseException is caught, leaving the date null so the sentinel branch below
		// chooses the result; any other exception from the parse reaches execute.
		try
		{
			l_sourceDate = DateHandler.getDate(l_source, l_sourceFormat);
		}
		catch (ParseException e)
		{
			p_context.writeLog("DateTimeActivity", "interval", StringHandler.getStackTrace(e), LogType.ERROR,
					(short) 10);
		}
		try
		{
			l_targetDate = DateHandler.getDate(l_target, l_targetFormat);
		}
		catch (ParseException e)
		{
			p_context.writeLog("DateTimeActivity", "interval", StringHandler.getStackTrace(e), LogType.ERROR,
					(short) 10);
		}
		p_context.writeLog("DateTimeActivity", "interval", "source : " + l_source + ", target : " + l_target
				+ ", sourceFormat : " + l_sourceFormat + ", targetFormat : " + l_targetFormat + " , unit : " + l_unit,
				LogType.INFO, (short) 40);
		// Unparsable dates yield sentinel results instead of an interval
		if (l_sourceDate == null && l_targetDate == null)
			l_result = "0";
		else if (l_sourceDate == null)
			l_result = String.valueOf(Long.MIN_VALUE);
		else if (l_targetDate == null)
			l_result = String.valueOf(Long.MAX_VALUE);
		else
		{
			// Unit letters are case-sensitive: "M" is months while "m" is minutes. Any other unit
			// leaves the result as the empty string.
			if (l_unit.equals("Y"))
			{
				l_result = String.valueOf(DateHandler.getYearsBeetween(l_sourceDate, l_targetDate));
			}
			else if (l_unit.equals("M"))
			{
				l_result = String.valueOf(DateHandler.getMonthsBeetween(l_sourceDate, l_targetDate));
			}
			else if (l_unit.equals("W"))
			{
				// Weeks come from whole days with integer division, which truncates toward zero:
				// 20 days gives 2 weeks, 6 days gives 0.
				long l_days = DateHandler.getDaysBeetween(l_sourceDate, l_targetDate);
				long l_weeks = l_days / 7;
				l_result = String.valueOf(l_weeks);
			}
			else if (l_unit.equals("D"))
			{
				l_result = String.valueOf(DateHandler.getDaysBeetween(l_sourceDate, l_targetDate));
			}
			else if (l_unit.equals("H"))
			{
				l_result = String.valueOf(DateHandler.getHoursBeetween(l_sourceDate, l_targetDate));
			}
			else if (l_unit.equals("m"))
			{
				l_result = String.valueOf(DateHandler.getMinutesBeetween(l_sourceDate, l_targetDate));
			}
			else if (l_unit.equals("S"))
			{
				l_result = String.valueOf(DateHandler.getSecondsBeetween(l_sourceDate, l_targetDate));
			}
			// With allowNegative "Y", a source earlier than the target gets a leading minus, e.g.
			// "3" becomes "-3"; equal times or a later source keep the plain value.
			if (l_allowNegative.equals("Y"))
			{
				if (l_sourceDate.getTime() < l_targetDate.getTime())
					l_result = "-" + l_result;
			}
		}
		return l_result;
	}

	/**
	 * Parses the source with sourceFormat and writes the resulting date back out with
	 * targetFormat; a parse failure is logged and yields the empty string.
	 */
	private String dateFormat(IProperty p_property, WorkflowContext p_context)
	{
		String l_source = null;
		String l_sourceFormat = null;
		String l_targetFormat = null;
		Date l_date = null;
		String l_type = null;
		String l_value = null;
		String l_activityValue = null;
		String l_result = "";

		ActivityProperty l_property = (ActivityProperty) p_property;

		l_type = l_property.getType("source");
		if (l_type.equals("value"))
		{
			l_source = l_property.getValue("source");
		}
		else
		{
			l_value = l_property.getValue("source");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_source = l_value;
		}

		l_type = l_property.getType("sourceFormat");
		if (l_type.equals("value"))
		{
			l_sourceFormat = l_property.getValue("sourceFormat");
		}
		else
		{
			l_value = l_property.getValue("sourceFormat");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_sourceFormat = l_value;
		}

		l_type = l_property.getType("targetFormat");
		if (l_type.equals("value"))
		{
			l_targetFormat = l_property.getValue("targetFormat");
		}
		else
		{
			l_value = l_property.getValue("targetFormat");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_targetFormat = l_value;
		}
		// Formatting runs only after a successful parse, so a ParseException skips it and l_result
		// keeps its empty default.
		try
		{
			p_context.writeLog("DateTimeActivity", "dateFormat", "source : " + l_source + ", sourceFormat : "
					+ l_sourceFormat + ", targetFormat : " + l_targetFormat, LogType.INFO, (short) 40);
			l_date = DateHandler.getDate(l_source, l_sourceFormat);
			l_result = DateHandler.getDateString(l_date, l_targetFormat);
		}
		catch (ParseException e)
		{
			p_context.writeLog("DateTimeActivity", "dateFormat", StringHandler.getStackTrace(e), LogType.ERROR,
					(short) 10);
		}
		return l_result;
	}

	/**
	 * Reads the current time from the clock named by "source" and formats it with the "format"
	 * property.
	 */
	private String currentTime(IProperty p_property, WorkflowContext p_context)
	{
		String l_source = null;
		String l_format = null;
		String l_type = null;
		String l_value = null;
		String l_activityValue = null;
		String l_result = "";
		Date l_date = null;

		ActivityProperty l_property = (ActivityProperty) p_property;

		l_type = l_property.getType("source");
		if (l_type.equals("value"))
		{
			l_source = l_property.getValue("source");
		}
		else
		{
			l_value = l_property.getValue("source");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_source = l_value;
		}

		l_type = l_property.getType("format");
		if (l_type.equals("value"))
		{
			l_format = l_property.getValue("format");
		}
		else
		{
			l_value = l_property.getValue("format");
			int l_mark = l_value.lastIndexOf(".");
			if (l_mark != -1)
			{
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
			}
			else
			{
				l_value = p_context.getWorkflowVariable(l_value).getValue();
			}
			l_format = l_value;
		}

		// "S": system clock, "D": database clock
		if (l_source.equals("S"))
		{
			l_date = new Date(System.currentTimeMillis());
		}
		else if (l_source.equals("D"))
		{
			// A failure reading the database time is logged and not rethrown, leaving l_date null.
			DAS2 l_das = p_context.getDAS();
			try
			{
				l_date = l_das.getDBTime();
			}
			catch (Exception e)
			{
				p_context.writeLog("DateTimeActivity", "currentTime", StringHandler.getStackTrace(e), LogType.ERROR,
						(short) 10);
			}
		}
		p_context.writeLog("DateTimeActivity", "currentTime", "source : " + l_source + ", format : " + l_format
				+ ", Date : " + l_date, LogType.INFO, (short) 40);

		// l_date is still null here when the source is neither "S" nor "D" or the database call
		// failed, and is passed on as null.
		l_result = DateHandler.getDateString(l_date, l_format);

		return l_result;
	}

	/**
	 * Every method gets the same property type; the helpers cast it back to ActivityProperty, so a
	 * property of another IProperty type would throw ClassCastException, which execute catches.
	 */
	@Override
	public IProperty getProperty(String p_method, String p_property)
	{
		return new ActivityProperty(p_property);
	}
}
