package com.welbenex.etp.transaction.api;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Narrow environment contract exposing only keyed SQL connection lookup.
 */
public interface TransactionEnvironmentLean {

  /** Returns an sql connection for the specified key. */
  Connection getSqlConnection(String key) throws SQLException;
}
