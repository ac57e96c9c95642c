package ch.abacus.java.io;

/**
 * <p>
 * A logger allowing for writing info, warning and error messages.
 * </p>
 * 
 */
public interface LoggerWriterInterface extends InfoWriterInterface, WarningWriterInterface, ErrorWriterInterface
{
}
