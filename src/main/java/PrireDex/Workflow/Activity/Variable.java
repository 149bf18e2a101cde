/*
 * Holds one workflow value as text and, for arrays, also as a typed list of strings, longs or
 * doubles chosen by the datatype. The scalar constructors keep the text, and for non-VALUE kinds
 * they split a dotted reference into an activity name and a variable name. The seven-argument
 * constructor also parses an index and splits the text on DELIMITER into the list. The
 * primitive-array constructors build the list and join it into the text. Indexed reads, setValue
 * and addValue use only the list that matches the datatype. value is final, so list changes never
 * reach the text. copy gives the copy lists independent of the original's.
 */
package PrireDex.Workflow.Activity;

import java.util.ArrayList;

public class Variable implements Cloneable {

	/**
	 * A single character separates array elements in the joined text. It is not special in regular
	 * expressions, so String.split treats it literally. DELIMETER is an alias with the same value.
	 */
	public static final String DELIMITER = "\u007f"; 
	public static final String DELIMETER = DELIMITER; 
	
	public static enum VariableType {
		VALUE,
		WORKFLOW_VARIABLE,
		ACTIVITY_VARIABLE
	};

	public static enum VariableDatatype {
		STRING,
		INT,
		FLOAT,
		BOOLEAN
	};
	
	final VariableType type;
	final String name;
	/**
	 * activityName is the only field outside the datatype and the lists that can change after
	 * construction, and it changes only through setActivityName.
	 */
	String activityName;
	final String value;
	final String action;
	
	/**
	 * The four-argument constructor leaves the datatype at STRING. The datatype decides which list
	 * getValue(int) and getIndex(String) read, and BOOLEAN falls through to the string list.
	 */
	private VariableDatatype datatype = VariableDatatype.STRING;
	final boolean array;
	final int index;
	
	/**
	 * At most one of these lists is non-null, and all three are null for a non-array variable.
	 */
	private ArrayList<String> listValue;
	private ArrayList<Long> ilistValue;
	private ArrayList<Double> dlistValue;
	
	/**
	 * A VALUE kind keeps its text as given. Any other kind splits the text at its last dot and
	 * becomes ACTIVITY_VARIABLE, so WORKFLOW_VARIABLE "step1.total" gives activityName "step1" and
	 * value "total". Non-VALUE kinds need non-null text, because lastIndexOf is called on it.
	 */
	public Variable(VariableType p_type, String p_name, String p_value, String p_action) {
		this.name = p_name;
		this.action = p_action;
		
		if(p_type == VariableType.VALUE) {
			this.type = p_type;
			this.value = p_value;
			this.activityName = null;
		} else {
			int l_index = p_value.lastIndexOf('.');
			if(l_index == -1) {
				this.type = p_type;
				this.value = p_value;
				this.activityName = null;
			} else {
				this.activityName = p_value.substring(0, l_index);
				this.value = p_value.substring(l_index + 1);
				this.type = VariableType.ACTIVITY_VARIABLE;
			}
		}
		
		this.listValue = null;
		this.ilistValue = null;
		this.dlistValue = null;
		this.array = false;
		this.index = -1;
	}
	
	/**
	 * Same reference splitting as the four-argument constructor, with an explicit datatype.
	 */
	public Variable(VariableType p_type, String p_name, String p_value, String p_action, VariableDatatype p_datatype) {
		this.name = p_name;
		this.action = p_action;
		this.datatype = p_datatype;
		
		if(p_type == VariableType.VALUE) {
			this.type = p_type;
			this.value = p_value;
			this.activityName = null;
		} else {
			int l_index = p_value.lastIndexOf('.');
			if(l_index == -1) {
				this.type = p_type;
				this.value = p_value;
				this.activityName = null;
			} else {
				this.activityName = p_value.substring(0, l_index);
				this.value = p_value.substring(l_index + 1);
				this.type = VariableType.ACTIVITY_VARIABLE;
			}
		}
		
		this.listValue = null;
		this.ilistValue = null;
		this.dlistValue = null;
		this.array = false;
		this.index = -1;
	}
	
