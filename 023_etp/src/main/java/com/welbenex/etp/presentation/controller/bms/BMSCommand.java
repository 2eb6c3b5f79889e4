package com.welbenex.etp.presentation.controller.bms;

/**
 * A BMS command; its type is the number BMSController.createBMSCommand makes it for.
 */
public interface BMSCommand
{
	public int getType();
}
