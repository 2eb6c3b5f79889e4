package com.welbenex.etp.transaction.bridge;

/**
 * The attach header of a conversation (BUILD/EXTRACT ATTACH).
 */
public class BridgeAttachHeaderControlBlock
{

}
