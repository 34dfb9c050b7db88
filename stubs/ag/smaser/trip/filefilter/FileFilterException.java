// Stand-in for the host's file-filter framework: the error an adapter throws to the host.
package ag.smaser.trip.filefilter;

public class FileFilterException extends Exception {

    private final FilterReturnCode m_returnCode;

    public FileFilterException(FilterReturnCode returnCode, Throwable cause) {
        this(returnCode, String.valueOf(cause), cause);
    }

    public FileFilterException(FilterReturnCode returnCode, String message, Throwable cause) {
        super(message, cause);
        m_returnCode=returnCode;
    }

    public FilterReturnCode getReturnCode() {
        return m_returnCode;
    }
}
