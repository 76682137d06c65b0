package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtDataFlow;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.validation.Fixable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates the mapping between an array variable and a scalar parameter.
 */
public class LoopArrayMapping  implements Comparable<LoopArrayMapping>
{
   private static final transient Class CLASS = LoopArrayMapping.class;

   private ArrayVariable   array;
   private String          arrayPath;
   private String          scalarPath;
   private int             mappingDir;

   // Note: The MAPPING_DIR_CODES array is not supposed to be modified.
   // Several methods in this class assume these values to be like this.
   public final static int    MAP_IN   = 0;
   public final static int    MAP_INOUT= 1;
   public final static int    MAP_OUT  = 2;

   /**
    * Each code's index equals its direction constant: "I" is MAP_IN (0), "IO" is MAP_INOUT (1),
    * "O" is MAP_OUT (2). lookupMappingDir, store, toString and compareTo all rely on this, so
    * reordering the codes changes stored tables and sort order.
    */
   public final static String [] MAPPING_DIR_CODES = { "I", "IO", "O" };

   /**
    * Creates a mapping definition from two variables.
    */
   public LoopArrayMapping(ArrayVariable array, VariableReference scalar, int direction)
                           throws VariableException, DtModelException
   {
      // Direction must be one of the three constants because it later indexes MAPPING_DIR_CODES in
      // store and toString.
      if ((array == null) || (scalar == null) ||
          !(direction == MAP_IN || direction == MAP_OUT || direction == MAP_INOUT))
      {
         throw new IllegalArgumentException("Null or incorrect argument to LoopArrayMapping constructor.");
      }
      this.array      = array;
      // Only the array's path is derived here; the scalar keeps just its path and is resolved
      // again on every mapping call.
      this.arrayPath  = VariableUtil.getVariablePathAsString(this.array);
      this.scalarPath = scalar.getFullPathName();
      mappingDir      = direction;
   }

   /**
    * Creates a mapping definition from an array variable row.
    *
    * @param vc         the runtime context
    * @param dynaArr    2-D array variable with mapping info
    * @param index      array row no from which to read mapping info
    */
   public LoopArrayMapping(VariableCollection vc, ArrayVariable dynaArr, int index) throws VariableException, DtModelException
   {
      // Mapping table row layout: column 0 array path, column 1 scalar path, column 2 direction
      // code. store writes the same layout.
      Value arrPathV = dynaArr.getValueObj(index, 0);
      Value scaPathV = dynaArr.getValueObj(index, 1);
      Value mapDirV  = dynaArr.getValueObj(index, 2);

      arrayPath = arrPathV.getAsString();
      Variable var = new VariableReference(vc, arrayPath).getVariable();

      // Structure 2 is an array
      if (var.getStructure() != 2)
         throw new VariableException(new IString(CLASS, 45895, "Mapping variable is not an array: {0}", arrPathV.getAsString()));

      array = (ArrayVariable) var;
      // Only 1-D arrays are accepted, since elements are addressed by the single loop index.
      if (array.getNumDims() != 1)
         throw new VariableException(new IString(CLASS, 51930, "Mapping variable is not a 1-D array: {0}", arrPathV.getAsString()));

      scalarPath = scaPathV.getAsString();
      // The result is discarded; the lookup only makes an unresolvable scalar path fail at
      // construction rather than during the loop.
      VariableUtil.findVariable(vc, scalarPath);
      mappingDir = lookupMappingDir(mapDirV.getAsString());
   }

   /**
    * Matching is exact and case-sensitive, so "i" or a null code finds nothing and raises
    * VariableException. The index found is the direction constant.
    */
   private static int lookupMappingDir(String code) throws VariableException
   {
      int mapDir = -1;
      for (int i = 0; i < MAPPING_DIR_CODES.length; ++i)
      {
         if (MAPPING_DIR_CODES[i].equals(code))
         {
            mapDir = i;
            break;
         }
      }
      if (mapDir == -1)
         throw new VariableException(new IString(CLASS, 24303, "Mapping Direction is not valid: {0}", code));
      return mapDir;
   }

