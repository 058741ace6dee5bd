package com.torvavel.vtp.metier.service;

/**
 * Execution directe de SQL.
 */
public interface IJdbcService {

    void execute(String sql);
}
