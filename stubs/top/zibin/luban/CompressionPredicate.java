/** Small replacement for Luban's CompressionPredicate (not served): decides which paths get compressed. */
package top.zibin.luban;

public interface CompressionPredicate {

    /** True to compress the file at path; false hands it back as it is. */
    boolean apply(String path);
}
