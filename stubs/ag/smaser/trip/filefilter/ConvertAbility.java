// Stand-in for the host's file-filter framework: an adapter's answer to checkConversion.
package ag.smaser.trip.filefilter;

public enum ConvertAbility {
    Yes,
    No
}
