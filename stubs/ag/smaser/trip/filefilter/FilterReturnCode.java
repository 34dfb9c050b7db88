// Stand-in for the host's file-filter framework: the return codes an adapter reports.
package ag.smaser.trip.filefilter;

public enum FilterReturnCode {
    CouldNotOpen,
    ConversionError
}
