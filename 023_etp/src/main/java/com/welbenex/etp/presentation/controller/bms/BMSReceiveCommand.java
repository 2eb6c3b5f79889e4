package com.welbenex.etp.presentation.controller.bms;

/**
 * A BMS command that receives from the terminal.
 */
public interface BMSReceiveCommand extends BMSCommand
{
}
