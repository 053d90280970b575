package ua.com.tv24.news.util;

import java.util.Random;

public class Const {
	/**
	 * Visitor id sent with the statistics: 16 hex digits, made once per process.
	 */
	public static final String UNIQUE_ID = String.format("%016x", new Random().nextLong());

	/**
	 * The ordinals are the status numbers of the checkLogin answer.
	 */
	public enum LoggedStatus {
		OK, NOT_LOGGED
	}

	/**
	 * The ordinals are the status numbers of the postComment answer.
	 */
	public enum CommentStatus {
		OK, EMPTY_SUMMARY, COARSE_LANGUAGE, NOT_LOGGED
	}
}
