// Stand-in for the host's file-filter framework: the output types an adapter is asked for.
package ag.smaser.trip.filefilter;

public enum AdapterOutputType {
    Html,
    Text
}
