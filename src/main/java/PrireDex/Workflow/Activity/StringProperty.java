/*
 * Holds one immutable property string, set at construction and returned unchanged.
 */
package PrireDex.Workflow.Activity;

public class StringProperty implements IProperty {

	private final String property;
	
	public StringProperty(String p_property){
		this.property = p_property;
	}	
	
	public String getProperty() {
		return this.property;
	}

}
