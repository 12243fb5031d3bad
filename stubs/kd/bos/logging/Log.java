// Stand-in for the ERP platform (not served here): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);
}
