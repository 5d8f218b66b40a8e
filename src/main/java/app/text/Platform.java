package app.text;

public interface Platform {

    void repaintArea(int x, int y, int right, int bottom);

    int getTime();

    /**
     * Decodes compressed image bytes starting at srcPos into width*height pixels of dst.
     */
    boolean decodeBlock(byte[] src, int srcOffset, int srcPos, int width, int height, int[] dst, int dstOffset);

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
