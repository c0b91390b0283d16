package lib;

/** Library class of the ClassPath init parameter */
public class Greeting {
    /**
     * Always returns the same text, so the output shows this class was loaded.
     */
    public static String text() {
        return "Greeting from the ClassPath";
    }
}
