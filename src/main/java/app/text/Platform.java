package app.text;

public interface Platform {

    void fillRect(int width, int height, int spriteX, int spriteY);

    int getLineHeight();

    /**
     * Decodes compressed image bytes starting at srcPos into width*height pixels of dst.
     */
    boolean decodeBlock(byte[] src, int srcOffset, int srcPos, int width, int height, int[] dst, int dstOffset);

    boolean openResource(String path, boolean exclusive);

    void flush();

    boolean writeRecord(String name, byte[] data);

    boolean readRecord(String name, byte[] data);

    void setColor(int color);

    String getLanguage();

    String getPlatformName();

    boolean isBusy();
}