	/**
	 * A null, empty or non-numeric index becomes -1. The variable is an array only when p_array is
	 * exactly "Y".
	 */
	public Variable(VariableType p_type, String p_name, String p_value, String p_action, VariableDatatype p_datatype, String p_array, String p_index) {
		this.name = p_name;
		this.action = p_action;
		this.datatype = p_datatype;
		int l_index = -1;
		
		try {
			if(p_index != null && p_index.length() > 0) {
				l_index = Integer.parseInt(p_index);
			}
		} catch(Exception e) {
			l_index = -1;
			// ignore
		}
		
		this.index = l_index;
		
		if(p_type == VariableType.VALUE) {
			this.type = p_type;
			this.value = p_value;
			this.activityName = null;
		} else {
			// l_index is reused here for the dot position after this.index has already been
			// assigned, so the stored index is unaffected.
			l_index = p_value.lastIndexOf('.');
			if(l_index == -1) {
				this.type = p_type;
				this.value = p_value;
				this.activityName = null;
			} else {
				this.activityName = p_value.substring(0, l_index);
				this.value = p_value.substring(l_index + 1);
				this.type = VariableType.ACTIVITY_VARIABLE;
			}
		}

		// The list is split from this.value after any dot splitting, so reference kinds split only
		// the text after the last dot. For INT, the pieces "1", "+2", "" and "3" give [1, 2, 3],
		// because empty pieces are skipped and one leading '+' is removed. A non-numeric piece
		// throws out of the constructor.
		if("Y".equals(p_array)) {
			// 배열 체크
			switch(p_datatype) {
			case INT:
				this.ilistValue = new ArrayList<Long>();
				
				if (this.value != null) {
					String[] l_values = this.value.split(DELIMITER);

					for (String l_value: l_values) {
						if (l_value == null || l_value.length() < 1) {
							continue;
						}
						
    					if (l_value.startsWith("+")) {
    						l_value = l_value.substring(1);
    					}

    					this.ilistValue.add(Long.parseLong(l_value));
    				}
				}
				
				this.listValue = null;
				this.dlistValue = null;
				break;
			case FLOAT:
				this.dlistValue = new ArrayList<Double>();
				
				if (this.value != null) {
					String[] l_values = this.value.split(DELIMITER);
					
					for (String l_value: l_values) {
						if (l_value == null || l_value.length() < 1) {
							continue;
						}
						
                    	if (l_value.startsWith("+")) {
                    		l_value = l_value.substring(1);
                    	}

                    	this.dlistValue.add(Double.parseDouble(l_value));
					}
				}
				
				this.listValue = null;
				this.ilistValue = null;
				break;
			// STRING keeps empty pieces, but split drops trailing empty strings, so pieces "a",
			// "", "b", "" give ["a", "", "b"]. An empty text gives one empty element here, while
			// INT and FLOAT give zero elements.
			case STRING:
			default:
				this.listValue = new ArrayList<String>();
				
				if (this.value != null) {
					String[] l_values = this.value.split(DELIMITER);
					
					for (String l_value: l_values) {
						this.listValue.add(l_value);
					}
				}
				
				this.ilistValue = null;
				this.dlistValue = null;
				break;
			}
			
			this.array = true;
		} else {
			this.listValue = null;
			this.ilistValue = null;
			this.dlistValue = null;
			this.array = false;
		}
	}
	
	/**
	 * Each element is appended followed by DELIMITER, and the final delimiter is cut off, so {4,
	 * 5} gives "4", DELIMITER, "5" and an empty array gives "". The kind is kept as given, with no
	 * dot splitting. getValue(int) reads this list only when the datatype passed in is INT.
	 */
	public Variable(VariableType p_variableType, String p_variableName, long[] p_value, String p_action, VariableDatatype p_variableDataType) {
		// Workflow Context에 INT형 Array 형태로 Variable 생성시 사용 되는 생성자.
		this.type = p_variableType;
		this.name = p_variableName;
		this.action = p_action;
		this.datatype = p_variableDataType;
		this.ilistValue = new ArrayList<Long>();
		StringBuilder l_builder = new StringBuilder();
		for(long l_value : p_value) {
			this.ilistValue.add(l_value);
			l_builder.append(String.valueOf(l_value));
			// 각 string 더해줌. 
			l_builder.append(Variable.DELIMITER);
		}
		
		// Variable Activity Name null
		this.activityName = null;
		
		this.listValue = null;
		this.dlistValue = null;
		this.array = true;
		// 본 생성자는 Array Type 생성자임.
		// Index를 적용할수 없음.
		this.index = -1;
		this.value = l_builder.length() == 0 ? "" : l_builder.toString().substring(0, l_builder.toString().length() - 1);
	}
	
