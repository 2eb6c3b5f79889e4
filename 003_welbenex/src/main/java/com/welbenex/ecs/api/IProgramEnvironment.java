package com.welbenex.ecs.api;

import com.welbenex.ecs.ezasoket.EzasoketContext;

/**
 * What a running program sees of its environment: the named values, the condition code, the
 * EXTERNAL items, the modules and the JDBC and JMS connections.
 */
public interface IProgramEnvironment extends IEnvironment {

    /**
     * The condition code of the running program.
     */
    int getCC();

    void setCC(int value);

    Object getExternal(String name);

    IModule getModule(String moduleName);

    Object getJDBCConnection(String name);

    void setJDBCConnection(String name, Object con) throws Exception;

    Object getJMSConnection(String name);

    void setJMSConnection(String name, Object con) throws Exception;

    EzasoketContext getEzasoketContext();

    /**
     * True when the program runs inside the transaction environment.
     */
    boolean isExecutingInTransactionEnvironment();
}
