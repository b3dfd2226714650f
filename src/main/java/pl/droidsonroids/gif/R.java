package pl.droidsonroids.gif;

public final class R {


    public static final class attr {
        public static final int freezesAnimation = 0x7f01009b;
        public static final int gifSource = 0x7f010099;
        public static final int isOpaque = 0x7f01009a;
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a GifTextureView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr>
         * <th>Attribute</th>
         * <th>Description</th>
         * </tr>
         * <tr>
         * <td><code>{@link #GifTextureView_gifSource pl.droidsonroids.gif:gifSource}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #GifTextureView_isOpaque pl.droidsonroids.gif:isOpaque}</code></td>
         * <td></td>
         * </tr>
         * </table>
         */
        public static final int[] GifTextureView = {
                0x7f010099, 0x7f01009a
        };
        /**
         * <p>This symbol is the offset where the {@link pl.droidsonroids.gif.R.attr#gifSource}
         * attribute's value can be found in the {@link #GifTextureView} array.
         */
        public static final int GifTextureView_gifSource = 0;
        /**
         * <p>This symbol is the offset where the {@link pl.droidsonroids.gif.R.attr#isOpaque}
         * attribute's value can be found in the {@link #GifTextureView} array.
         */
        public static final int GifTextureView_isOpaque = 1;
        /**
         * Attributes that can be used with a GifView.
         */
        public static final int[] GifView = {
                0x7f01009b, 0x7f01009c, 0x7f01009d
        };
        /**
         * <p>This symbol is the offset where the {@link pl.droidsonroids.gif.R.attr#freezesAnimation}
         * attribute's value can be found in the {@link #GifView} array.
         */
        public static final int GifView_freezesAnimation = 0;
    }
}