	/**
	 * Joins elements the way the long[] constructor does, using Double's text form, so 2 becomes
	 * "2.0".
	 */
	public Variable(VariableType p_variableType, String p_variableName, double[] p_value, String p_action, VariableDatatype p_variableDataType) {
		// Workflow Context에 FLOAT형 Array 형태로 Variable 생성시 사용 되는 생성자.
		this.type = p_variableType;
		this.name = p_variableName;
		this.action = p_action;
		this.datatype = p_variableDataType;
		this.dlistValue = new ArrayList<Double>();
		StringBuilder l_builder = new StringBuilder();
		for(double l_value : p_value) {
			this.dlistValue.add(l_value);
			l_builder.append(String.valueOf(l_value));
			// 각 string 더해줌. 
			l_builder.append(Variable.DELIMITER);
		}
		
		// Variable Activity Name null
		this.activityName = null;
		
		this.listValue = null;
		this.ilistValue = null;
		this.array = true;
		// 본 생성자는 Array Type 생성자임.
		// Index를 적용할수 없음.
		this.index = -1;
		this.value = l_builder.length() == 0 ? "" : l_builder.toString().substring(0, l_builder.toString().length() - 1);
	}
	
	/**
	 * A null element stays null in the list but is joined as the text "null".
	 */
	public Variable(VariableType p_variableType, String p_variableName, String[] p_value, String p_action, VariableDatatype p_variableDataType) {
		// Workflow Context에 String형 Array 형태로 Variable 생성시 사용 되는 생성자.
		this.type = p_variableType;
		this.name = p_variableName;
		this.action = p_action;
		this.datatype = p_variableDataType;
		this.listValue = new ArrayList<String>();
		StringBuilder l_builder = new StringBuilder();
		for(String l_value : p_value) {
			this.listValue.add(l_value);
			l_builder.append(String.valueOf(l_value));
			// 각 string 더해줌. 
			l_builder.append(Variable.DELIMITER);
		}
		
		// Variable Activity Name null
		this.activityName = null;
		
		this.ilistValue = null;
		this.dlistValue = null;
		this.array = true;
		// 본 생성자는 Array Type 생성자임.
		// Index를 적용할수 없음.
		this.index = -1;
		this.value = l_builder.length() == 0 ? "" : l_builder.toString().substring(0, l_builder.toString().length() - 1);
	}
	
	public String getName() {
		return name;
	}
	public String getActivityName() {
		return activityName;
	}
	
	public String getValue() {
		return value;
	}
	
	public VariableType getType() {
		return type;
	}

	public String getAction() {
		return this.action;
	}
	
	public VariableDatatype getDataType() {
		return this.datatype;
	}
	
	/**
	 * Parses the whole text after removing one leading '+'. A joined array text with several
	 * elements, or any non-numeric text, throws NumberFormatException.
	 */
	public long getValueAsInt() {
		long l = 0;
		if (this.value.startsWith("+")) {
			String temp = this.value.substring(1);
			l = Long.parseLong(temp);
		} else {
			l = Long.parseLong(this.value);
		}
		return l;
	}
	
	public double getValueAsFloat() {
		double d = 0;
		if (this.value.startsWith("+")) {
			String temp = this.value.substring(1);
			d = Double.parseDouble(temp);
		} else {
			d = Double.parseDouble(this.value);
		}
		return d;
	}
	
	/**
	 * Reads from the list picked by the datatype, so a datatype that does not match the filled
	 * list, or a scalar variable, finds a null list. An out-of-range position throws
	 * IndexOutOfBoundsException. INT elements come back in Long's text form, so the stored "+2"
	 * reads as "2".
	 */
	public String getValue(int p_index) {
		String l_result = null;
		switch(this.datatype) {
		case INT:
			l_result = String.valueOf(this.ilistValue.get(p_index));
			break;
		case FLOAT:
			l_result = String.valueOf(this.dlistValue.get(p_index));
			break;
		case STRING:
		default:
			l_result = this.listValue.get(p_index);
			break;
		}
		
		return l_result;
	}
	
