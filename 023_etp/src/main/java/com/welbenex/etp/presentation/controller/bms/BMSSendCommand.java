package com.welbenex.etp.presentation.controller.bms;

/**
 * A BMS command that sends to the terminal.
 */
public interface BMSSendCommand extends BMSCommand
{
}