   /**
    * Sets values in a mapping information variable to store this mapping defn.
    * @param var     the variable where this mapping will be stored.
    * @param row     the row # within var to store the mapping info.
    */
   public void store(DtArrayVariable var, int row) throws VariableException
   {
      Value arrPathV = var.getValueObj(new int[] {row, 0});
      Value scaPathV = var.getValueObj(new int[] {row, 1});
      Value mapDirV  = var.getValueObj(new int[] {row, 2});

      arrPathV.setValue(VariableUtil.getVariablePathAsString(array));
      scaPathV.setValue(scalarPath);
      // Stores the code rather than the number, so the row reads back through lookupMappingDir.
      mapDirV.setValue (MAPPING_DIR_CODES[mappingDir]);
   }

   /**
    * Maps array element to scalar.
    * @param vc      the variable context to get the scalar from.
    * @param index      the array element to map.
    */
   public void doInMapping(Context vc, int index) throws VariableException
   {
      // Only MAP_IN and MAP_INOUT copy array element index into the scalar; MAP_OUT does nothing
      // here.
      if (mappingDir == MAP_IN || mappingDir == MAP_INOUT)
      {
         // The scalar is resolved against the context passed in on each call, so one mapping
         // serves whichever run context is given.
         VariableReference scalarRef = new VariableReference(vc, scalarPath);
         scalarRef.getValueObj().mapFrom(array.getValueObj(index));
      }
   }

   /**
    * Maps scalar to array element.
    * @param vc      the variable context to get the scalar from.
    * @param index      the array element to map.
    */
   public void doOutMapping(Context vc, int index) throws VariableException
   {
      // Only MAP_OUT and MAP_INOUT copy the scalar back into element index; MAP_IN does nothing
      // here.
      if (mappingDir == MAP_OUT || mappingDir == MAP_INOUT)
      {
         VariableReference scalarRef = new VariableReference(vc, scalarPath);
         array.getValueObj(index).mapFrom(scalarRef.getValueObj());
      }
   }

   /** Returns the size of the mapped array. */
   public int getArraySize()
   {
      try {
         // Dimensions are numbered from 1 here, so this is the length of the single dimension.
         return array.getDimSize1(1);
      } catch (VariableException ex) {
         // On failure the error is logged and 0 returned, which makes LoopCompArray cut its
         // iteration count to zero unless this is a sizeable output array.
         SysLog.log(4, ex, new IString(CLASS, 29306, "Unable to get size of array {0}", array.getName()));
      }
      return 0;
   }

   public ArrayVariable  getArray()       { return array; }
   public String         getArrayPath()   { return arrayPath; }
   public String         getScalarPath()  { return scalarPath; }
   public int            getMappingDir()  { return mappingDir; }

