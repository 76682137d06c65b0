package com.elranex.component.script;

import java.util.List;

/**
 * Visitor for a list whose element type depends on the script language.
 */
public interface IListVisitor
{
    /** Visit the list */
    void visitList(List mtlist);
    
}
