/*
 * Supplies a default visit method for each context type the PLIIVisitor interface names, and each
 * one only hands the node to AbstractParseTreeVisitor.visitChildren. That call starts from
 * defaultResult(), which is null, and asks shouldVisitNextChild before each child. It has each
 * child accept this visitor and folds every child result in with aggregateResult, which by default
 * keeps only the newest one. A subclass overrides just the node kinds it cares about and keeps a
 * full walk for the rest. No fields are declared here, so any state a walk needs lives in the
 * subclass.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.pli.PLII.*;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the result type of every method here. With no overrides at all, a visit ends in null:
 * terminal children yield defaultResult() from visitTerminal, and each fold keeps the newest
 * value.
 */
public class PLIIBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements PLIIVisitor<T> {
	
	/**
	 * Returns whatever the last visited child returned. If three children yield "a", null and "c",
	 * the running result goes null, "a", null, "c", so "c" comes back. Had the last child yielded
	 * null, null would win even though "a" came earlier.
	 */
	@Override
	public T visitCompilationUnit(CompilationUnitContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * An override that returns without calling visitChildren stops the walk at this node. None of
	 * its descendants are visited, so overrides for node kinds below it never run for this
	 * subtree.
	 */
	@Override
	public T visitPackageStatement(PackageStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * To run code both before and after the children, an override does its own work, calls
	 * visitChildren(ctx) or super.visitPackageAttributes(ctx) in the middle, then returns or
	 * adjusts that value. Work placed before the call sees no child results yet.
	 */
	@Override
	public T visitPackageAttributes(PackageAttributesContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * To combine results from all children instead of keeping the last, a subclass overrides
	 * defaultResult and aggregateResult, not this method. For example, defaultResult returning 0
	 * and aggregateResult adding, over children yielding 2, 0 and 5, gives 0+2+0+5 = 7 instead of
	 * the default 5.
	 */
	@Override
	public T visitProcedure(ProcedureContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * If shouldVisitNextChild is overridden to return false once the current result is non-null,
	 * visitChildren breaks out before the remaining children. This method then returns the
	 * aggregate reached so far.
	 */
	@Override
	public T visitConditionPrefix(ConditionPrefixContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Children are visited strictly left to right, index 0 through getChildCount() minus 1. Side
	 * effects made while visiting earlier children are therefore visible to later ones in the same
	 * walk.
	 */
	@Override
	public T visitInitialItem(InitialItemContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Passing null as ctx throws a NullPointerException from visitChildren, which asks the node
	 * for its child count before anything else. Callers must hand in a real context.
	 */
	@Override
	public T visitConstant(ConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * A context with zero children skips the loop and returns defaultResult(), null unless
	 * overridden. To the caller, an empty node and one whose last child yielded null look the
	 * same.
	 */
	@Override
	public T visitExpression(ExpressionContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * The numbered expression visits, seven down to zero, share this pass-through. How they nest
	 * comes from the tree handed in, so an override for one level leaves every other level walking
	 * its children as before.
	 */
	@Override
	public T visitExpression7(Expression7Context ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExpression6(Expression6Context ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExpression5(Expression5Context ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExpression4(Expression4Context ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExpression3(Expression3Context ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExpression2(Expression2Context ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExpression1(Expression1Context ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * An exception thrown while visiting any child is caught neither here nor in visitChildren. It
	 * leaves this method at once, and the later siblings are never visited.
	 */
	@Override
	public T visitExpression0(Expression0Context ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * When an override needs each child's result separately, it calls visit(ctx.getChild(i))
	 * itself for each index. visitChildren hands back only the folded value.
	 */
	@Override
	public T visitLhsReference(LhsReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitSimpleReference(SimpleReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitReference(ReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitQualified(QualifiedContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitArrayExpression(ArrayExpressionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFetchList(FetchListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFetchItem(FetchItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCharExpression(CharExpressionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataset(DatasetContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDottedDataset(DottedDatasetContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * If a ProcedureBlockContext sits inside another, this method runs once for each. An override
	 * that bumps a subclass counter before calling visitChildren sees the outer one first, and one
	 * that does so after sees the inner one first.
	 */
	@Override
	public T visitProcedureBlock(ProcedureBlockContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBeginBlock(BeginBlockContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDoBlock(DoBlockContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDoStatement(DoStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDoSpecification(DoSpecificationContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * With children yielding 1, 2 and 3, the default returns 3. To get all three, a subclass can
	 * start from an empty list in defaultResult and have aggregateResult append each value.
	 */
	@Override
	public T visitStatementList(StatementListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitNoise(NoiseContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Each directive kind below has its own pass-through entry. An override on one directive kind
	 * leaves the others walked through their children unchanged.
	 */
	@Override
	public T visitCompilerDirective(CompilerDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLineDirective(LineDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPageDirective(PageDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPrintDirective(PrintDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitNoPrintDirective(NoPrintDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCommentDirective(CommentDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitNoCommentDirective(NoCommentDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPushDirective(PushDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPopDirective(PopDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitProcessDirective(ProcessDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * visitAProcessOption and visitProcessOption serve separate context types. Overriding one does
	 * not change how the other is walked.
	 */
	@Override
	public T visitAProcessOption(AProcessOptionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitProcessOption(ProcessOptionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitSkipDirective(SkipDirectiveContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Error nodes among the children reach visitErrorNode, which also returns defaultResult().
	 * They count in the fold like any other child, so a trailing error node makes this return null
	 * by default.
	 */
	@Override
	public T visitStatement(StatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDeclarativeStatement(DeclarativeStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExecutableStatement(ExecutableStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitSignalStatement(SignalStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitRevertStatement(RevertStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitOnStatement(OnStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormatStatement(FormatStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPutStatement(PutStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPutStringStatement(PutStringStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGetStatement(GetStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGetStringStatement(GetStringStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitUnlockStatement(UnlockStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDeleteStatement(DeleteStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLocateStatement(LocateStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitRewriteStatement(RewriteStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitWriteStatement(WriteStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitReadStatement(ReadStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFlushStatement(FlushStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCloseStatement(CloseStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitOpenStatement(OpenStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitReturnStatement(ReturnStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCallStatement(CallStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExitStatement(ExitStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitStopStatement(StopStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCancelThreadStatement(CancelThreadStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitWaitThreadStatement(WaitThreadStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDetachThreadStatement(DetachThreadStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitSelectStatement(SelectStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitNullStatement(NullStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLeaveStatement(LeaveStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * For a pre-order walk, an override does its work and then calls visitChildren. For
	 * post-order, it calls visitChildren first and uses the returned value.
	 */
	@Override
	public T visitIfStatement(IfStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGotoStatement(GotoStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAssertStatement(AssertStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDisplayStatement(DisplayStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDelayStatement(DelayStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * ctx.getText() in an override returns the text of all tokens below this node joined with
	 * nothing between them. Tokens that were not placed in the tree do not appear in it.
	 */
	@Override
	public T visitAssignStatement(AssignStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFreeOptionStatement(FreeOptionStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFreeStatement(FreeStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAllocateStatement(AllocateStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitControlledAllocate(ControlledAllocateContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBasedAllocate(BasedAllocateContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGenericAllocate(GenericAllocateContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitControlledAttribute(ControlledAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBasedAttribute(BasedAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAllocateDeclareStatement(AllocateDeclareStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFetchStatement(FetchStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitReleaseStatement(ReleaseStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDefineStatement(DefineStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * ctx.getStart() and ctx.getStop() give the first and last tokens of the node. Their getLine()
	 * values let an override report where a declaration begins and ends in the source.
	 */
	@Override
	public T visitDeclareStatement(DeclareStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDefaultStatement(DefaultStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExecStatement(ExecStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExecJava(ExecJavaContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitExecOther(ExecOtherContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * An override may return a value without visiting any children. The parent's visitChildren
	 * then folds that value in like any other child's result, so it stands in for the whole
	 * subtree.
	 */
	@Override
	public T visitEndStatement(EndStatementContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLabelPrefixes(LabelPrefixesContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDeclareProcedureEntry(DeclareProcedureEntryContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitOptionsAndReturnss(OptionsAndReturnssContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPutGroup(PutGroupContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPutItem(PutItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGetGroup(GetGroupContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGetItem(GetItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDeclareGroup(DeclareGroupContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDeclareItem(DeclareItemContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Changing only this method's result changes what the parent receives in two cases: this node
	 * is the parent's last visited child, or the parent's fold is overridden. Otherwise the
	 * default fold discards the value.
	 */
	@Override
	public T visitAttributeList(AttributeListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataAttribute(DataAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAttribute(AttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitSqlType(SqlTypeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitParameterDescriptorsList(ParameterDescriptorsListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitParameterDescriptors(ParameterDescriptorsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitParameterDescriptor(ParameterDescriptorContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGenericEntry(GenericEntryContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGenericWhen(GenericWhenContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGenericDescriptor(GenericDescriptorContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAlignAssignInoutConnAttr(AlignAssignInoutConnAttrContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGenericAttribute(GenericAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDefineAttribute(DefineAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAliasAttribute(AliasAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAttributeBound(AttributeBoundContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Because the default fold keeps only the newest value, a list node yields just its last
	 * child's result. Code that needs every entry must gather the entries in an override.
	 */
	@Override
	public T visitExpressionList(ExpressionListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitOrdinalValue(OrdinalValueContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDefaultSpecification(DefaultSpecificationContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDefaultIdentifiers(DefaultIdentifiersContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDefaultIdentifierPair(DefaultIdentifierPairContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAttrExpression(AttrExpressionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAttributeName(AttributeNameContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormatList(FormatListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormatAItem(FormatAItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataFormatItem(DataFormatItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitControlFormatItem(ControlFormatItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitRemoteFormatItem(RemoteFormatItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitOpenOptionsGroup(OpenOptionsGroupContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCloseOptionsGroup(CloseOptionsGroupContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFileAttributes(FileAttributesContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFileAttribute(FileAttributeContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDcbEntry(DcbEntryContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitActualParameterList(ActualParameterListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormalParameterList(FormalParameterListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEnvironmentList(EnvironmentListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEnvironmentItem(EnvironmentItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitStatementReference(StatementReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitOption(OptionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBuiltinFunction(BuiltinFunctionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPseudoVariable(PseudoVariableContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitStatementOptionsGroup(StatementOptionsGroupContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataSpecification(DataSpecificationContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataSpecificationDataList(DataSpecificationDataListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataListItem(DataListItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataListDo(DataListDoContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataListDoItem(DataListDoItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDataSpecificationFormatList(DataSpecificationFormatListContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormatItems(FormatItemsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormatItem(FormatItemContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFormatFEP(FormatFEPContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitScalingFactorCharacter(ScalingFactorCharacterContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitCondition(ConditionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitProcedureOptions(ProcedureOptionsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitProcedureOption(ProcedureOptionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEntryOptions(EntryOptionsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEntryOption(EntryOptionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPackageOptions(PackageOptionsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPackageOption(PackageOptionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBeginOptions(BeginOptionsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBeginOption(BeginOptionContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * If the last child here is a token, the default result is null whatever earlier children
	 * returned. That token's visitTerminal result is folded in last.
	 */
	@Override
	public T visitSemi(SemiContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * For walks run only for side effects, T can be Void. Every default here then returns null,
	 * and overrides return null too.
	 */
	@Override
	public T visitQuotedString(QuotedStringContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitRepeatedStringConstant(RepeatedStringConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitStringConstant(StringConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Each constant kind has its own entry, so an override that turns constant text into a value
	 * must be added per kind. Any kind not overridden passes up null or its last child's result.
	 */
	@Override
	public T visitBinaryConstant(BinaryConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitDecimalConstant(DecimalConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitComplexConstant(ComplexConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFloatConstant(FloatConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitIntegerConstant(IntegerConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitHexConstant(HexConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitBitConstant(BitConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitHexBitConstant(HexBitConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGraphicConstant(GraphicConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLetter(LetterContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitGraphicSymbol(GraphicSymbolContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Overrides that record names found during a walk keep them in fields of the subclass. That
	 * state is then shared by every visit call made on the same instance, across every tree it is
	 * used on.
	 */
	@Override
	public T visitIdentifier(IdentifierContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLabel(LabelContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLabelConstant(LabelConstantContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFileReference(FileReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitConditionReference(ConditionReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitAreaReference(AreaReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLocatorReference(LocatorReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEntryReference(EntryReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitTaskReference(TaskReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEventReference(EventReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLabelReference(LabelReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitPointerReference(PointerReferenceContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitName(NameContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitEntryName(EntryNameContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitInstanceName(InstanceNameContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLabelPrefix(LabelPrefixContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitStructureVariable(StructureVariableContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitElementVariable(ElementVariableContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * An override that converts ctx.getText() with Integer.parseInt turns "10" into 10. It throws
	 * NumberFormatException for any text that is not a plain decimal integer, for example "A".
	 */
	@Override
	public T visitDimension(DimensionContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLength(LengthContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLevel(LevelContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLowerBound(LowerBoundContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitUpperBound(UpperBoundContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFractionalDigits(FractionalDigitsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitSignificantDigits(SignificantDigitsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitNumberOfDigits(NumberOfDigitsContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitLineNumber(LineNumberContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitRelativeLine(RelativeLineContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitScalingFactor(ScalingFactorContext ctx) {
		return visitChildren(ctx);
	}
	
	@Override
	public T visitFieldWidth(FieldWidthContext ctx) {
		return visitChildren(ctx);
	}
	
	/**
	 * Being last changes nothing about dispatch, since each method here is independent. Because
	 * this class is concrete, adding a context type to PLIIVisitor means adding a matching method
	 * here before it compiles again, unless the interface supplies a default body.
	 */
	@Override
	public T visitKeywords(KeywordsContext ctx) {
		return visitChildren(ctx);
	}
}