   /**
    * Validates one array mapping row in the mapping info table.
    *
    * @param resList    The list of validation results; this method will add any pertinent
    *                   validation findings to this list
    * @param comp       the parent component.
    * @param vc         the steady-state runtime context.
    * @param mappingVar variable in which the mapping info is stored.
    * @param row        the mapping variable row to validate.
    * @return            the dimension of the array in the row, or -1 if it cannot be determined.
    */
   public static int validate( List<ValidationResult> resList, DtComponent comp, VariableCollection vc, DtArrayVariable mappingVar, int row)
   {
      // Checks run in order and the first structural failure returns -1: array exists, is an
      // array, is 1-D, scalar exists, is a scalar, does not name the array itself, direction code
      // is valid. A type mismatch is reported but does not stop the checks.
      try
      {
         //  Get the info for this mapping
         String arrPath = mappingVar.getValueObj(new int[] {row, 0}).getAsString();
         String scaPath = mappingVar.getValueObj(new int[] {row, 1}).getAsString();
         String dirCode = mappingVar.getValueObj(new int[] {row, 2}).getAsString();

         //  Make sure the array variable is there
         DtVariable arrayVar;
         try {
            arrayVar = (DtVariable) VariableUtil.findVariable(vc, arrPath);
         } catch (VarElementNotFoundException ex) {
            // Each structural failure offers FixDeleteMapping, which removes the first table row
            // whose array and scalar paths both match.
            resList.add(new ValidationResult(3, comp,
                     new IString(CLASS, 15802, "Array variable {0} has been removed.", arrPath),
                     new FixDeleteMapping(mappingVar, arrPath, scaPath), mappingVar));
            return -1;
         }
         if (arrayVar.getStructure() != 2)
         {
            resList.add(new ValidationResult(3, comp,
                     new IString(CLASS, 31589, "Variable {0} is not an array", arrPath),
                     new FixDeleteMapping(mappingVar, arrPath, scaPath), mappingVar));
            return -1;
         }

         // Make sure the array is 1-D
         int[] dimSize = ((ArrayVariable) arrayVar).getDimSize();
         if (dimSize.length != 1)
         {
            resList.add(new ValidationResult(3, comp,
                     new IString(CLASS, 10438, "Variable {0} is not a 1-D array",             arrPath),
                     new FixDeleteMapping(mappingVar, arrPath, scaPath), mappingVar));
            return -1;
         }

         // Make sure the scalar is there
         Variable scalarVar;
         try {
             scalarVar = VariableUtil.findVariable(vc, scaPath);
         } catch (VarElementNotFoundException ex) {
            resList.add(new ValidationResult(3, comp,
                     new IString(CLASS, 17026, "Scalar variable {0} has been removed.", scaPath),
                     new FixDeleteMapping(mappingVar, arrPath, scaPath), mappingVar));
            return -1;
         }
         // Structure 1 is a scalar
         if (scalarVar.getStructure() != 1)
         {
            resList.add(new ValidationResult(3, comp,
                     new IString(CLASS, 67391, "Variable {0} is not a scalar",                scaPath),
                     new FixDeleteMapping(mappingVar, arrPath, scaPath), mappingVar));
            return -1;
         }
         // Make sure the scalar and array have the same type
         if (!arrayVar.getType().equals(scalarVar.getType()))
         {
            resList.add(new ValidationResult(2, comp,
                     new IString(CLASS, 72534, "Variables {0} and {1} do not have the same type",              new Object[]{arrPath, scaPath}),
                     new FixDeleteMapping(mappingVar, arrPath, scaPath), mappingVar));
         }

         //  Gather the variables read and set by the component's data flows,
         //  used below to detect scalars not mapped to the subflow.
         Set <DtVariable> fromSet  = new HashSet<DtVariable>(); // Subflow vars being read
         Set <DtVariable> toSet    = new HashSet<DtVariable>(); // Subflow vars being set
         // fromSet holds data-flow sources and toSet data-flow targets; an input scalar must be
         // the source of some flow, an output scalar the target of one, an in-out scalar both.
         for (Iterator i = comp.getDataFlowIterator(); i.hasNext(); )
         {
            DtDataFlow df = (DtDataFlow) i.next();
            fromSet.add(df.getFrom());
            toSet.add(df.getTo());
         }
         // See if the scalar resolves to the array variable directly; that's an error
         DtVariable scaDef = (DtVariable) VariableUtil.findVariable(vc, VariableUtil.trimArrayIndexesFromName(scaPath));
         // Array indexes are trimmed from the scalar path first, so a scalar that selects an
         // element of the mapped array itself resolves to that array and is rejected.
         if (scaDef == arrayVar)
         {
             resList.add(new ValidationResult(3, comp,
                     new IString(CLASS, 15056, "Scalar {0} cannot be selected from the data array variable \"{1}\" in ForArray loop.", new Object[]{scaPath,arrPath})));
             return -1;
         }

         // See if mapping direction makes sense with respect to the modes of
         // the scalar and the array.
         int mapDir;
         // An invalid code gets a result with no fix and stops the remaining checks.
         try {
             mapDir = lookupMappingDir(dirCode);
         } catch (VariableException ex) {
             resList.add(new ValidationResult(2, comp,
                      new IString(CLASS, 50224, "Invalid mapping direction string {0}", dirCode),
                      mappingVar));
             return -1;
         }

         // Modes: 1 = input, 2 = output, 3 = input and output
         if (mapDir == MAP_IN)
         {
            // Check array mode.
            int arrayMode = arrayVar.getMode();
            // Input mapping needs the array in mode 1 or 3.
            if (arrayMode != 1 && arrayMode != 3)
            {
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 93790, "Array {0} is mapped for input but its mode is {1}.",      new Object[]{arrPath,VariableUtil.getModeDesc(arrayMode)}),
                        new FixParmMode(mappingVar, arrayVar, 1),
                        mappingVar));
            }

