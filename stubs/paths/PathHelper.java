// Stand-in for the image compression library's PathHelper (served by no registry), used here: getFileName.
package paths;

public final class PathHelper {

    private PathHelper() {
    }

    /** The part of the path after its last '/'; null stays null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
