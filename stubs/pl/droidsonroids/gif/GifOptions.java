// Stand-in for the android-gif-drawable library: decoding options.
package pl.droidsonroids.gif;

public class GifOptions {
    char inSampleSize = 1;
    boolean inIsOpaque;
}
