package com.welbenex.epli.dlipp;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link DLIPP}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface DLIPPVisitor<T> extends ParseTreeVisitor<T>
{
	/**
	 * Visit a parse tree produced by {@link DLIPP#compilationUnit}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompilationUnit(DLIPP.CompilationUnitContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#preprocessorUnit}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPreprocessorUnit(DLIPP.PreprocessorUnitContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#nonPreprocessorInput}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNonPreprocessorInput(DLIPP.NonPreprocessorInputContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#passThrough}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPassThrough(DLIPP.PassThroughContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#preprocessorStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPreprocessorStatement(DLIPP.PreprocessorStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#execStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExecStatement(DLIPP.ExecStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#dliStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDliStatement(DLIPP.DliStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#scheduleStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScheduleStatement(DLIPP.ScheduleStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#getUniqueStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetUniqueStatement(DLIPP.GetUniqueStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#getClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetClause(DLIPP.GetClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#preprocessorDirectives}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPreprocessorDirectives(DLIPP.PreprocessorDirectivesContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#lineDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineDirective(DLIPP.LineDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#pageDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPageDirective(DLIPP.PageDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#printDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrintDirective(DLIPP.PrintDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#noPrintDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoPrintDirective(DLIPP.NoPrintDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#commentDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommentDirective(DLIPP.CommentDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#noCommentDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoCommentDirective(DLIPP.NoCommentDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#pushDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPushDirective(DLIPP.PushDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#popDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPopDirective(DLIPP.PopDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#processDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessDirective(DLIPP.ProcessDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#processOptionList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessOptionList(DLIPP.ProcessOptionListContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#processOption}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessOption(DLIPP.ProcessOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#skipDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSkipDirective(DLIPP.SkipDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#constant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstant(DLIPP.ConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#keyword}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeyword(DLIPP.KeywordContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#identifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(DLIPP.IdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#compoundID}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompoundID(DLIPP.CompoundIDContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#simpleID}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimpleID(DLIPP.SimpleIDContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#stringConstant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringConstant(DLIPP.StringConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#hexConstant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHexConstant(DLIPP.HexConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link DLIPP#optws}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptws(DLIPP.OptwsContext ctx);
}
