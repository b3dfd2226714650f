// Stand-in for the android-gif-drawable library: a GIF source (its InputSource), under its obfuscated name.
package pl.droidsonroids.gif;

import java.io.IOException;

public abstract class i {
    /** Opens the source. */
    abstract GifInfoHandle a() throws IOException;
}
