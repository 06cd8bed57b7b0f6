package com.renritor.jdbc;

/**
 * A JDBC driver that needs the product license to work.
 */
public interface JdbcDriverLicensed {
}
