package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import util.ImageLoader;

/*
 * ImageGridLoader — 方块图片网格的加载与生成
 *
 *   loadCellImages(): 从 .bin 资源加载网格中每一格的图片
 *   generateBoard():  读取 /dataN.raw 像素数据, 按行着色生成图片, 同时推进 progress
 *   start():          加载网格图片并等待 500ms, 结束时 progress=100, finished=true
 */
public final class ImageGridLoader
{
    public int columns;         // 列数
    public int rows;            // 行数
    public int progress;        // 进度 0~100
    public boolean finished;    // 加载完成标志
    public Image[] cells;       // 图片数组, 按 row * columns + column 存放
    public int size;            // 单格图片边长, 也用于 /dataN.raw 文件名

    /**
     * 初始化网格参数并重置进度
     */
    public final void init(int areaWidth, int areaHeight, int boardHeight, int boardSize, int cellSize, int rowCount,
                           int columnCount, Image[] imageArray) {
        // Only the last four parameters are used. The cells array must hold at least rows *
        // columns images.
        rows = rowCount; // 设置行数
        columns = columnCount; // 设置列数
        cells = imageArray; // 图片数组引用
        size = cellSize; // 单格图片边长
        progress = 0;
        finished = false;
    }

    /**
     * 加载所有格子图片到 cells 数组
     *   - 最后一行使用 over.bin (keepAlpha=true)
     *   - (column+1)*10+(row+1) == 86 的格子使用 box.bin (keepAlpha=true)
     *   - 其余格子使用 box.bin (keepAlpha=false)
     */
    public void loadCellImages() {
        // 逐列加载
        try {
            // The loop runs column by column, but the index row * columns + column always stores
            // images in row order.
            for (int column = 0; column < columns; column++) {
                // 逐行加载
                for (int row = 0; row < rows; row++) {
                    // The last row is tested first, so it always gets over.bin. The 86 case
                    // applies only above it. With fewer than 10 rows, 86 matches only column 7,
                    // row 5 (0-based).
                    if (row == rows - 1) {
                        cells[row * columns + column] = ImageLoader.loadPngStream("/over.bin", true);
                    }
                    else if ((column + 1) * 10 + (row + 1) == 86) {
                        cells[row * columns + column] = ImageLoader.loadPngStream("/box.bin", true);
                    }
                    else {
                        cells[row * columns + column] = ImageLoader.loadPngStream("/box.bin", false);
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * 生成方块图片
     * 读取 /dataN.raw 中每列 size*size 字节的像素数据, 每行使用不同的调色板生成图片
     */
    public void generateBoard()  {
        int width = this.size;
        int height = this.size;
        int cellBytes = height * width;
        // Holds one size * size block per column, placed back to back. For example, size 16 with 7
        // columns gives 256 bytes per cell and 1792 in total.
        byte[] pixels = new byte[cellBytes * columns];
        try {
            InputStream in = this.getClass().getResourceAsStream("/data" + this.size + ".raw");
            for (int index = 0; index < cellBytes * columns; index++) {
                // A missing resource throws here. The catch then leaves the rest of pixels at
                // zero.
                pixels[index] = (byte) in.read();
            }
            in.close();
        }
        catch (Exception e) {
        }
        int color = 0;
        byte[] palette = new byte[48];
        long done = 0L;
        long scale = 100000L;
        // This is fixed-point progress that keeps fractions between cells. With 8 rows and 7
        // columns, step = 10000000 / 56 = 178571. After 56 cells, progress is 99. If rows *
        // columns is 0, this throws ArithmeticException.
        long step = scale * 100L / (rows * columns);
        for (int row = 0; row < rows; row++) {

            switch (row) {
                case 0 -> color = 0xDA2400;
                case 1 -> color = 0xFF9100;
                case 2 -> color = 0x24B600;
                case 3 -> color = 0x486DFF;
                case 4 -> color = 0xE50DD8;
                case 5 -> color = 0xECECEC;
                case 6 -> color = 0x00E5E5;
                default -> color = 0xFFFFFF;
            }
            GameScreen.fillPalette(palette, 0, 10, 0, color);
            GameScreen.fillPalette(palette, 10, 15, color, 0xFFFFFF);
            for (int i = 0; i < columns; i++) {
                // Every row reads the same column blocks at offset i * cellBytes. Rows differ only
                // by their palette colour.
                this.cells[row * columns + i] = CellRenderer.createImage(width, height, 16, pixels, palette, 0, 0, i * cellBytes, 0);
                done += step;
                progress = (int) (done / scale);

            }
        }
        // Truncation leaves progress below 100, so it is forced here. This method never sets
        // finished.
        progress = 100;
    }

    // 加载格子图片 → 等待 500ms → progress=100, finished=true
    public final void start() {
        // 初始化加载进度
        this.progress = 0;
        // 未完成标志
        this.finished = false;
        // 加载格子图片
        try {
            this.loadCellImages();
        }
        catch (Exception e) {
        }
        // 等待 500ms
        try {
            // Waits 500 ms before finished is set. A watcher sees progress at 0 until the pause
            // ends.
            Thread.sleep(500L);
        }
        catch (Exception e) {
        }
        // 加载完成，进度设为 100%
        this.progress = 100;
        // 加载完成标志
        this.finished = true;
    }

}
