/*
 * Keeps an off-screen image of the map tiles covering the screen plus two spare tiles each way,
 * and blits it with a sub-tile offset. drawMap repaints the whole buffer for a map offset;
 * scrollTo then moves it incrementally, shifting the buffer by whole tiles with copyArea and
 * redrawing only the exposed columns and rows. The map is indexed map[x][y], tile 0 is empty and
 * other IDs count from 1 through the tile sheet row by row. drawMap should run before scrolling,
 * since it sets sheetColumns and the tile window.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class TileMap {

    /**
     * Remainder of the map offset by the tile size, carrying the offset's sign, so the buffer is
     * drawn up to one tile off the screen edge.
     */
    public int offsetX;
    public int offsetY;

    public int tilesX; // 瓦片列数
    public int tilesY; // 瓦片行数

    public int tileWidth; // 瓦片宽
    public int tileHeight; //瓦片高

    /**
     * Map column and row window currently held in the buffer; the end values are exclusive.
     */
    public int startCol; // 瓦片开始列数
    public int startRow; // 瓦片开始行数

    public int endCol; // 瓦片结束列数
    public int endRow; // 瓦片结束行数

    public Image buffer; //用来绘制瓦片的图像缓冲

    public Graphics graphics;

    int sheetColumns = 0;

    public TileMap(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Two spare tiles cover partial tiles at both edges, e.g. 240/16 + 2 = 17 columns.
        this.tilesX = (iApp.screenWidth / tileWidth) + 2;
        this.tilesY = (iApp.screenHeight / tileHeight) + 2;

        // 绘制瓦片的缓冲
        buffer = Image.createImage(tilesX * tileWidth, tilesY * tileHeight);
        graphics = buffer.getGraphics();

        // 缓冲的偏移（相对于底层）
        offsetX = 0;
        offsetY = 0;

        // 缓冲开始与结束的行号，列号
        startCol = 0;
        startRow = 0;
        endCol = startCol + tilesX;
        endRow = startRow + tilesY;

    }

    public final void drawMap(byte[][] map, int dx, int dy) {

        graphics.setColor(0x181020);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        if (GameCanvas.tileSheet != null) {
            sheetColumns = GameCanvas.tileSheet.getWidth() / tileWidth;
            // Map offsets go negative as the view moves into the map: dx -40 with 16-pixel tiles
            // gives startX -32, startCol 2 and offsetX -8.
            int startX = (dx / tileWidth) * tileWidth;
            int startY = (dy / tileHeight) * tileHeight;
            this.startCol = -(startX / tileWidth);
            this.startRow = -(startY / tileHeight);
            this.endCol = this.startCol + tilesX;
            this.endRow = this.startRow + tilesY;
            int index = 0;
            for (int y = this.startRow; y < this.endRow; ++y) {
                for (int x = this.startCol; x < this.endCol; ++x) {
                    // Cells outside the map keep the background fill.
                    if ((y < map[0].length && x < map.length) && y >= 0 && x >= 0 && (index = map[x][y]) != 0) {
                        // Shifting by 4 multiplies by 16, so sheet and buffer positions assume
                        // 16-pixel tiles; ID 10 with 8 sheet columns is read from (16, 16).
                        graphics.drawRegion(GameCanvas.tileSheet, ((index - 1) % sheetColumns) << 4, ((index - 1) / sheetColumns) << 4, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, (x - this.startCol) << 4, (y - this.startRow) << 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            this.offsetX = dx % this.tileWidth;
            this.offsetY = dy % this.tileHeight;
        } else {
            // With no sheet only the background is drawn, and scrollTo returns early.
            sheetColumns = 8;
        }


    }

    /**
     * 横向滑动
     */
    public final void scrollColumns(byte[][] map, int dx) {



        // dx is the column change: positive moves the content left by dx tiles and redraws the
        // rightmost dx columns, from endCol-1 backward.
        if (dx > 0) {
            int sx = 0;
            int sy = 0;
            graphics.copyArea(dx * tileWidth, 0, (tilesX - dx) * this.tileWidth, tilesY * this.tileHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
            sy = 0;
            sx = (tilesX - 1) * this.tileWidth;
            for (int i = 0; i < dx; i++) {
                // Columns past the map's right edge are skipped, leaving the copied pixels in
                // place.
                if (this.endCol - i > map.length) {
                    sx -= this.tileWidth;
                } else {
                    sy = 0;
                    for (int y = this.startRow; y < this.endRow; y++) {
                        if (y >= 0 && y < map[0].length) {

                            byte tileId = map[this.endCol - i - 1][y];
                            // Each new cell is cleared first so an empty ID doesn't show the
                            // pixels copied there.
                            graphics.setColor(0x181020);
                            graphics.fillRect(sx, sy, this.tileWidth, this.tileHeight);
                            if (tileId != 0) {
                                graphics.drawRegion(GameCanvas.tileSheet, ((tileId - 1) % sheetColumns) << 4, ((tileId - 1) / sheetColumns) << 4, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        sy += this.tileHeight;
                    }
                    sx -= this.tileWidth;
                }
            }
        }
        // Negative dx moves content right and redraws the leftmost columns from startCol forward,
        // skipping columns left of the map.
        if (dx < 0) {
            int sx = 0;
            int sy = 0;

            graphics.copyArea(0, 0, (tilesX + dx) * tileWidth, tilesY * this.tileHeight, -(dx * this.tileWidth), 0, Graphics.TOP | Graphics.LEFT);
            sy = 0;
            sx = 0;
            for (int i = 0, mi = Math.abs(dx); i < mi; i++) {
                if (this.startCol + i < 0) {
                    sx += this.tileWidth;
                } else {
                    sy = 0;
                    for (int y = this.startRow; y < this.endRow; y++) {
                        if (y >= 0 && y < map[0].length) {

                            byte tileId = map[this.startCol + i][y];
                            graphics.setColor(0x181020);
                            graphics.fillRect(sx, sy, this.tileWidth, this.tileHeight);
                            if (tileId != 0) {
                                graphics.drawRegion(GameCanvas.tileSheet, ((tileId - 1) % sheetColumns) << 4, ((tileId - 1) / sheetColumns) << 4, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        sy += this.tileHeight;
                    }
                    sx += this.tileWidth;
                }
            }
        }




    }

    /**
     * 纵向滑动
     */
    public final void scrollRows(byte[][] map, int dy) {

        int sx = 0;
        int sy = 0;
        // Mirrors scrollColumns for rows: positive dy moves content up and redraws the bottom
        // rows, negative moves it down and redraws the top rows.
        if (dy > 0) {
            graphics.copyArea(0, dy * tileHeight, tilesX * tileWidth, (tilesY - dy) * this.tileHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
            sx = 0;
            sy = (tilesY - 1) * this.tileHeight;
            for (int i = 0; i < dy; i++) {
                if (this.endRow - i > map[0].length) {
                    sy -= this.tileHeight;
                } else {
                    sx = 0;
                    for (int x = this.startCol; x < this.endCol; x++) {
                        if (x >= 0 && x < map.length) {

                            byte tileId = map[x][this.endRow - i - 1];
                            graphics.setColor(0x181020);
                            graphics.fillRect(sx, sy, this.tileWidth, this.tileHeight);

                            if (tileId != 0) {
                                graphics.drawRegion(GameCanvas.tileSheet, ((tileId - 1) % sheetColumns) << 4, ((tileId - 1) / sheetColumns) << 4, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        sx += this.tileWidth;
                    }
                    sy -= this.tileHeight;
                }
            }
        }

        if (dy < 0) {

            graphics.copyArea(0, 0, tilesX * this.tileWidth, (tilesY + dy) * tileHeight, 0, -(dy * this.tileHeight), Graphics.TOP | Graphics.LEFT);
            sx = 0;
            sy = 0;
            for (int i = 0, mi = Math.abs(dy); i < mi; i++) {
                if (this.startRow + i < 0) {
                    sy += this.tileHeight;
                } else {
                    sx = 0;
                    for (int x = this.startCol; x < this.endCol; x++) {
                        if (x >= 0 && x < map.length) {

                            byte tileId = map[x][this.startRow + i];
                            graphics.setColor(0x181020);
                            graphics.fillRect(sx, sy, this.tileWidth, this.tileHeight);

                            if (tileId != 0) {
                                graphics.drawRegion(GameCanvas.tileSheet, ((tileId - 1) % sheetColumns) << 4, ((tileId - 1) / sheetColumns) << 4, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        sx += this.tileWidth;
                    }
                    sy += this.tileHeight;
                }
            }
        }
    }

    /**
     * 滚动到指定点
     */
    public final synchronized void scrollTo(byte[][] map, int dx, int dy) {

        if (GameCanvas.tileSheet == null) {
            return;
        }

        // Computed before startCol and startRow are replaced, so segx and segy are the whole-tile
        // moves since the last draw or scroll.
        int offCol = -(dx / tileWidth);
        int offRow = -(dy / tileHeight);

        int segx = offCol - this.startCol;
        int segy = offRow - this.startRow;

        this.offsetX = dx % this.tileWidth;
        this.offsetY = dy % this.tileHeight;

        startCol = -(dx / this.tileWidth);
        endCol = this.startCol + tilesX;
        try {
            // Columns are shifted while startRow and endRow still describe the buffer's rows; rows
            // are then updated and shifted over the new column window.
            scrollColumns(map, segx);

        } catch (Exception e) {

            // An exception in one direction is logged with its shift count, and the other
            // direction still runs.
            System.out.println(" segx  " + segx);
            System.out.println(e);

        }

        startRow = -(dy / this.tileHeight);
        endRow = this.startRow + tilesY;
        try {
            scrollRows(map, segy);
        } catch (Exception e) {

            System.out.println(" segy  " + segy);
            System.out.println(e);

        }

    }

    /**
     * Anchor 0 places the buffer's top-left at the offset, so partial tiles hang off the screen
     * edges.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.buffer, this.offsetX, this.offsetY, 0);
    }
}
