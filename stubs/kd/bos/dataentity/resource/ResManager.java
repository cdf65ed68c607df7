/* Stand-in for the host platform's class of the same name: gives the given text, formatted with its arguments where there are any. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        // This stub ignores resourceId and systemType, unlike the platform, which looks the text
        // up by them.
        return args.length == 0 ? description : String.format(description, args);
    }
}
