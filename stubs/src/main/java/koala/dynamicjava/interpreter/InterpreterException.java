// Stand-in for DynamicJava's exception for a script that fails to parse or to run, with the place in the source.
package koala.dynamicjava.interpreter;

public class InterpreterException extends RuntimeException {
    private final SourceInformation sourceInformation;

    public InterpreterException(String message, Throwable cause, String filename, int line, int column) {
        super(message, cause);
        this.sourceInformation = line > 0 ? new SourceInformation(filename, line, column) : null;
    }

    /** Where in the source the error is; null when unknown. */
    public SourceInformation getSourceInformation() {
        return sourceInformation;
    }

    /** A place in a script: file name, 1-based line and column. */
    public static class SourceInformation {
        private final String filename;
        private final int line;
        private final int column;

        public SourceInformation(String filename, int line, int column) {
            this.filename = filename;
            this.line = line;
            this.column = column;
        }

        public String getFilename() {
            return filename;
        }

        public int getLine() {
            return line;
        }

        public int getColumn() {
            return column;
        }
    }
}