	/**
	 * Gives the first position of an equal element, or -1 when there is none. INT and FLOAT parse
	 * the argument first, so "2.0" finds a FLOAT element 2.0, while a non-numeric argument throws.
	 */
	public int getIndex(String p_value) {
		int l_result = -1;
		switch(this.datatype) {
		case INT:
			l_result = this.ilistValue.indexOf(Long.parseLong(p_value));
			break;
		case FLOAT:
			l_result = this.dlistValue.indexOf(Double.parseDouble(p_value));
			break;
		case STRING:
		default:
			l_result = this.listValue.indexOf(p_value);
			break;
		}
		
		return l_result;
	}
	
	/**
	 * Long.MIN_VALUE means there is no INT list or p_index is at least the size. For example, size
	 * 3 with index 3 gives MIN_VALUE, but a negative index still throws.
	 */
	public long getValueAsInt(int p_index) {
		long l_result = Long.MIN_VALUE;
		if(this.ilistValue != null && this.ilistValue.size() > p_index) {
			l_result = this.ilistValue.get(p_index);
		}
		return l_result;
	}
	
	/**
	 * NaN plays the same role as Long.MIN_VALUE does in the long overload.
	 */
	public double getValueAsFloat(int p_index) {
		double l_result = Double.NaN;
		if(this.dlistValue != null && this.dlistValue.size() > p_index) {
			l_result = this.dlistValue.get(p_index);
		}
		return l_result;
	}
	
	/**
	 * Gives true only for "true" in any letter case, and false for everything else, including
	 * null.
	 */
	public boolean getValueAsBoolean() {
		return Boolean.parseBoolean(this.value);
	}
	
	/**
	 * These setters and the addValue methods change only the list, never the joined text returned
	 * by getValue(). Calling one whose list is null throws NullPointerException.
	 */
	public void setValue(int p_index, String p_value) {
		this.listValue.set(p_index, p_value);
	}
	
	public void setValue(int p_index, long p_value) {
		this.ilistValue.set(p_index, p_value);
	}
	
	public void setValue(int p_index, double p_value) {
		this.dlistValue.set(p_index, p_value);
	}
	
	public void addValue(String p_value) {
		this.listValue.add(p_value);
	}
	
	public void addValue(long p_value) {
		this.ilistValue.add(p_value);
	}
	
	public void addValue(double p_value) {
		this.dlistValue.add(p_value);
	}
	
	public boolean isArray() {
		return this.array;
	}
	
	/**
	 * Gives -1 for a scalar variable, otherwise the size of whichever list exists.
	 */
	public int getArraySize() {
		if(!isArray()) {
			return -1;
		}
		
		if(this.listValue != null) {
			return this.listValue.size();
		} else if(this.ilistValue != null) {
			return this.ilistValue.size();
		} else if(this.dlistValue != null) {
			return this.dlistValue.size();
		}
		
		return 0;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * clone copies fields shallowly, so for arrays each non-null list is replaced with a fresh
	 * list holding the same immutable elements, and later setValue or addValue calls on either
	 * object leave the other unchanged. The class implements Cloneable, so the catch does not run
	 * and the result is not null.
	 */
	public synchronized Variable copy() {
		Variable l_result = null;
		try {
			if(array) {
				l_result = (Variable)this.clone();
				
				if(this.listValue != null) {
					l_result.listValue = new ArrayList<String>();
					l_result.listValue.addAll(this.listValue);
				}
				
				if(this.ilistValue != null) {
					l_result.ilistValue = new ArrayList<Long>();
					l_result.ilistValue.addAll(this.ilistValue);
				}
				
				if(this.dlistValue != null) {
					l_result.dlistValue = new ArrayList<Double>();
					l_result.dlistValue.addAll(this.dlistValue);
				}
			} else {
				l_result = (Variable)this.clone();
			}
		} catch(CloneNotSupportedException e) {
		}
		
		return l_result;
	}
	
	/**
	 * Package-private, and it is the only way to change activityName after construction.
	 */
	void setActivityName(String p_activityName) {
		this.activityName = p_activityName;
	}
}
