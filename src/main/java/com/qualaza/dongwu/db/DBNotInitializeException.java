/*
 * Checked exception that only passes its message on to Exception.
 */
package com.qualaza.dongwu.db;

/**
 * 异常说明：数据库没有初始化异常
 */
public class DBNotInitializeException extends Exception {

	public DBNotInitializeException(String message) {
		super(message);
	}
}
