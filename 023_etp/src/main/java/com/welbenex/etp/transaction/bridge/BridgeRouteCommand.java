/*
 * Carries ROUTE's options under fixed type 48. Each option is a field with a getter and a setter,
 * and stays null or false until a caller sets it. The class does no checking of its own.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * ROUTE.
 */
public class BridgeRouteCommand extends BridgeCommand
{
	/**
	 * Stored by reference, so later changes to the passed Calendar show through getRouteTime.
	 */
	private java.util.Calendar routeTime;
	private boolean nlEom;
	/**
	 * These strings are kept exactly as given, with no trimming or length check.
	 */
	private String logicalDeviceCode;
	private String list;
	private String opClass;
	private String reqId;
	private String title;
	private String errorTerm;

	public BridgeRouteCommand() { super(48); }

	public java.util.Calendar getRouteTime() { return routeTime; }

	public void setRouteTime(java.util.Calendar routeTime) { this.routeTime = routeTime; }

	public boolean isNlEom() { return nlEom; }

	public void setNlEom(boolean nlEom) { this.nlEom = nlEom; }

	public String getLogicalDeviceCode() { return logicalDeviceCode; }

	public void setLogicalDeviceCode(String logicalDeviceCode) { this.logicalDeviceCode = logicalDeviceCode; }

	public String getList() { return list; }

	public void setList(String list) { this.list = list; }

	public String getOpClass() { return opClass; }

	public void setOpClass(String opClass) { this.opClass = opClass; }

	public String getReqId() { return reqId; }

	public void setReqId(String reqId) { this.reqId = reqId; }

	public String getTitle() { return title; }

	public void setTitle(String title) { this.title = title; }

	public String getErrorTerm() { return errorTerm; }

	public void setErrorTerm(String errorTerm) { this.errorTerm = errorTerm; }

}
