package com.welbenex.epli.pli;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link PLII}.
 * 
 * @param <T> The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface PLIIVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link PLII#compilationUnit}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompilationUnit(PLII.CompilationUnitContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#packageStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPackageStatement(PLII.PackageStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#packageAttributes}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPackageAttributes(PLII.PackageAttributesContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#procedure}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcedure(PLII.ProcedureContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#conditionPrefix}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConditionPrefix(PLII.ConditionPrefixContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#initialItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInitialItem(PLII.InitialItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#constant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstant(PLII.ConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(PLII.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression7}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression7(PLII.Expression7Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression6}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression6(PLII.Expression6Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression5}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression5(PLII.Expression5Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression4}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression4(PLII.Expression4Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression3}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression3(PLII.Expression3Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression2}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression2(PLII.Expression2Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression1}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression1(PLII.Expression1Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expression0}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression0(PLII.Expression0Context ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#lhsReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLhsReference(PLII.LhsReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#simpleReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimpleReference(PLII.SimpleReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#reference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReference(PLII.ReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#qualified}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQualified(PLII.QualifiedContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#arrayExpression}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayExpression(PLII.ArrayExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fetchList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFetchList(PLII.FetchListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fetchItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFetchItem(PLII.FetchItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#charExpression}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCharExpression(PLII.CharExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataset}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataset(PLII.DatasetContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dottedDataset}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDottedDataset(PLII.DottedDatasetContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#procedureBlock}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcedureBlock(PLII.ProcedureBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#beginBlock}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBeginBlock(PLII.BeginBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#doBlock}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDoBlock(PLII.DoBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#doStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDoStatement(PLII.DoStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#doSpecification}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDoSpecification(PLII.DoSpecificationContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#statementList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementList(PLII.StatementListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#noise}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoise(PLII.NoiseContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#compilerDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompilerDirective(PLII.CompilerDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#lineDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineDirective(PLII.LineDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#pageDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPageDirective(PLII.PageDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#printDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrintDirective(PLII.PrintDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#noPrintDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoPrintDirective(PLII.NoPrintDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#commentDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommentDirective(PLII.CommentDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#noCommentDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoCommentDirective(PLII.NoCommentDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#pushDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPushDirective(PLII.PushDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#popDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPopDirective(PLII.PopDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#processDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessDirective(PLII.ProcessDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#aProcessOption}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAProcessOption(PLII.AProcessOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#processOption}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessOption(PLII.ProcessOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#skipDirective}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSkipDirective(PLII.SkipDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#statement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(PLII.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#declarativeStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclarativeStatement(PLII.DeclarativeStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#executableStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExecutableStatement(PLII.ExecutableStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#signalStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSignalStatement(PLII.SignalStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#revertStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevertStatement(PLII.RevertStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#onStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOnStatement(PLII.OnStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formatStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatStatement(PLII.FormatStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#putStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPutStatement(PLII.PutStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#putStringStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPutStringStatement(PLII.PutStringStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#getStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetStatement(PLII.GetStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#getStringStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetStringStatement(PLII.GetStringStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#unlockStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnlockStatement(PLII.UnlockStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#deleteStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeleteStatement(PLII.DeleteStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#locateStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocateStatement(PLII.LocateStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#rewriteStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRewriteStatement(PLII.RewriteStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#writeStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWriteStatement(PLII.WriteStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#readStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReadStatement(PLII.ReadStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#flushStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFlushStatement(PLII.FlushStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#closeStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCloseStatement(PLII.CloseStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#openStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpenStatement(PLII.OpenStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#returnStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReturnStatement(PLII.ReturnStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#callStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCallStatement(PLII.CallStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#exitStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExitStatement(PLII.ExitStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#stopStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStopStatement(PLII.StopStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#cancelThreadStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCancelThreadStatement(PLII.CancelThreadStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#waitThreadStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWaitThreadStatement(PLII.WaitThreadStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#detachThreadStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDetachThreadStatement(PLII.DetachThreadStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#selectStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectStatement(PLII.SelectStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#nullStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullStatement(PLII.NullStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#leaveStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeaveStatement(PLII.LeaveStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#ifStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfStatement(PLII.IfStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#gotoStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGotoStatement(PLII.GotoStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#assertStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssertStatement(PLII.AssertStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#displayStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDisplayStatement(PLII.DisplayStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#delayStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDelayStatement(PLII.DelayStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#assignStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignStatement(PLII.AssignStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#freeOptionStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFreeOptionStatement(PLII.FreeOptionStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#freeStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFreeStatement(PLII.FreeStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#allocateStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAllocateStatement(PLII.AllocateStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#controlledAllocate}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitControlledAllocate(PLII.ControlledAllocateContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#basedAllocate}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBasedAllocate(PLII.BasedAllocateContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#genericAllocate}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericAllocate(PLII.GenericAllocateContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#controlledAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitControlledAttribute(PLII.ControlledAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#basedAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBasedAttribute(PLII.BasedAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#allocateDeclareStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAllocateDeclareStatement(PLII.AllocateDeclareStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fetchStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFetchStatement(PLII.FetchStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#releaseStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReleaseStatement(PLII.ReleaseStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#defineStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefineStatement(PLII.DefineStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#declareStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclareStatement(PLII.DeclareStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#defaultStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultStatement(PLII.DefaultStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#execStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExecStatement(PLII.ExecStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#execJava}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExecJava(PLII.ExecJavaContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#execOther}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExecOther(PLII.ExecOtherContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#endStatement}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEndStatement(PLII.EndStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#labelPrefixes}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabelPrefixes(PLII.LabelPrefixesContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#declareProcedureEntry}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclareProcedureEntry(PLII.DeclareProcedureEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#optionsAndReturnss}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptionsAndReturnss(PLII.OptionsAndReturnssContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#putGroup}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPutGroup(PLII.PutGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#putItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPutItem(PLII.PutItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#getGroup}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetGroup(PLII.GetGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#getItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetItem(PLII.GetItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#declareGroup}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclareGroup(PLII.DeclareGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#declareItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclareItem(PLII.DeclareItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#attributeList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributeList(PLII.AttributeListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataAttribute(PLII.DataAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#attribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttribute(PLII.AttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#sqlType}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSqlType(PLII.SqlTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#parameterDescriptorsList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterDescriptorsList(PLII.ParameterDescriptorsListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#parameterDescriptors}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterDescriptors(PLII.ParameterDescriptorsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#parameterDescriptor}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterDescriptor(PLII.ParameterDescriptorContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#genericEntry}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericEntry(PLII.GenericEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#genericWhen}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericWhen(PLII.GenericWhenContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#genericDescriptor}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericDescriptor(PLII.GenericDescriptorContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#alignAssignInoutConnAttr}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAlignAssignInoutConnAttr(PLII.AlignAssignInoutConnAttrContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#genericAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericAttribute(PLII.GenericAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#defineAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefineAttribute(PLII.DefineAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#aliasAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAliasAttribute(PLII.AliasAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#attributeBound}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributeBound(PLII.AttributeBoundContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#expressionList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionList(PLII.ExpressionListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#ordinalValue}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrdinalValue(PLII.OrdinalValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#defaultSpecification}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultSpecification(PLII.DefaultSpecificationContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#defaultIdentifiers}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultIdentifiers(PLII.DefaultIdentifiersContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#defaultIdentifierPair}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultIdentifierPair(PLII.DefaultIdentifierPairContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#attrExpression}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttrExpression(PLII.AttrExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#attributeName}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributeName(PLII.AttributeNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formatList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatList(PLII.FormatListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formatAItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatAItem(PLII.FormatAItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataFormatItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataFormatItem(PLII.DataFormatItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#controlFormatItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitControlFormatItem(PLII.ControlFormatItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#remoteFormatItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRemoteFormatItem(PLII.RemoteFormatItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#openOptionsGroup}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpenOptionsGroup(PLII.OpenOptionsGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#closeOptionsGroup}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCloseOptionsGroup(PLII.CloseOptionsGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fileAttributes}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFileAttributes(PLII.FileAttributesContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fileAttribute}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFileAttribute(PLII.FileAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dcbEntry}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDcbEntry(PLII.DcbEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#actualParameterList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitActualParameterList(PLII.ActualParameterListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formalParameterList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormalParameterList(PLII.FormalParameterListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#environmentList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnvironmentList(PLII.EnvironmentListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#environmentItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnvironmentItem(PLII.EnvironmentItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#statementReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementReference(PLII.StatementReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#option}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOption(PLII.OptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#builtinFunction}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBuiltinFunction(PLII.BuiltinFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#pseudoVariable}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPseudoVariable(PLII.PseudoVariableContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#statementOptionsGroup}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementOptionsGroup(PLII.StatementOptionsGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataSpecification}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataSpecification(PLII.DataSpecificationContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataSpecificationDataList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataSpecificationDataList(PLII.DataSpecificationDataListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataListItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataListItem(PLII.DataListItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataListDo}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataListDo(PLII.DataListDoContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataListDoItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataListDoItem(PLII.DataListDoItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dataSpecificationFormatList}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataSpecificationFormatList(PLII.DataSpecificationFormatListContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formatItems}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatItems(PLII.FormatItemsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formatItem}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatItem(PLII.FormatItemContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#formatFEP}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatFEP(PLII.FormatFEPContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#scalingFactorCharacter}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScalingFactorCharacter(PLII.ScalingFactorCharacterContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#condition}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCondition(PLII.ConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#procedureOptions}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcedureOptions(PLII.ProcedureOptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#procedureOption}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcedureOption(PLII.ProcedureOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#entryOptions}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEntryOptions(PLII.EntryOptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#entryOption}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEntryOption(PLII.EntryOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#packageOptions}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPackageOptions(PLII.PackageOptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#packageOption}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPackageOption(PLII.PackageOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#beginOptions}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBeginOptions(PLII.BeginOptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#beginOption}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBeginOption(PLII.BeginOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#semi}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSemi(PLII.SemiContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#quotedString}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuotedString(PLII.QuotedStringContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#repeatedStringConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRepeatedStringConstant(PLII.RepeatedStringConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#stringConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringConstant(PLII.StringConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#binaryConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinaryConstant(PLII.BinaryConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#decimalConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDecimalConstant(PLII.DecimalConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#complexConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComplexConstant(PLII.ComplexConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#floatConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatConstant(PLII.FloatConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#integerConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerConstant(PLII.IntegerConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#hexConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHexConstant(PLII.HexConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#bitConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBitConstant(PLII.BitConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#hexBitConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHexBitConstant(PLII.HexBitConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#graphicConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGraphicConstant(PLII.GraphicConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#letter}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLetter(PLII.LetterContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#graphicSymbol}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGraphicSymbol(PLII.GraphicSymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#identifier}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(PLII.IdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#label}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabel(PLII.LabelContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#labelConstant}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabelConstant(PLII.LabelConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fileReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFileReference(PLII.FileReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#conditionReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConditionReference(PLII.ConditionReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#areaReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAreaReference(PLII.AreaReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#locatorReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocatorReference(PLII.LocatorReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#entryReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEntryReference(PLII.EntryReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#taskReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTaskReference(PLII.TaskReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#eventReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEventReference(PLII.EventReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#labelReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabelReference(PLII.LabelReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#pointerReference}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPointerReference(PLII.PointerReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#name}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitName(PLII.NameContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#entryName}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEntryName(PLII.EntryNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#instanceName}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInstanceName(PLII.InstanceNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#labelPrefix}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabelPrefix(PLII.LabelPrefixContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#structureVariable}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStructureVariable(PLII.StructureVariableContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#elementVariable}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitElementVariable(PLII.ElementVariableContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#dimension}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDimension(PLII.DimensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#length}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLength(PLII.LengthContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#level}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLevel(PLII.LevelContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#lowerBound}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLowerBound(PLII.LowerBoundContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#upperBound}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUpperBound(PLII.UpperBoundContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fractionalDigits}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFractionalDigits(PLII.FractionalDigitsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#significantDigits}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSignificantDigits(PLII.SignificantDigitsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#numberOfDigits}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumberOfDigits(PLII.NumberOfDigitsContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#lineNumber}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineNumber(PLII.LineNumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#relativeLine}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRelativeLine(PLII.RelativeLineContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#scalingFactor}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScalingFactor(PLII.ScalingFactorContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#fieldWidth}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldWidth(PLII.FieldWidthContext ctx);
	/**
	 * Visit a parse tree produced by {@link PLII#keywords}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeywords(PLII.KeywordsContext ctx);
}
