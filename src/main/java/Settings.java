/**
 * User settings that are kept in the config record.
 */
final class Settings {
    /**
     * Direction of the rotated (buffered) mode: 0 rotates left (transform 5), any other value
     * right (6).
     */
    static int rotation = 0;
}
