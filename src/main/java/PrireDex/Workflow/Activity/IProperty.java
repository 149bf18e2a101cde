package PrireDex.Workflow.Activity;

/**
 * The IProperty interface is implemented by the objects that have
 * the meta-data information about the configuration of the Activity.
 * Since each Activity has different properties it cannot directly
 * map the XML or Data Structure format into properties. These
 * XML or Data Structure properties first have to deserialized into
 * an intermediate form. Since the activity handles the other data
 * related files in an intelligent way (i.e. reading the XML data),
 * the conversion of the property data into this intermediate form is
 * also done by the activity.
 */
public interface IProperty
{
    /**
     * <p>The ValueType enumeration defines the various possible types
     * of values. A value can be a direct value or the value can be
     * a reference of the "variable" data type. When it is a "variable"
     * it can further be a "workflow variable" or an "activity variable"</p>
     */
    public enum ValueType
    {
        /** The value is a direct value */
        VALUE,
        /** The value is a variable reference */
        VARIABLE,
        /** The value is a user variable reference */
        USER_VARIABLE
    };
}
