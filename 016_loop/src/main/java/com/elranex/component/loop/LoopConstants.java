package com.elranex.component.loop;

/**
 * Contains definitions for constants that are specific to Loop type of
 * components.
 * 
 */
public interface LoopConstants {

    /** Operator == */
    public static final String OPER_EQUALS          = "=="; //$NON-NLS-1$

    /** Operator != */
    public static final String OPER_NOTEQUALS       = "!="; //$NON-NLS-1$

    /** Operator < */
    public static final String OPER_LESSTHAN        = "<";  //$NON-NLS-1$

    /** Operator <= */
    public static final String OPER_LESTHANOREQ     = "<="; //$NON-NLS-1$

    /** Operator > */
    public static final String OPER_GREATERTHAN     = ">";  //$NON-NLS-1$

    /** Operator >= */
    public static final String OPER_GREATERTHANOREQ = ">="; //$NON-NLS-1$

    /** Property "conditions" */
    public static final String PROPERTY_CONDITIONS  = "conditions";                    //$NON-NLS-1$

    /** Property "type" */
    public static final String PROPERTY_TYPE        = "type";                          //$NON-NLS-1$

    /** Property "maxIterations" */
    public static final String PROPERTY_MAXITER     = "maxIterations";                 //$NON-NLS-1$

    /** Property "maxIterBoolean" */
    public static final String PROPERTY_CHKMAXITER  = "maxIterBoolean";                //$NON-NLS-1$

    /** Property "from" */
    public static final String PROPERTY_FROM        = "from";                          //$NON-NLS-1$

    /** Property "to" */
    public static final String PROPERTY_TO          = "to";                            //$NON-NLS-1$

    /** Property "incr" */
    public static final String PROPERTY_INCR        = "incr";                          //$NON-NLS-1$

    /** Property "items" */
    public static final String PROPERTY_ITEMS       = "items";                         //$NON-NLS-1$

    /** Property "sequential" */
    public static final String PROPERTY_SEQ         = "sequential";                    //$NON-NLS-1$

    /** Property "failed runs policy" */
    public static final String PROPERTY_FAILED_RUNS_POLICY    = "failed runs policy";  //$NON-NLS-1$

    /** Policy constant "ignore" */
    public static final String FAILED_RUNS_IGNORE   = "ignore"; //$NON-NLS-1$

    /** Policy constant "fail" */
    public static final String FAILED_RUNS_FAIL   = "fail"; //$NON-NLS-1$

    /** Array of operators */
    public static final String[] OPER               = { OPER_EQUALS,
                                                                                                        OPER_NOTEQUALS,
                                                                                                        OPER_LESSTHAN, OPER_LESTHANOREQ,
                                                                                                        OPER_GREATERTHAN,
                                                                                                        OPER_GREATERTHANOREQ };

    /** Array of left braces */
    public static final String[] LT_BRACES          = { " ", "(", "((" };    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /** Array of right braces */
    public static final String[] RT_BRACES          = { " ", ")", "))" };    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /** Array of logical operators */
    public static final String[] LOGICAL_OPER       = { "AND", "OR"};        //$NON-NLS-1$ //$NON-NLS-2$

    /** Prefix for parameters */
    public static final String   PARAM_PREFIX       = "P";                   //$NON-NLS-1$

    /** Prefix for constants */
    public static final String   CONST_PREFIX       = "C";                   //$NON-NLS-1$

    /** Data Types allowed in a for each loop */
    public static final String[] FOREACH_DATA       = { "com.elranex.datatype.Real",   //$NON-NLS-1$
                                                            "com.elranex.datatype.Bool",   //$NON-NLS-1$
                                                            "com.elranex.datatype.String", //$NON-NLS-1$
            "com.elranex.datatype.Integer",
            "com.elranex.datatype.File"
        };  //$NON-NLS-1$
	
    /** Data Types allowed in an while do loop */
    public static final String[] WHILEDO_DATA       = { "com.elranex.datatype.Real",   //$NON-NLS-1$
                                                            "com.elranex.datatype.Bool",   //$NON-NLS-1$
                                                            "com.elranex.datatype.String", //$NON-NLS-1$
                                                            "com.elranex.datatype.Integer", //$NON-NLS-1$
                                                            "com.elranex.datatype.Object" }; //$NON-NLS-1$

    /** Data Type allowed in a for loop */
    public static final String[] FOR_DATA           = { "com.elranex.datatype.Real", "com.elranex.datatype.Integer" };                                    //$NON-NLS-1$ //$NON-NLS-2$
	
    /** Foreach Data structures (scalar) */
    public static final int[] FOREACH_STRUCT       = { 1 };

    /** WhileDo Data structures (scalar) */
    public static final int[] WHILEDO_STRUCT       = { 1 };

    /** For Data structure (scalar) */
    public static final int[] FOR_STRUCT           = { 1 };

    /** For */
    public static final String TYPE_FOR             = "For";                                   //$NON-NLS-1$

    /** For Each */
    public static final String TYPE_FOR_EACH        = "For Each";                              //$NON-NLS-1$

    /** While */
    public static final String TYPE_WHILE           = "While";                                 //$NON-NLS-1$

    /** Do Until */
    public static final String TYPE_UNTIL           = "Do Until";                              //$NON-NLS-1$

    /** For Array */
    public static final String TYPE_ARRAY           = "For Array";                              //$NON-NLS-1$

    /** Array of supported loop types */
    public static final String[] TYPES               = { TYPE_FOR, TYPE_ARRAY, TYPE_FOR_EACH, TYPE_WHILE, TYPE_UNTIL };		

    /** Array of Loop Components classes  */
    public static final Class[]  TYPES_CLASS_COMP         = { 
        LoopCompFor.class, 
        LoopCompArray.class,
        LoopCompForEach.class, 
        LoopCompWhileDo.class, 
        LoopCompDoUntil.class };

    /** Array of Loop handlers classes  */
    public static final Class[]  TYPES_HANDLER_CLASS      = {
        LoopForHandler.class, 
        LoopArrayHandler.class,
        LoopForEachHandler.class, 
        LoopWhileHandler.class,
        LoopWhileHandler.class };

    /** Property Conditions */
    public static final String   PROPERTY_COND           = "conditionParam";        //$NON-NLS-1$

    /** Property Cond Type */
    public static final String   CONDITION_CALCULATION   = "calculation";            //$NON-NLS-1$

    /** Condition Item Prefix */
    public static final String   CONDITION_ITEM_PREFIX   = "condition_";             //$NON-NLS-1$

    /** Cond Expr */
    public static final String   CONDITION_EXPR          = "EXPR";                   //$NON-NLS-1$

    /** Condition Text */
    public static final String   CONDITION_TEXT          = "condition";             //$NON-NLS-1$

    /** Property name: array count */
    public static final String PROPERTY_ARRAY_COUNT = "array count"; //$NON-NLS-1$

    /** Property name: array mappings */
    public static final String PROPERTY_ARRAY_MAPPING = "array mappings"; //$NON-NLS-1$

    /** Name of the implicit "Run #" parameter */
    public static final String PARAM_RUN_NUM = "Run #"; //$NON-NLS-1$
}
