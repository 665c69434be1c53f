/*
 * Holds two string constants, a key and a message, for thread execution failures.
 */
package kd.mmc.pom.business.threadop;

public class ThreadConsts {
    public static final String THREAD_ERROR_KEY = "threadErrorKey";
    public static final String THREAD_ERROR_INFO = "thread execute failed,isinterrupt.";
}
