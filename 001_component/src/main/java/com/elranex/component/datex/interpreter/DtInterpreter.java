package com.elranex.component.datex.interpreter;

import com.elranex.component.datex.dt.DtProgram;

import java.io.StringReader;

import koala.dynamicjava.interpreter.TreeInterpreter;
import koala.dynamicjava.parser.wrapper.ParserFactory;

/**
 * The interpreter that runs data exchanger programs.
 */
public class DtInterpreter extends TreeInterpreter {

    private final DtProgram program;

    /**
     * @param program the design-time program, or null at run time
     * @param loader the loader of the classes the programs name
     */
    public DtInterpreter(DtProgram program, ParserFactory parserFactory, ClassLoader loader) {
        super(parserFactory, loader);
        this.program = program;
    }

    public DtProgram getProgram() {
        return program;
    }

    /** Makes the public static methods of the class callable as bare functions. */
    public void addFunctionClass(Class<?> functions) {
        interpret(new StringReader("import static " + functions.getName() + ".*;"), "functions");
    }
}
