/*
 * Holds, as string constants, the fully qualified names of COBOL runtime classes, the names of
 * methods and one field on those classes, and for many methods a matching JVM method descriptor.
 * With these constants, other code can name runtime members as plain strings instead of linking
 * against the runtime classes. Each method is described by a pair: a name constant ending in
 * _Method and, where present, a descriptor constant ending in _Sign in standard JVM descriptor
 * syntax. Where a name has two overloads, the second descriptor ends in _Sign2. As interface
 * members, all constants are implicitly public static final, share no state and need no call
 * order.
 */
package com.welbenex.ecd.core;

/**
 * This interface encapsulates the class and method names and signatures used by the debugger.
 */
public interface ICobolRuntime
{
    /**
     * The value ends in a .class suffix, unlike the plain dotted type names below, so code that
     * compares it with a plain type name has to handle that suffix.
     */
    public static final String CobolRuntime_applet = "com.welbenex.ecs.run.applet.class";
    /**
     * Class names are in dotted form, the form Class.forName takes, not the slash form used for
     * object types inside the descriptors further down.
     */
    public static final String CobolRuntime_BreakClass = "com.welbenex.ecs.exec.BreakClass"; //com.welbenex.ecs.exec.BreakClass
    public static final String CobolRuntime_CobolExceptionPause = "com.welbenex.ecs.exec.CobolExceptionPause"; //com.welbenex.ecs.exec.CobolExceptionPause
    public static final String CobolRuntime_Index = "com.welbenex.ecs.exec.Index"; //com.welbenex.ecs.exec.Index
    public static final String CobolRuntime_OO = "com.welbenex.ecs.exec.OO"; //com.welbenex.ecs.exec.OO
    public static final String CobolRuntime_Context = "com.welbenex.ecs.exec.Context"; //com.welbenex.ecs.exec.Context
    /**
     * Like CobolRuntime_applet, this value carries the .class suffix, which sets both apart from
     * every other class-name constant here.
     */
    public static final String CobolRuntime_japplet = "com.welbenex.ecs.run.japplet.class";
    public static final String CobolRuntime_level88 = "com.welbenex.ecs.exec.Level88"; //com.welbenex.ecs.exec.Level88
    /**
     * DCB and COBOLFile sit in the isamsql package while most other classes are in exec, and the
     * package part of each string has to match exactly, or a lookup by name finds no class.
     */
    public static final String CobolRuntime_DCB = "com.welbenex.ecs.isamsql.DCB"; //com.welbenex.ecs.isamsql.DCB
    public static final String CobolRuntime_COBOLFile = "com.welbenex.ecs.isamsql.COBOLFile"; //com.welbenex.ecs.isamsql.COBOLFile
    public static final String CobolRuntime_Variable = "com.welbenex.ecs.exec.Variable"; //com.welbenex.ecs.exec.Variable
    public static final String CobolRuntime_RuntimeEnvironment = "com.welbenex.ecs.exec.RuntimeEnvironment"; //com.welbenex.ecs.exec.RuntimeEnvironment
    public static final String CobolRuntime_XmlDatasetLoader = "com.welbenex.ecs.isamsql.XmlDatasetLoader"; //com.welbenex.ecs.isamsql.XmlDatasetLoader
    public static final String CobolRuntime_SqlColumn = "com.welbenex.ecs.isamsql.SqlColumn"; //com.welbenex.ecs.isamsql.SqlColumn
    /**
     * String2 is the only class here taken from the util package.
     */
    public static final String CobolRuntime_String2 = "com.welbenex.ecs.util.String2"; //com.welbenex.ecs.util.String2
    public static final String CobolRuntime_Numeric = "com.welbenex.ecs.exec.Numeric"; //com.welbenex.ecs.exec.Numeric
    public static final String CobolRuntime_BignumType = "com.welbenex.ecs.exec.BignumType"; //com.welbenex.ecs.exec.BignumType
    public static final String CobolRuntime_Comp1 = "com.welbenex.ecs.exec.Comp1"; //com.welbenex.ecs.exec.Comp1
    public static final String CobolRuntime_Comp2 = "com.welbenex.ecs.exec.Comp2"; //com.welbenex.ecs.exec.Comp2
    public static final String CobolRuntime_Display = "com.welbenex.ecs.exec.Display"; //com.welbenex.ecs.exec.Display
    public static final String CobolRuntime_DisplayA = "com.welbenex.ecs.exec.DisplayA"; //com.welbenex.ecs.exec.DisplayA
    public static final String CobolRuntime_DisplayH = "com.welbenex.ecs.exec.DisplayH"; //com.welbenex.ecs.exec.DisplayH
    public static final String CobolRuntime_DisplayMVS = "com.welbenex.ecs.exec.DisplayMVS"; //com.welbenex.ecs.exec.DisplayMVS
    public static final String CobolRuntime_DisplayP = "com.welbenex.ecs.exec.DisplayP"; //com.welbenex.ecs.exec.DisplayP
    public static final String CobolRuntime_CobolBase = "com.welbenex.ecs.exec.CobolBase"; //com.welbenex.ecs.exec.CobolBase
    public static final String CobolRuntime_DataPointer = "com.welbenex.ecs.exec.DataPointer"; //com.welbenex.ecs.exec.DataPointer
    public static final String setTraceSwitch_Method = "setTraceSwitch";
    /**
     * The descriptor (Z)V means one boolean parameter, since Z is the JVM code for boolean, and a
     * void return.
     */
    public static final String setTraceSwitch_Sign = "(Z)V";
    public static final String returnCobolExcepToIDE_Method = "returnCobolExcepToIDE";
    /**
     * The descriptor reads as a boolean followed by a String, returning void. Object types are
     * written as L, the slash-separated class name and a semicolon, while primitives such as Z
     * take a single letter.
     */
    public static final String returnCobolExcepToIDE_Sign = "(ZLjava/lang/String;)V";
    public static final String _debug_getCobolHoverVariable_Method = "_debug_getCobolHoverVariable";
    /**
     * The method takes two Strings and returns Object, so the caller gets the result untyped and
     * has to test or cast it before use.
     */
    public static final String _debug_getCobolHoverVariable_Sign = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;";
    public static final String _debug_isObjectRefVariable_Method = "_debug_isObjectRefVariable";
    public static final String _debug_isObjectRefVariable_Sign = "(Ljava/lang/String;)Z";
    public static final String _debug_getCobolObjectReference_Method = "_debug_getCobolObjectReference";
    public static final String _debug_getCobolObjectReference_Sign = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;";
    public static final String getFilename_Method = "getFilename";
    public static final String getFilename_Sign = "()Ljava/lang/String;";
    public static final String isTrue_Method = "isTrue";
    public static final String isTrue_Sign = "(Ljava/lang/String;)Z";
    /**
     * isTrue has two overloads that differ only by descriptor: one takes a String and this one
     * takes nothing, and both return boolean. A lookup by isTrue_Method alone would be ambiguous,
     * so the matching _Sign constant has to go with it.
     */
    public static final String isTrue_Sign2 = "()Z";
    public static final String getCondVariable_Method = "getCondVariable";
    public static final String getCondVariable_Sign = "()Ljava/lang/Object;";
    public static final String dimensions_Method = "dimensions";
    public static final String dimensions_Sign = "()I";
    public static final String getIndexedValue_Method = "getIndexedValue";
    public static final String getIndexedValue_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
    public static final String toNumericString_Method = "toNumericString";
    public static final String toNumericString_Sign = "()Ljava/lang/String;";
    public static final String isArray_Method = "isArray";
    public static final String isArray_Sign = "()Z";
    public static final String getNameValue_Method = "getNameValue";
    public static final String getNameValue_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
    /**
     * This is the no-argument overload of getNameValue, while getNameValue_Sign takes a String;
     * both return a String.
     */
    public static final String getNameValue_Sign2 = "()Ljava/lang/String;";
    public static final String isConditional_Method = "isConditional";
    public static final String isConditional_Sign = "()Z";
    public static final String moveIndexedValue_Method = "moveIndexedValue";
    public static final String moveIndexedValue_Sign = "(Ljava/lang/String;Ljava/lang/String;)V";
    public static final String getConditionals_Method = "getConditionals";
    /**
     * The descriptor [Ljava/lang/Object; is an array of Object, where the leading [ marks one
     * array dimension.
     */
    public static final String getConditionals_Sign = "()[Ljava/lang/Object;";
    public static final String lengthMX_Method = "lengthMX";
    public static final String lengthMX_Sign = "()I";
    public static final String getChildrenCount_Method = "getChildrenCount";
    public static final String getChildrenCount_Sign = "()I";
    public static final String fromText_Method = "fromText";
    public static final String fromText_Sign = "(Ljava/lang/String;)V";
    public static final String isWatched_Method = "isWatched";
    public static final String isWatched_Sign = "()Z";
    public static final String moveNewValue_Method = "moveNewValue";
    public static final String moveNewValue_Sign = "(Ljava/lang/String;)V";
    public static final String getDirectChildren_Method = "getDirectChildren";
    public static final String getDirectChildren_Sign = "()[Ljava/lang/Object;";
    public static final String isUsagePointer_Method = "isUsagePointer";
    public static final String isUsagePointer_Sign = "()Z";
    public static final String idx_Method = "idx";
    /**
     * The return type is written in slash form and names the same class as CobolRuntime_Variable
     * in dotted form. Renaming or moving that class means changing both strings, because nothing
     * here ties them together.
     */
    public static final String idx_Sign = "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;";
    public static final String toDisplayString_Method = "toDisplayString";
    public static final String toDisplayString_Sign = "()Ljava/lang/String;";
    public static final String getPointerString_Method = "getPointerString";
    public static final String getPointerString_Sign = "()Ljava/lang/String;";
    public static final String removeFromLaunch_Method = "removeFromLaunch";
    public static final String removeFromLaunch_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
    public static final String addToLaunch_Method = "addToLaunch";
    /**
     * addToLaunch takes four Strings, then an int (I), then a String, and returns void. Arguments
     * must match that order and that count of six for the descriptor to match.
     */
    public static final String addToLaunch_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V";
    public static final String removeWatchpointBreak_Method = "removeWatchpointBreak";
    public static final String removeWatchpointBreak_Sign = "()V";
    public static final String setWatchpointBreak_Method = "setWatchpointBreak";
    public static final String setWatchpointBreak_Sign = "(ILjava/lang/String;)V";
    public static final String occurs_Method = "occurs";
    public static final String occurs_Sign = "()I";
    public static final String getQualifiedName_Method = "getQualifiedName";
    public static final String getQualifiedName_Sign = "()Ljava/lang/String;";
    public static final String resetWatchpointBreak_Method = "resetWatchpointBreak";
    public static final String resetWatchpointBreak_Sign = "()V";
    public static final String isTypeNumeric_Method = "isTypeNumeric";
    public static final String isTypeNumeric_Sign = "()Z";
    public static final String toText_Method = "toText";
    public static final String toText_Sign = "()Ljava/lang/String;";
    public static final String getCurrentWatchpointBreak_Method = "getCurrentWatchpointBreak";
    public static final String getCurrentWatchpointBreak_Sign = "()Ljava/lang/String;";
    public static final String getName_Method = "getName";
    public static final String getName_Sign = "()Ljava/lang/String;";
    public static final String getTable_Method = "getTable";
    public static final String getTable_Sign = "()Ljava/lang/String;";
    public static final String _debug_getCobolNames_Method = "_debug_getCobolNames";
    /**
     * The method takes one String and returns an Object array. The descriptor does not fix the
     * element types, so callers have to check each element.
     */
    public static final String _debug_getCobolNames_Sign = "(Ljava/lang/String;)[Ljava/lang/Object;";
    public static final String _debug_getConstantsInfo_Method = "_debug_getConstantsInfo";
    public static final String _debug_getConstantsInfo_Sign = "()[Ljava/lang/String;";
    public static final String _debug_getCobolSection01s_Method = "_debug_getCobolSection01s";
    /**
     * The method takes a String and then an int and returns an Object array. The order is the
     * reverse of setWatchpointBreak, where the int comes first.
     */
    public static final String _debug_getCobolSection01s_Sign = "(Ljava/lang/String;I)[Ljava/lang/Object;";
    public static final String _debug_getCobolSection_Method = "_debug_getCobolSection";
    public static final String _debug_getCobolSection_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
    public static final String _debug_getFileObject_Method = "_debug_getFileObject";
    public static final String _debug_getFileObject_Sign = "(Ljava/lang/String;)Ljava/lang/Object;";
    public static final String _debug_compare_Method = "_debug_compare";
    /**
     * _debug_compare takes two Strings and returns an int, not a boolean.
     */
    public static final String _debug_compare_Sign = "(Ljava/lang/String;Ljava/lang/String;)I";
    public static final String _debug_getException_Method = "_debug_getException";
    public static final String _debug_getException_Sign = "()I";
    public static final String _debug_getWatchpointSet_Method = "_debug_getWatchpointSet";
    public static final String _debug_getWatchpointSet_Sign = "()Ljava/lang/Object;";
    public static final String _debug_loadWatchpoints_Method = "_debug_loadWatchpoints";
    public static final String _debug_loadWatchpoints_Sign = "(Ljava/lang/String;)V";
    public static final String getType_Method = "getType";
    public static final String getType_Sign = "()I";
    public static final String toString_Method = "toString";
    /**
     * This pair matches the signature of Object.toString, so a lookup by it finds that method on
     * any class, whether overridden or inherited.
     */
    public static final String toString_Sign = "()Ljava/lang/String;";
    public static final String getElements_Method = "getElements";
    public static final String getElements_Sign = "()[Ljava/lang/Object;";
    public static final String getLength_Method = "getLength";
    public static final String getLength_Sign = "()I";
    public static final String getDecimalPositions_Method = "getDecimalPositions";
    public static final String getDecimalPositions_Sign = "()I";
    /**
     * HIGH_VALUES_Field names a field, not a method, so it pairs with no descriptor and is read
     * rather than invoked.
     */
    public static final String HIGH_VALUES_Field = "HIGH_VALUES";
    /**
     * From here on the names come without a _Sign descriptor. A bare name identifies a method only
     * when the target class has a single method of that name, so any lookup using these names
     * needs some other way to resolve overloads.
     */
    public static final String completeInitialization_Method = "completeInitialization";
    public static final String redoInitialization_Method = "redoInitialization";
    public static final String setReturnExcepToIDE_Method = "setReturnExcepToIDE";
    public static final String setGlobalParameter_Method = "setGlobalParameter";
    public static final String start_Method = "start";
    public static final String orderbykey_Method = "orderbykey";
    /**
     * close and open are separate entries, as is isOpen below, so each must be looked up on its
     * own.
     */
    public static final String close_Method = "close";
    public static final String open_Method = "open";
    public static final String isOpen_Method = "isOpen";
    public static final String deleteByPrimary_Method = "deleteByPrimary";
    public static final String write_Method = "write";
    public static final String rewrite_Method = "rewrite";
    /**
     * The setter setKeyByteArray pairs by name with getKeyByteArray further down, while
     * getKeyByteVar is a different name and not an overload of either.
     */
    public static final String setKeyByteArray_Method = "setKeyByteArray";
    public static final String read_Method = "read";
    public static final String readPrev_Method = "readPrev";
    public static final String getKeyByteVar_Method = "getKeyByteVar";
    public static final String getKeyByteArray_Method = "getKeyByteArray";
    public static final String getStatus_Method = "getStatus";
    public static final String unlockDCB_Method = "unlockDCB";
    public static final String getDatasetName_Method = "getDatasetName";
    public static final String exists_Method = "exists";
    public static final String toStringArray_Method = "toStringArray";
    public static final String getAltKeyOffsets_Method = "getAltKeyOffsets";
    public static final String getAltKeyLengths_Method = "getAltKeyLengths";
    public static final String getAltKeyDuplicates_Method = "getAltKeyDuplicates";
    public static final String getAltKeyGroups_Method = "getAltKeyGroups";
    public static final String getCharset_Method = "getCharset";
    public static final String isIndexed_Method = "isIndexed";
    public static final String isNumbered_Method = "isNumbered";
    public static final String isCharset_Method = "isCharset";
    public static final String getKeyOffset_Method = "getKeyOffset";
    public static final String getKeyLength_Method = "getKeyLength";
    public static final String getLrecl_Method = "getLrecl";
    public static final String isFixed_Method = "isFixed";
    public static final String setDatasetName_Method = "setDatasetName";
    /**
     * setDatasetNamePath is a separate method name, not an overload of setDatasetName, so each
     * needs its own constant.
     */
    public static final String setDatasetNamePath_Method = "setDatasetNamePath";
    public static final String getSqlType_Method = "getSqlType";
    public static final String getPicString_Method = "getPicString";
    public static final String getOffset_Method = "getOffset";
    public static final String updateColumn_Method = "updateColumn";
    public static final String snagValue_Method = "snagValue";
    public static final String setLength_Method = "setLength";
    /**
     * XmlToFileTableExt starts with an upper-case letter, unlike the other method names, and a
     * lookup by name is case-sensitive.
     */
    public static final String XmlToFileTableExt_Method = "XmlToFileTableExt";
    public static final String asciiToEbcdic_Method = "asciiToEbcdic";
    /**
     * asciiToEbcdic and ebcdicToAscii differ only in the order of the two words, so swapping the
     * two constants would select the conversion in the opposite direction.
     */
    public static final String ebcdicToAscii_Method = "ebcdicToAscii";
    public static final String deleteDCB_Method = "deleteDCB";
    public static final String saveDCB_Method = "saveDCB";
    public static final String getOrientation_Method = "getOrientation";
    public static final String getRecordMinimum_Method = "getRecordMinimum";
    public static final String getRecordMaximum_Method = "getRecordMaximum";
    public static final String getRecordAverage_Method = "getRecordAverage";
    public static final String getRecordFormat_Method = "getRecordFormat";
    public static final String getProtocol_Method = "getProtocol";
    /**
     * The setter names from setOrientation to setCharset each mirror a getter listed above, formed
     * by replacing get with set, so renaming one side of a pair calls for checking the other.
     */
    public static final String setOrientation_Method = "setOrientation";
    public static final String setRecordFormat_Method = "setRecordFormat";
    public static final String setKeyOffset_Method = "setKeyOffset";
    public static final String setKeyLength_Method = "setKeyLength";
    public static final String setAltKeyOffsets_Method = "setAltKeyOffsets";
    public static final String setAltKeyLengths_Method = "setAltKeyLengths";
    public static final String setAltKeyDuplicates_Method = "setAltKeyDuplicates";
    public static final String setAltKeyGroups_Method = "setAltKeyGroups";
    public static final String setRecordMinimum_Method = "setRecordMinimum";
    public static final String setRecordMaximum_Method = "setRecordMaximum";
    public static final String setRecordAverage_Method = "setRecordAverage";
    public static final String removeProtocol_Method = "removeProtocol";
    public static final String addProtocol_Method = "addProtocol";
    public static final String setCharset_Method = "setCharset";
    public static final String setReuse_Method = "setReuse";
    public static final String setRelate_Method = "setRelate";
    public static final String getDcbPath_Method = "getDcbPath";
    /**
     * loadDCB joins saveDCB and deleteDCB above as the DCB persistence names, and like them it
     * carries no descriptor.
     */
    public static final String loadDCB_Method = "loadDCB";
    public static final String compare_Method = "compare";
    public static final String createWorkingCopy_Method = "createWorkingCopy";
    public static final String getIDataTypeColumn_Method = "getIDataTypeColumn";
    /**
     * getArgumentType is the last entry. Adding a runtime member means adding a _Method constant
     * and, if that name is overloaded, a _Sign constant beside it.
     */
    public static final String getArgumentType_Method = "getArgumentType";

}
