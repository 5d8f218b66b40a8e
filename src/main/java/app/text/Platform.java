package app.text;

public interface Platform {

    void repaintArea(int x, int y, int right, int bottom);

    int getTime();

    /**
     * Decodes the compressed image in length bytes of data from offset into width*height pixels.
     */
    boolean decodeBlock(byte[] data, int offset, int length, int width, int height, int[] pixels, int pixelOffset);

    boolean playSound(String name, boolean skipIfPlaying);

    void exit();

    boolean writeRecord(String name, byte[] data);

    boolean readRecord(String name, byte[] data);

    void sleep(int ms);

    String getLanguage();

    String getPlatformName();

    boolean isSoundSupported();

    String deviceId();

    int defaultSeed();
}