            // Check scalar mode
            int scalarMode = scalarVar.getMode();
            // Only an output-only scalar is flagged; mode 3 passes. A fix is offered only when the
            // scalar is a DtVariable.
            if (scalarMode == 2)
            {
               // In cases of LocalVariables, fixit not available for now.
               Fixable fix = null;
               if (scalarVar instanceof DtVariable)
                  fix = new FixParmMode(mappingVar, (DtVariable)scalarVar, 1);

               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 90350, "Scalar {0} is mapped for input but its mode is {1}.", new Object[]{scaPath,VariableUtil.getModeDesc(scalarMode)}),
                        fix));
            }
            //  Check for subflow parameter that is not mapped to anything
            if (!fromSet.contains(scaDef))
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 28815, "Scalar {0} in ForArray loop is not mapped to any subflow parameter.", scaPath)));
         }
         else if (mapDir == MAP_OUT)
         {
            // Check array mode
            int arrayMode = arrayVar.getMode();
            // Output mapping needs the array in mode 2 or 3.
            if (arrayMode != 2 && arrayMode != 3)
            {
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 81277, "Array {0} is mapped for output but its mode is {1}.",       new Object[]{arrPath,VariableUtil.getModeDesc(arrayMode)}),
                        new FixParmMode(mappingVar, arrayVar, 2),
                        mappingVar));
            }

            // Check scalar mode
            int scalarMode = scalarVar.getMode();
            // Only an input-only scalar is flagged; modes 2 and 3 pass.
            if (scalarMode == 1)
            {
               // In cases of LocalVariables, fixit not available for now.
               Fixable fix = null;
               if (scalarVar instanceof DtVariable)
                  fix = new FixParmMode(mappingVar, (DtVariable)scalarVar, 2);

               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 81139, "Scalar {0} is mapped for output but its mode is {1}.",  new Object[]{scaPath,VariableUtil.getModeDesc(scalarMode)}),
                        fix, mappingVar));
            }
            //  Check for subflow parameter that is not mapped from anything
            if (!toSet.contains(scaDef))
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 1349, "Scalar {0} in ForArray loop is not mapped from any subflow parameter.", scaPath)));
         }
         else if (mapDir == MAP_INOUT)
         {
            // Check array mode
            int arrayMode = arrayVar.getMode();
            // In-out mapping needs the array in mode 3 exactly.
            if (arrayMode != 3)
            {
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 29256, "Array {0} is mapped for input and output but its mode is {1}.", new Object[]{arrPath,VariableUtil.getModeDesc(arrayMode)}),
                        new FixParmMode(mappingVar, arrayVar, 3),
                        mappingVar));
            }

            // Check scalar mode
            int scalarMode = scalarVar.getMode();
            // Input-only and output-only scalars are both flagged here.
            if (scalarMode == 1 || scalarMode == 2)
            {
               // In cases of LocalVariables, fixit not available for now.
               Fixable fix = null;
               if (scalarVar instanceof DtVariable)
                  fix = new FixParmMode(mappingVar, (DtVariable)scalarVar, 3);

               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 62812, "Scalar {0} is mapped for input and output but its mode is {1}.", new Object[]{scaPath,VariableUtil.getModeDesc(scalarMode)}),
                        fix, mappingVar));
            }
            //  Check for subflow parameter that is not mapped from anything
            if (!toSet.contains(scaDef))
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 53672, "Scalar {0} in ForArray loop is not mapped from any subflow parameter but was configured as To/From mapping.", scaPath)));

            //  Check for subflow parameter that is not mapped to anything
            if (!fromSet.contains(scaDef))
               resList.add(new ValidationResult(2, comp,
                        new IString(CLASS, 33139, "Scalar {0} in ForArray loop is not mapped to any subflow parameter but was configured as To/From mapping.", scaPath)));
         }

         // The size of a sizeable output array is not fixed.
         if (mapDir == MAP_OUT && ((ArrayVariable)arrayVar).isSizeable())
            return -1;

         return dimSize[0];
      }
      catch (IException ex)
      {
         // Any IException not handled by an inner catch becomes one result naming the row number,
         // and -1 is returned.
         resList.add(new ValidationResult(4, comp,
                  new IString(CLASS, 29412, "Unable to evaluate mapping {0}: {1}",
                              new Object[] {new Integer(row), ex.getMessage()}),
                  mappingVar));
         return -1;
      }
   }

   /**
    * Compares this LoopArrayMapping with the specified object for order.
    * Orders by mapping direction first, then by a case-insensitive comparison
    * of the array paths.
    *
    * @param      o   The Object to be compared.
    * @return     An int < 0 if this object is less than the
    *             argument, > 0 if it is greater, and zero if they are equal.
    */
   public int compareTo(LoopArrayMapping o)
   {
      //  Sort by direction code first, array name last.
      //  Note that the codes are assumed to be compatible with their array
      //  indexes (MAPPING_DIR_CODES).
      if (mappingDir != o.mappingDir)
         return mappingDir - o.mappingDir;

      //  Sort alphabetically by arrayPath, ignoring case.
      return String.CASE_INSENSITIVE_ORDER.compare(getArrayPath(), o.getArrayPath());
   }

   /**
    * Produces path-code-scalar, e.g. "a-IO-x" for array path a, MAP_INOUT and scalar path x.
    */
   public String toString()
   {
      return getArrayPath() + '-' + MAPPING_DIR_CODES[mappingDir] + '-' + scalarPath;
   }

   /**
    * Class representing an Analysis Studio fix for the user to delete an array mapping.
    */
   static class FixDeleteMapping extends Fixable
   {
       String arrayPath;
       String scalarPath;
       DtArrayVariable mappingVar;

       public FixDeleteMapping(DtArrayVariable mappingVar, String arrPath, String scaPath)
       {
           super(mappingVar, new IString(CLASS, 7958, "Delete the mapping from array {0} to parameter {1}",
                                                new Object[] {arrPath, scaPath}));
           arrayPath = arrPath;
           scalarPath = scaPath;
           this.mappingVar = mappingVar;
       }

       /**
        * Deletes the first row whose column 0 equals arrayPath and column 1 equals scalarPath; the
        * direction column is not compared. Does nothing if no row matches.
        */
       public void fixit() throws CloneNotSupportedException, DtModelException, VariableException
       {
           // Find the row that needs to be deleted
           int rowToDel=0;
           int rows = mappingVar.getDimSize1(1);
           for (rowToDel=0; rowToDel<rows; rowToDel++)
           {
               int[] index = new int[] {rowToDel,0};
               if (arrayPath.equals(mappingVar.getValueObj(index).getAsString()))
               {
                   index = new int[] {rowToDel,1};
                   if (scalarPath.equals(mappingVar.getValueObj(index).getAsString()))
                       break;
               }
           }
           // rowToDel equals rows only when the search ran to the end without a match.
           if (rowToDel == rows)
               return; // Not found!?

           // Clone the current array. This resets the array so clone it now
           // before the resizing occurs.
           int lastRowIdx = rows-1;
           // Reached only with rows equal to 1, since a table with no rows returns above; the
           // single row is dropped by resetting the table instead of shifting.
           if (lastRowIdx <= 0)
           {
              // Special case, when table empty, it is expected to have 2 dim
              // of size 1.
              mappingVar.setDimSize(new int[] {1, 1});
           }
           else
           {
              ArrayVariable clonedVar = (ArrayVariable)mappingVar.clone();

              // Delete the correct row
              // Shift up the remaining rows.
              mappingVar.setDimSize(new int[] {rows-1, 3});
              int[] indexA = new int[2];
              int[] indexB = new int[2];
              // Rows before rowToDel copy across unchanged; from rowToDel on, each takes the next
              // old row. With 4 rows and rowToDel 1: new 0 from old 0, new 1 from old 2, new 2
              // from old 3.
              for (int r=0; r<(rows-1); r++) {
                  indexA[0] = r;
                  if (r<rowToDel)
                      indexB[0] = r;
                  else
                      indexB[0] = r+1;
                  for (int c=0; c<3; c++) {
                      indexA[1] = c;
                      indexB[1] = c;
                      mappingVar.getValueObj(indexA).assignFrom(clonedVar.getValueObj(indexB));
                  }
              }
           }
       }
   }

    /**
     * Class representing an Analysis Studio fix for the user to change the mode of a parameter
     * to be compatible with the way it is mapped to an array.
     *
     * In order to instantiate this Fixable, the user should provide an instance of
     * DtArrayVariable, forwarded to the parent constructor, representing the
     * linkage from the mapping to the parameter(s) being fixed.
     */
    static class FixParmMode extends Fixable {
        DtVariable param;
        int newMode;

        public FixParmMode(DtArrayVariable mappingVar, DtVariable param, int newMode){
            super(mappingVar, new IString(CLASS, 17270, "Change the mode of parameter {0} to {1}", new Object[]{param.getDisplayName(), VariableUtil.getModeDesc(newMode)}));
            this.param = param;
            this.newMode = newMode;
        }

        public void fixit() throws Throwable{
            // Only the parameter's mode changes; the mapping variable given to the superclass is
            // not modified.
            param.setMode(newMode);
        }
    }
}
