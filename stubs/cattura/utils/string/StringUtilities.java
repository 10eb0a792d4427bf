// Stand-in for the host's utilities: string helpers.
package cattura.utils.string;

public final class StringUtilities {
    private StringUtilities() {}

    /** A file- and URL-safe id: every character but letters, digits, '-' and '_' becomes '_'. */
    public static String createSafeID(String text) {
        return text.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
