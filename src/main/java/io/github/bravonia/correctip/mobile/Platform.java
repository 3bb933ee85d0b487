/*
 * Callbacks that let the host configure settings, receive log lines and protect file descriptors.
 */
package io.github.bravonia.correctip.mobile;

public interface Platform {
    long configure(String settingsJSON) throws Exception;
    void log(long level, String message);
    boolean protect(long fd);
}
