/*
 * Declares the logging contract: levels d, i, w and e, each with four overloads taking a message,
 * a tag and message, a message and exception, or a tag, message and exception.
 */
package ru.beldavo.rtuprototype.common;

public interface LoggerInterface {
    void d(String message);
    void d(String tag, String message);
    void d(String message, Exception e);
    void d(String tag, String message, Exception e);

    void i(String message);
    void i(String tag, String message);
    void i(String message, Exception e);
    void i(String tag, String message, Exception e);

    void w(String message);
    void w(String tag, String message);
    void w(String message, Exception e);
    void w(String tag, String message, Exception e);

    void e(String message);
    void e(String tag, String message);
    void e(String message, Exception e);
    void e(String tag, String message, Exception e);
}
