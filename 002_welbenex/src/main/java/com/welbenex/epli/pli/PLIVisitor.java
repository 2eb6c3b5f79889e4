/*
 * Declares the callback contract for walking parse trees whose node types are the context classes
 * nested in PLI. Each method takes exactly one context type and returns a T, so an implementation
 * picks one result type for the whole walk, such as Void for a pass that only records facts, or
 * some node type when building a new tree. The interface holds no state and fixes no call order.
 * Which of these methods run, and in what sequence, is decided by whoever calls visit on a tree
 * and by how the implementation recurses into children.
 */
package com.welbenex.epli.pli;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Extending ParseTreeVisitor adds its four abstract methods (visit, visitChildren, visitTerminal,
 * visitErrorNode) to the 214 declared below. A class that implements this interface directly must
 * therefore supply all 218, while one that extends ANTLR's AbstractParseTreeVisitor gets those
 * four and only has to write the methods listed here.
 */
public interface PLIVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * The T returned here is whatever the implementation decides the walk of a whole tree yields.
	 * Nothing in this signature ties it to the results of child visits, so an implementation must
	 * combine or discard those results itself.
	 */
	T visitCompilationUnit(PLI.CompilationUnitContext ctx);
	T visitPackageStatement(PLI.PackageStatementContext ctx);
	T visitPackageAttributes(PLI.PackageAttributesContext ctx);
	T visitProcedure(PLI.ProcedureContext ctx);
	T visitConditionPrefix(PLI.ConditionPrefixContext ctx);
	T visitInitialItem(PLI.InitialItemContext ctx);
	T visitConstant(PLI.ConstantContext ctx);
	/**
	 * visitExpression and the numbered visitExpression7 through visitExpression0 each take a
	 * distinct context type, so no single method can serve them all. Shared handling has to be
	 * written as a helper that each of them calls, or repeated in each.
	 */
	T visitExpression(PLI.ExpressionContext ctx);
	T visitExpression7(PLI.Expression7Context ctx);
	T visitExpression6(PLI.Expression6Context ctx);
	T visitExpression5(PLI.Expression5Context ctx);
	T visitExpression4(PLI.Expression4Context ctx);
	T visitExpression3(PLI.Expression3Context ctx);
	T visitExpression2(PLI.Expression2Context ctx);
	T visitExpression1(PLI.Expression1Context ctx);
	T visitExpression0(PLI.Expression0Context ctx);
	T visitLhsReference(PLI.LhsReferenceContext ctx);
	T visitSimpleReference(PLI.SimpleReferenceContext ctx);
	T visitReference(PLI.ReferenceContext ctx);
	T visitArrayExpression(PLI.ArrayExpressionContext ctx);
	T visitFetchList(PLI.FetchListContext ctx);
	T visitFetchItem(PLI.FetchItemContext ctx);
	T visitCharExpression(PLI.CharExpressionContext ctx);
	/**
	 * visitDataset and visitDottedDataset are separate entries with unrelated parameter types, so
	 * handling one does not cover the other.
	 */
	T visitDataset(PLI.DatasetContext ctx);
	T visitDottedDataset(PLI.DottedDatasetContext ctx);
	T visitProcedureBlock(PLI.ProcedureBlockContext ctx);
	T visitBeginBlock(PLI.BeginBlockContext ctx);
	T visitDoBlock(PLI.DoBlockContext ctx);
	T visitDoStatement(PLI.DoStatementContext ctx);
	T visitDoSpecification(PLI.DoSpecificationContext ctx);
	T visitStatementList(PLI.StatementListContext ctx);
	T visitNoise(PLI.NoiseContext ctx);
	/**
	 * The directive callbacks from here through visitSkipDirective have no common supertype in
	 * this interface. An implementation that wants to ignore directives must still give each one a
	 * body, for example one that returns null, which is a legal T for any reference type.
	 */
	T visitCompilerDirective(PLI.CompilerDirectiveContext ctx);
	T visitLineDirective(PLI.LineDirectiveContext ctx);
	T visitPageDirective(PLI.PageDirectiveContext ctx);
	T visitPrintDirective(PLI.PrintDirectiveContext ctx);
	T visitNoPrintDirective(PLI.NoPrintDirectiveContext ctx);
	T visitCommentDirective(PLI.CommentDirectiveContext ctx);
	T visitNoCommentDirective(PLI.NoCommentDirectiveContext ctx);
	T visitPushDirective(PLI.PushDirectiveContext ctx);
	T visitPopDirective(PLI.PopDirectiveContext ctx);
	T visitProcessDirective(PLI.ProcessDirectiveContext ctx);
	/**
	 * visitAProcessOption and visitProcessOption differ by one letter but are two methods with two
	 * context types, and both must be implemented. Because Java matches an override by its exact
	 * name and parameter type, a body written under the wrong one of the two is simply never
	 * called for the other context.
	 */
	T visitAProcessOption(PLI.AProcessOptionContext ctx);
	T visitProcessOption(PLI.ProcessOptionContext ctx);
	T visitSkipDirective(PLI.SkipDirectiveContext ctx);
	/**
	 * visitStatement, visitDeclarativeStatement and visitExecutableStatement sit beside the
	 * concrete statement callbacks that follow. Whether a walk moves from these into the concrete
	 * ones depends on the implementation recursing into children, not on this interface.
	 */
	T visitStatement(PLI.StatementContext ctx);
	T visitDeclarativeStatement(PLI.DeclarativeStatementContext ctx);
	T visitExecutableStatement(PLI.ExecutableStatementContext ctx);
	T visitSignalStatement(PLI.SignalStatementContext ctx);
	T visitRevertStatement(PLI.RevertStatementContext ctx);
	T visitOnStatement(PLI.OnStatementContext ctx);
	T visitFormatStatement(PLI.FormatStatementContext ctx);
	T visitPutStatement(PLI.PutStatementContext ctx);
	T visitPutStringStatement(PLI.PutStringStatementContext ctx);
	T visitGetStatement(PLI.GetStatementContext ctx);
	T visitGetStringStatement(PLI.GetStringStatementContext ctx);
	T visitUnlockStatement(PLI.UnlockStatementContext ctx);
	T visitDeleteStatement(PLI.DeleteStatementContext ctx);
	T visitLocateStatement(PLI.LocateStatementContext ctx);
	T visitRewriteStatement(PLI.RewriteStatementContext ctx);
	T visitWriteStatement(PLI.WriteStatementContext ctx);
	T visitReadStatement(PLI.ReadStatementContext ctx);
	T visitFlushStatement(PLI.FlushStatementContext ctx);
	T visitCloseStatement(PLI.CloseStatementContext ctx);
	T visitOpenStatement(PLI.OpenStatementContext ctx);
	T visitReturnStatement(PLI.ReturnStatementContext ctx);
	T visitCallStatement(PLI.CallStatementContext ctx);
	T visitExitStatement(PLI.ExitStatementContext ctx);
	T visitStopStatement(PLI.StopStatementContext ctx);
	T visitCancelThreadStatement(PLI.CancelThreadStatementContext ctx);
	T visitWaitThreadStatement(PLI.WaitThreadStatementContext ctx);
	T visitDetachThreadStatement(PLI.DetachThreadStatementContext ctx);
	T visitSelectStatement(PLI.SelectStatementContext ctx);
	T visitNullStatement(PLI.NullStatementContext ctx);
	T visitLeaveStatement(PLI.LeaveStatementContext ctx);
	T visitIfStatement(PLI.IfStatementContext ctx);
	T visitGotoStatement(PLI.GotoStatementContext ctx);
	T visitAssertStatement(PLI.AssertStatementContext ctx);
	T visitDisplayStatement(PLI.DisplayStatementContext ctx);
	T visitDelayStatement(PLI.DelayStatementContext ctx);
	T visitAssignStatement(PLI.AssignStatementContext ctx);
	/**
	 * visitFreeOptionStatement and visitFreeStatement are independent callbacks with their own
	 * context types, so logic attached to one is not reached through the other.
	 */
	T visitFreeOptionStatement(PLI.FreeOptionStatementContext ctx);
	T visitFreeStatement(PLI.FreeStatementContext ctx);
	T visitAllocateStatement(PLI.AllocateStatementContext ctx);
	T visitControlledAllocate(PLI.ControlledAllocateContext ctx);
	T visitBasedAllocate(PLI.BasedAllocateContext ctx);
	T visitGenericAllocate(PLI.GenericAllocateContext ctx);
	T visitControlledAttribute(PLI.ControlledAttributeContext ctx);
	T visitBasedAttribute(PLI.BasedAttributeContext ctx);
	T visitAllocateDeclareStatement(PLI.AllocateDeclareStatementContext ctx);
	T visitFetchStatement(PLI.FetchStatementContext ctx);
	T visitReleaseStatement(PLI.ReleaseStatementContext ctx);
	T visitDefineStatement(PLI.DefineStatementContext ctx);
	T visitDeclareStatement(PLI.DeclareStatementContext ctx);
	T visitDefaultStatement(PLI.DefaultStatementContext ctx);
	T visitExecStatement(PLI.ExecStatementContext ctx);
	/**
	 * visitExecJava and visitExecOther each have their own context type, apart from
	 * visitExecStatement. Code that handles them must be placed in these methods, or reached from
	 * visitExecStatement by the implementation's own recursion.
	 */
	T visitExecJava(PLI.ExecJavaContext ctx);
	T visitExecOther(PLI.ExecOtherContext ctx);
	T visitEndStatement(PLI.EndStatementContext ctx);
	T visitLabelPrefixes(PLI.LabelPrefixesContext ctx);
	T visitDeclareProcedureEntry(PLI.DeclareProcedureEntryContext ctx);
	T visitOptionsAndReturnss(PLI.OptionsAndReturnssContext ctx);
	T visitPutGroup(PLI.PutGroupContext ctx);
	T visitPutItem(PLI.PutItemContext ctx);
	T visitGetGroup(PLI.GetGroupContext ctx);
	T visitGetItem(PLI.GetItemContext ctx);
	T visitDeclareGroup(PLI.DeclareGroupContext ctx);
	T visitDeclareItem(PLI.DeclareItemContext ctx);
	T visitAttributeList(PLI.AttributeListContext ctx);
	T visitDataAttribute(PLI.DataAttributeContext ctx);
	T visitAttribute(PLI.AttributeContext ctx);
	T visitSqlType(PLI.SqlTypeContext ctx);
	T visitParameterDescriptorsList(PLI.ParameterDescriptorsListContext ctx);
	T visitParameterDescriptors(PLI.ParameterDescriptorsContext ctx);
	T visitParameterDescriptor(PLI.ParameterDescriptorContext ctx);
	T visitGenericEntry(PLI.GenericEntryContext ctx);
	T visitGenericWhen(PLI.GenericWhenContext ctx);
	T visitGenericDescriptor(PLI.GenericDescriptorContext ctx);
	T visitAlignAssignInoutConnAttr(PLI.AlignAssignInoutConnAttrContext ctx);
	T visitGenericAttribute(PLI.GenericAttributeContext ctx);
	T visitDefineAttribute(PLI.DefineAttributeContext ctx);
	T visitAliasAttribute(PLI.AliasAttributeContext ctx);
	T visitAttributeBound(PLI.AttributeBoundContext ctx);
	T visitExpressionList(PLI.ExpressionListContext ctx);
	T visitOrdinalValue(PLI.OrdinalValueContext ctx);
	T visitDefaultSpecification(PLI.DefaultSpecificationContext ctx);
	T visitDefaultIdentifiers(PLI.DefaultIdentifiersContext ctx);
	T visitDefaultIdentifierPair(PLI.DefaultIdentifierPairContext ctx);
	T visitAttrExpression(PLI.AttrExpressionContext ctx);
	T visitAttributeName(PLI.AttributeNameContext ctx);
	T visitFormatList(PLI.FormatListContext ctx);
	/**
	 * visitFormatAItem is a different method from visitFormatItem further down, with its own
	 * context type. Handling placed in one does not run for nodes routed to the other.
	 */
	T visitFormatAItem(PLI.FormatAItemContext ctx);
	T visitDataFormatItem(PLI.DataFormatItemContext ctx);
	T visitControlFormatItem(PLI.ControlFormatItemContext ctx);
	T visitRemoteFormatItem(PLI.RemoteFormatItemContext ctx);
	T visitOpenOptionsGroup(PLI.OpenOptionsGroupContext ctx);
	T visitCloseOptionsGroup(PLI.CloseOptionsGroupContext ctx);
	T visitFileAttributes(PLI.FileAttributesContext ctx);
	T visitFileAttribute(PLI.FileAttributeContext ctx);
	T visitDcbEntry(PLI.DcbEntryContext ctx);
	T visitActualParameterList(PLI.ActualParameterListContext ctx);
	T visitFormalParameterList(PLI.FormalParameterListContext ctx);
	T visitEnvironmentList(PLI.EnvironmentListContext ctx);
	T visitEnvironmentItem(PLI.EnvironmentItemContext ctx);
	T visitStatementReference(PLI.StatementReferenceContext ctx);
	T visitOption(PLI.OptionContext ctx);
	T visitBuiltinFunction(PLI.BuiltinFunctionContext ctx);
	T visitPseudoVariable(PLI.PseudoVariableContext ctx);
	T visitStatementOptionsGroup(PLI.StatementOptionsGroupContext ctx);
	T visitDataSpecification(PLI.DataSpecificationContext ctx);
	T visitDataSpecificationDataList(PLI.DataSpecificationDataListContext ctx);
	T visitDataListItem(PLI.DataListItemContext ctx);
	T visitDataListDo(PLI.DataListDoContext ctx);
	T visitDataListDoItem(PLI.DataListDoItemContext ctx);
	T visitDataSpecificationFormatList(PLI.DataSpecificationFormatListContext ctx);
	T visitFormatItems(PLI.FormatItemsContext ctx);
	T visitFormatItem(PLI.FormatItemContext ctx);
	T visitFormatFEP(PLI.FormatFEPContext ctx);
	T visitScalingFactorCharacter(PLI.ScalingFactorCharacterContext ctx);
	T visitCondition(PLI.ConditionContext ctx);
	T visitProcedureOptions(PLI.ProcedureOptionsContext ctx);
	T visitProcedureOption(PLI.ProcedureOptionContext ctx);
	T visitEntryOptions(PLI.EntryOptionsContext ctx);
	T visitEntryOption(PLI.EntryOptionContext ctx);
	T visitPackageOptions(PLI.PackageOptionsContext ctx);
	T visitPackageOption(PLI.PackageOptionContext ctx);
	T visitBeginOptions(PLI.BeginOptionsContext ctx);
	T visitBeginOption(PLI.BeginOptionContext ctx);
	/**
	 * visitSemi and the constant callbacks that follow receive context objects, not raw tokens. A
	 * leaf token that has no context of its own goes to the inherited visitTerminal instead, so an
	 * implementation that needs such tokens must override that method as well.
	 */
	T visitSemi(PLI.SemiContext ctx);
	/**
	 * visitQuotedString, visitRepeatedStringConstant and visitStringConstant are three separate
	 * entry points, and an implementation that treats string forms alike must route all three to
	 * the same logic.
	 */
	T visitQuotedString(PLI.QuotedStringContext ctx);
	T visitRepeatedStringConstant(PLI.RepeatedStringConstantContext ctx);
	T visitStringConstant(PLI.StringConstantContext ctx);
	T visitBinaryConstant(PLI.BinaryConstantContext ctx);
	T visitDecimalConstant(PLI.DecimalConstantContext ctx);
	T visitComplexConstant(PLI.ComplexConstantContext ctx);
	T visitFloatConstant(PLI.FloatConstantContext ctx);
	T visitIntegerConstant(PLI.IntegerConstantContext ctx);
	T visitHexConstant(PLI.HexConstantContext ctx);
	T visitBitConstant(PLI.BitConstantContext ctx);
	T visitHexBitConstant(PLI.HexBitConstantContext ctx);
	T visitGraphicConstant(PLI.GraphicConstantContext ctx);
	T visitLetter(PLI.LetterContext ctx);
	T visitGraphicSymbol(PLI.GraphicSymbolContext ctx);
	/**
	 * The identifier, label and reference callbacks from here through visitPointerReference all
	 * share the one result type T. An implementation that needs, for example, a resolved symbol
	 * from one and a plain string from another must either choose a T that can carry both or
	 * record the extra data in its own fields.
	 */
	T visitIdentifier(PLI.IdentifierContext ctx);
	T visitLabel(PLI.LabelContext ctx);
	T visitLabelConstant(PLI.LabelConstantContext ctx);
	T visitFileReference(PLI.FileReferenceContext ctx);
	T visitConditionReference(PLI.ConditionReferenceContext ctx);
	T visitAreaReference(PLI.AreaReferenceContext ctx);
	T visitLocatorReference(PLI.LocatorReferenceContext ctx);
	T visitEntryReference(PLI.EntryReferenceContext ctx);
	T visitTaskReference(PLI.TaskReferenceContext ctx);
	T visitEventReference(PLI.EventReferenceContext ctx);
	T visitLabelReference(PLI.LabelReferenceContext ctx);
	T visitPointerReference(PLI.PointerReferenceContext ctx);
	T visitName(PLI.NameContext ctx);
	T visitEntryName(PLI.EntryNameContext ctx);
	T visitInstanceName(PLI.InstanceNameContext ctx);
	T visitLabelPrefix(PLI.LabelPrefixContext ctx);
	T visitStructureVariable(PLI.StructureVariableContext ctx);
	T visitElementVariable(PLI.ElementVariableContext ctx);
	/**
	 * Dimension, bound, length, precision and width callbacks return T like every other method.
	 * Numeric values read here must therefore be carried in T, or stored in the implementation's
	 * own state, before an enclosing visit can use them.
	 */
	T visitDimension(PLI.DimensionContext ctx);
	T visitLength(PLI.LengthContext ctx);
	T visitLevel(PLI.LevelContext ctx);
	T visitLowerBound(PLI.LowerBoundContext ctx);
	T visitUpperBound(PLI.UpperBoundContext ctx);
	T visitFractionalDigits(PLI.FractionalDigitsContext ctx);
	T visitSignificantDigits(PLI.SignificantDigitsContext ctx);
	T visitPrecision(PLI.PrecisionContext ctx);
	T visitLineNumber(PLI.LineNumberContext ctx);
	T visitRelativeLine(PLI.RelativeLineContext ctx);
	T visitScalingFactor(PLI.ScalingFactorContext ctx);
	T visitFieldWidth(PLI.FieldWidthContext ctx);
	/**
	 * visitKeywords is the last declared callback. Any method added to this interface, here or
	 * elsewhere, forces every implementing class to add a body for it too, because none of these
	 * methods has a default implementation.
	 */
	T visitKeywords(PLI.KeywordsContext ctx);
}
