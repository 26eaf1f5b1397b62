/**
 * Suffixes of the record stores "Cars" + suffix.
 */
final class SlotNames {
    static final String progressSuffix = "Progress";
    static final String carsSuffix = "Cars";
    static final String settingsSuffix = "Settings";
    static final String garageSuffix = "Garage";
    static final String flagsSuffix = "Flags";
    static final String tableSuffix = "Table";
}
