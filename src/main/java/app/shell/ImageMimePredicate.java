/*
 * Matches MIME strings that start with image/; the file chooser uses it to detect image requests.
 */
package app.shell;

import java.util.function.Predicate;

public final class ImageMimePredicate implements Predicate<String> {
    public ImageMimePredicate() {}

    @Override public boolean test(String value) { return value.startsWith("image/"); }
}
