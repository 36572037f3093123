/*
 * Matches MIME strings that start with image/; the file chooser uses it to detect image requests.
 */
package app.shell;

import java.util.function.Predicate;

public final class ImageMimePredicate implements Predicate {
    public ImageMimePredicate() {}

    @Override public boolean test(Object value) { return ((String) value).startsWith("image/"); }
}
