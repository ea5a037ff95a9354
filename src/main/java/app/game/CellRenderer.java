package app.game;

import javax.microedition.lcdui.Image;

/**
 * 调色板图片生成 (CellRenderer)
 * <p>
 * 像素数据每像素一字节, 为调色板索引; 调色板每项 3 字节 RGB。
 */
public final class CellRenderer {

    /**
     * 从 pixels[offset] 起读取 width * height 个索引生成图片。
     * paletteOffset 是调色板的起始字节, transparentIndex 号颜色透明 (方块四角露出底板),
     * 每行像素之后跳过 rowPadding 字节。
     */
    public static Image createImage(int width, int height, int colorCount, byte[] pixels, byte[] palette,
                                    int paletteOffset, int transparentIndex, int offset, int rowPadding) {
        int[] colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            int p = paletteOffset + i * 3;
            colors[i] = 0xff000000 | (palette[p] & 0xff) << 16 | (palette[p + 1] & 0xff) << 8 | palette[p + 2] & 0xff;
        }
        colors[transparentIndex] = 0;
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rgb[y * width + x] = colors[pixels[offset++] & 0xff];
            }
            offset += rowPadding;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }
}
