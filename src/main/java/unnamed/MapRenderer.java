/*
 * Loads a numbered map's layout and object files into the shared GroupData and draws it through a
 * tile buffer one tile wider and taller than the view. loadMap reads both files, then parses them
 * into map.grid and the object tables, then loads tile and object images. initBuffer must run
 * after that, since it reads map.kind, map.level, map.grid and map.portrait. After that, scrollBy
 * redraws only the tile strips that a move exposes, and paint copies the buffer to the screen in
 * up to four pieces before drawing transition points and objects. getPassability and getTriggerAt
 * turn pixel positions into 16-pixel tile cells and look them up in the same tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图渲染和地图数据加载模块
 * 负责地图瓦片缓冲绘制、滚动渲染、地图文件解析、以及通行性判定
 */
public final class MapRenderer {

    // === 地图文件数据 ===
    public static byte[] mapData = null;         // 地图瓦片数据文件
    /**
     * Raw bytes of the object file, parsed by loadObjectData; static, so all instances share the
     * last map read.
     */
    public static byte[] objectData = null;      // 地图对象配置文件
    public static byte[] extraData = null;       // 额外扩展数据文件

    // === 视图和缓冲区尺寸 ===
    public int offsetX;          // 视图屏幕偏移X
    /**
     * Added to the screen position of each buffer piece in paint; transition points and objects
     * are placed from scrollX/scrollY alone.
     */
    public int offsetY;          // 视图屏幕偏移Y
    /**
     * Starts as the screen width, is cut down to a whole number of tiles, and is capped at the map
     * width.
     */
    public int viewWidth;        // 视图宽度（像素）
    /**
     * Starts as the screen height, is rounded up to a whole number of tiles, and is capped at
     * mapPixelHeight.
     */
    public int viewHeight;       // 视图高度（像素）
    /**
     * Derived in initBuffer as viewWidth / tileWidth; scrollBy uses it to pick the edge column to
     * refresh.
     */
    private int viewTileCols;    // 视图可显示瓦片列数
    private int viewTileRows;    // 视图可显示瓦片行数

    // === 滚动和渲染参数 ===
    public int scrollX;          // 地图水平滚动偏移（像素）
    public int scrollY;          // 地图垂直滚动偏移（像素）

    // === 缓冲区参数 ===
    public Image bufferImage;    // 地图缓冲图像
    public Graphics bufferGraphics; // 缓冲区的 Graphics 对象
    /**
     * Set to 16 in initBuffer, but getPassability, getTriggerAt and drawTelpoints use a literal
     * 16, so all of them must change together.
     */
    public int tileWidth;        // 单个瓦片宽度（像素，通常为 16）
    public int tileHeight;       // 单个瓦片高度（像素，通常为 16）
    /**
     * bufferTileCols * tileWidth; paint uses it to find where the buffer wraps horizontally.
     */
    public int bufferWidth;      // 缓冲区宽度（像素，包含额外一行/列瓦片）
    public int bufferHeight;     // 缓冲区高度（像素）
    public int bufferTileCols;   // 缓冲区可容纳瓦片列数
    public int bufferTileRows;   // 缓冲区可容纳瓦片行数
    /**
     * mapCols * tileWidth; scrollBy keeps scrollX + viewWidth within this value.
     */
    public int mapPixelWidth;    // 整张地图像素宽度
    /**
     * Padded by the same amount that rounds viewHeight up, so the rounded view can still scroll to
     * the bottom edge.
     */
    public int mapPixelHeight;   // 整张地图像素高度
    /**
     * Copied from map.kind, which loadMapData reads as the grid's column count.
     */
    public int mapCols;          // 地图瓦片列数
    public int mapRows;          // 地图瓦片行数

    // === 内部计算变量 ===
    private int bufferOffsetX;   // 缓冲区X偏移（像素）
    /**
     * Vertical wrap point inside bufferImage; paint starts its top pieces at this row.
     */
    private int bufferOffsetY;   // 缓冲区Y偏移（像素）
    private int bufferTileColStart; // 缓冲区起始瓦片列
    private int bufferTileRowStart; // 缓冲区起始瓦片行
    /**
     * scrollX after Fonts.clamp with the bounds 0 and mapPixelWidth; it is divided by tileWidth to
     * get mapTileCol.
     */
    private int clampedPixelX;      // 裁剪后X坐标（像素）
    private int clampedPixelY;      // 裁剪后Y坐标（像素）
    /**
     * Shared between the scroll directions: the vertical strip reuses it, and the horizontal strip
     * reuses mapTileRow, from their last update.
     */
    private int mapTileCol;         // 裁剪后地图瓦片列
    private int mapTileRow;         // 裁剪后地图瓦片行
    // === 加载状态 ===
    private static boolean loaded = false;  // 地图是否已加载完成

    /**
     * Set by loadMap only after both files are read, and before they are parsed; it stays -1 until
     * the first such read.
     */
    public static short currentMapId = -1;

    // 地图数据（由 loadMap() 填充）
    public GroupData map = GroupData.getInstance();

    /**
     * Loaded on the first drawTelpoints call and kept for later frames.
     */
    public Image telpointImage; // 传送点图片

    /**
     * 初始化地图缓冲区和渲染参数
     */
    public final void initBuffer() {
        // Recomputes every size from the screen and the loaded map, so it must run again after
        // each loadMap.
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewWidth = ScreenSize.width;
        this.viewHeight = ScreenSize.height;
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.mapCols = this.map.kind;
        this.mapRows = this.map.level;
        // Example: with a 200-pixel screen height, 200 % 16 = 8, so 8 pixels are added; a 10-row
        // map gives 160 + 8 = 168.
        this.mapPixelWidth = this.mapCols * this.tileWidth;
        // 对齐到瓦片大小
        this.mapPixelHeight = this.mapRows * this.tileHeight
                + (this.viewHeight % this.tileHeight > 0
                ? this.tileHeight - this.viewHeight % this.tileHeight : 0);
        // 视图尺寸对齐到瓦片边界
        this.viewWidth -= this.viewWidth % this.tileWidth;
        // Example: a 200-pixel height becomes 200 + (16 - 8) = 208.
        this.viewHeight = this.viewHeight % this.tileHeight > 0
                ? this.viewHeight + (this.tileHeight - this.viewHeight % this.tileHeight)
                : this.viewHeight;
        // If the view plus one spare tile would pass the map edge, the view becomes the whole map
        // width; e.g. a 160-pixel map with a 176-pixel view gives 160.
        if (this.viewWidth + tileWidth > this.mapPixelWidth) this.viewWidth = this.mapPixelWidth;
        // Continuing the example: 208 + 16 > 168, so viewHeight becomes 168, and viewTileRows
        // becomes 10.
        if (this.viewHeight + this.tileHeight > this.mapPixelHeight) this.viewHeight = this.mapPixelHeight;
        this.viewTileCols = this.viewWidth / this.tileWidth;
        this.viewTileRows = this.viewHeight / this.tileHeight;
        // 缓冲区比视图大一行一列
        this.bufferTileCols = this.viewTileCols + 1;
        this.bufferTileRows = this.viewTileRows + 1;
        this.bufferWidth = this.bufferTileCols * this.tileWidth;
        this.bufferHeight = this.bufferTileRows * this.tileHeight;
        // References to the old buffer are dropped before System.gc() so its memory can be
        // reclaimed before the new image is allocated.
        this.bufferImage = null;
        this.bufferGraphics = null;
        System.gc();
        this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        // Colour 0 is black, so cells that are never drawn stay black.
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        // 初始化坐标
        this.bufferOffsetX = 0;
        this.bufferOffsetY = 0;
        this.bufferTileColStart = 0;
        this.bufferTileRowStart = 0;
        this.clampedPixelX = 0;
        this.clampedPixelY = 0;
        this.mapTileCol = 0;
        this.mapTileRow = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        loaded = false;
        // 绘制初始地图
        if (this.map.portrait != null) {
            for (int row = 0; row < bufferTileRows & row < this.map.level; ++row) {
                for (int col = 0; col < bufferTileCols & col < this.map.kind; ++col) {
                    // Each grid cell holds both a tile index and a mirror flag, which the Fonts
                    // helpers split out.
                    byte tile = Fonts.getTileIndex(this.map.grid[row][col]);
                    boolean mirror = Fonts.isMirrored(this.map.grid[row][col]);
                    Fonts.drawTile(this.bufferGraphics, this.map.portrait,
                            tile, col * this.tileWidth, row * this.tileHeight, mirror);
                }
            }
        }
    }

    /**
     * The tile sheet is named after the number passed in (loadMap passes map.count), and one
     * object image is loaded per name read into map.positions.
     */
    private void loadTileImages(int mapId, short[] tileNames) {
        this.map.portrait = Fonts.loadImage(new StringBuffer("map/").append(mapId).toString());
        this.map.portraits = new Image[this.map.owner];
        for (byte i = 0; i < this.map.portraits.length; ++i)
            this.map.portraits[i] = Fonts.loadImage(new StringBuffer("map/").append(tileNames[i]).toString());
    }

    /**
     * 地图滚动
     */
    public final void scrollBy(int dx, int dy) {
        // Step 1 keeps the move inside the map, and step 2 redraws the newly exposed horizontal
        // and vertical strips.
        int unusedA = 0;
        int unusedB = 0;
        // clamp dx/dy so we don't scroll beyond map edges
        if (this.scrollX + dx < 0) dx = 0 - this.scrollX;
        else if (this.scrollX + dx + this.viewWidth > this.mapPixelWidth) dx = this.mapPixelWidth - (this.scrollX + this.viewWidth);
        if (this.scrollY + dy < 0) dy = 0 - this.scrollY;
        else if (this.scrollY + dy + this.viewHeight > this.mapPixelHeight) dy = this.mapPixelHeight - (this.scrollY + this.viewHeight);
        // The scroll is committed before redrawing so the strip positions come from the new
        // offset.
        this.scrollX += dx;
        this.scrollY += dy;
        // horizontal scroll
        if (dx != 0) {
            // dir sets which side of the buffer receives the new columns.
            int dir = dx < 0 ? -1 : 1;
            int absDx;
            // One column per full tile moved plus one for the partial tile, capped at the whole
            // buffer: dx 4 gives 1, dx 40 gives 3, and a long jump redraws every column.
            int stepCount = (absDx = Math.abs(dx)) / this.tileWidth + 1 < this.bufferTileCols
                    ? absDx / this.tileWidth + 1 : this.bufferTileCols;
            this.clampedPixelX = Fonts.clamp(this.scrollX, 0, this.mapPixelWidth);
            this.bufferOffsetX = Fonts.clamp(this.scrollX, 0, this.bufferWidth);
            this.mapTileCol = Fonts.clamp(this.clampedPixelX / this.tileWidth, 0, this.mapCols);
            this.bufferTileColStart = Fonts.clamp(this.bufferOffsetX / this.tileWidth, 0, this.bufferTileCols);
            // The second argument is viewTileCols when moving right and 0 when moving left, which
            // picks the edge column that the strip starts from.
            int startCol = Fonts.clamp(this.mapTileCol, dir > 0 ? this.viewTileCols : 0, this.mapCols);
            int startRow = Fonts.clamp(this.mapTileRow, 0, this.mapRows);
            int destCol = Fonts.clamp(this.bufferTileColStart, dir > 0 ? this.viewTileCols : 0, this.bufferTileCols);
            int destRow = Fonts.clamp(this.bufferTileRowStart, 0, this.bufferTileRows);
            if (stepCount != 0) {
                // Each step is one column, stepping back by -dir * step from the starting edge;
                // each line is one buffer row. The tile index and the mirror flag come from the
                // same grid cell.
                for (int step = 0; step < stepCount; ++step)
                    for (int line = 0; line < this.bufferTileRows; ++line)
                        Fonts.drawTile(this.bufferGraphics, this.map.portrait,
                                Fonts.getTileIndex(this.map.grid[Fonts.clamp(startRow, line, this.mapRows)][Fonts.clamp(startCol, -dir * step, this.mapCols)]),
                                Fonts.clamp(destCol, -dir * step, this.bufferTileCols) * this.tileWidth,
                                Fonts.clamp(destRow, line, this.bufferTileRows) * this.tileHeight,
                                Fonts.isMirrored(this.map.grid[Fonts.clamp(startRow, line, this.mapRows)][Fonts.clamp(startCol, -dir * step, this.mapCols)]));
            }
        }
        // vertical scroll
        if (dy != 0) {
            // Same scheme as the horizontal strip, with rows and columns swapped.
            int dir = dy < 0 ? -1 : 1;
            int absDy;
            // For example, dy 20 gives 20 / 16 + 1 = 2 rows, capped at bufferTileRows.
            int stepCount = (absDy = Math.abs(dy)) / this.tileHeight + 1 < this.bufferTileRows
                    ? absDy / this.tileHeight + 1 : this.bufferTileRows;
            this.clampedPixelY = Fonts.clamp(this.scrollY, 0, this.mapPixelHeight);
            this.bufferOffsetY = Fonts.clamp(this.scrollY, 0, this.bufferHeight);
            this.mapTileRow = Fonts.clamp(this.clampedPixelY / this.tileHeight, 0, this.mapRows);
            this.bufferTileRowStart = Fonts.clamp(this.bufferOffsetY / this.tileHeight, 0, this.bufferTileRows);
            // viewTileRows when moving down and 0 when moving up selects the edge row to refresh.
            int startRow = Fonts.clamp(this.mapTileRow, dir > 0 ? this.viewTileRows : 0, this.mapRows);
            int startCol = Fonts.clamp(this.mapTileCol, 0, this.mapCols);
            int destRow = Fonts.clamp(this.bufferTileRowStart, dir > 0 ? this.viewTileRows : 0, this.bufferTileRows);
            int destCol = Fonts.clamp(this.bufferTileColStart, 0, this.bufferTileCols);
            if (stepCount != 0) {
                for (int step = 0; step < stepCount; ++step)
                    for (int line = 0; line < this.bufferTileCols; ++line)
                        Fonts.drawTile(this.bufferGraphics, this.map.portrait,
                                Fonts.getTileIndex(this.map.grid[Fonts.clamp(startRow, -dir * step, this.mapRows)][Fonts.clamp(startCol, line, this.mapCols)]),
                                Fonts.clamp(destCol, line, this.bufferTileCols) * this.tileWidth,
                                Fonts.clamp(destRow, -dir * step, this.bufferTileRows) * this.tileHeight,
                                Fonts.isMirrored(this.map.grid[Fonts.clamp(startRow, -dir * step, this.mapRows)][Fonts.clamp(startCol, line, this.mapCols)]));
            }
        }
    }

    /**
     * 绘制地图和地图对象到屏幕
     */
    public final void paint(Graphics gfx) {
        // The buffer wraps at (bufferOffsetX, bufferOffsetY), so the view is stitched from up to
        // four rectangles.
        int screenOffsetX = 0;
        int screenOffsetY = 0;
        // the wrapping buffer is split into up to 4 regions on screen
        screenOffsetX = (this.bufferWidth - this.bufferOffsetX <= this.viewWidth ? this.bufferWidth - this.bufferOffsetX : this.viewWidth);
        screenOffsetY = (this.bufferHeight - this.bufferOffsetY <= this.viewHeight ? this.bufferHeight - this.bufferOffsetY : this.viewHeight);
        int leftoverX = this.viewWidth - screenOffsetX;
        int leftoverY = this.viewHeight - screenOffsetY;
        // first quadrant
        if (screenOffsetX > 0 && screenOffsetY > 0)
            drawImageClipped(gfx, this.bufferImage, this.bufferOffsetX, this.bufferOffsetY,
                    screenOffsetX, screenOffsetY, this.offsetX + 0, this.offsetY + 0);
        // second quadrant
        if (leftoverX > 0 && leftoverY > 0)
            drawImageClipped(gfx, this.bufferImage, 0, 0,
                    leftoverX, leftoverY, this.offsetX + screenOffsetX, this.offsetY + screenOffsetY);
        // third quadrant
        if (screenOffsetX > 0 && leftoverY > 0)
            drawImageClipped(gfx, this.bufferImage, this.bufferOffsetX, 0,
                    screenOffsetX, leftoverY, this.offsetX + 0, this.offsetY + screenOffsetY);
        // fourth quadrant
        if (leftoverX > 0 && screenOffsetY > 0)
            drawImageClipped(gfx, this.bufferImage, 0, this.bufferOffsetY,
                    leftoverX, screenOffsetY, this.offsetX + screenOffsetX, this.offsetY + 0);
        // draw transition points
        drawTelpoints(gfx);
        // draw map objects
        short objectCount = this.map.total;
        for (int i = 0; i < objectCount; ++i) {
            // only type 0 objects are drawn here
            if (this.map.tagsC[i] == 0 && Fonts.overlaps(
                    this.map.timesA[i], this.map.timesB[i],
                    this.map.tagsA[i], this.map.tagsB[i],
                    this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                // The clip limits the object to its own rectangle; the image chosen by scoresA is
                // shifted up-left by scoresB and scoresC, so only that part of it shows.
                gfx.setClip(this.map.timesA[i] - this.scrollX, this.map.timesB[i] - this.scrollY,
                        this.map.tagsA[i], this.map.tagsB[i]);
                gfx.drawImage(this.map.portraits[this.map.scoresA[i]],
                        this.map.timesA[i] - this.scrollX - this.map.scoresB[i],
                        this.map.timesB[i] - this.scrollY - this.map.scoresC[i], 20);
            }
        }
        // The object loop leaves a narrow clip set, so the full screen clip is restored for
        // whatever draws next.
        gfx.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    }

    /**
     * 加载地图数据文件（地图布局数据）
     */
    private void loadMapData(boolean load) throws IOException {
        // With load false the current grid is kept unchanged.
        if (load) {
            // DataFiles.init runs before each stream is opened from the cached bytes.
            DataFiles.init();
            DataInputStream dis;
            dis = DataFiles.openStream(mapData);
            // The first header byte is read and discarded; after it come columns (kind), rows
            // (level) and the tile sheet number (count).
            dis.readByte();
            this.map.kind = dis.readByte();
            this.map.level = dis.readByte();
            this.map.count = Fonts.readShort(dis);
            this.map.grid = new short[this.map.level][this.map.kind];
            for (int row = 0; row < this.map.level; ++row)
                for (int col = 0; col < this.map.kind; ++col) {
                    // readByte is signed, so negative values are masked back to 0..255; e.g. -1
                    // (0xFF) becomes 255.
                    this.map.grid[row][col] = dis.readByte();
                    if (this.map.grid[row][col] < 0)
                        this.map.grid[row][col] = (short)(this.map.grid[row][col] & 0xff);
                }
            dis.close();
        }
    }

    /**
     * 加载地图对象数据文件
     */
    private void loadObjectData(boolean load) throws IOException {
        if (load) {
            DataFiles.init();
            DataInputStream dis = DataFiles.openStream(objectData);
            // These counters are increased while parsing, so they must start at zero for each
            // file.
            this.map.count2 = 0;
            this.map.state = 0;
            this.map.subType = 0;
            // Three header bytes are skipped before the title.
            dis.readByte();
            dis.readByte();
            dis.readByte();
            this.map.title = Fonts.readString(dis);
            // Five counts follow: objects, blocking cells, the third table, transition points, and
            // object image names.
            this.map.total = dis.readByte();
            this.map.mode = dis.readByte();
            this.map.phase = dis.readByte();
            this.map.subMode = dis.readByte();
            this.map.owner = dis.readByte();
            if (this.map.total > 0) {
                this.map.scoresA = new short[this.map.total];
                this.map.scoresB = new short[this.map.total];
                this.map.scoresC = new short[this.map.total];
                this.map.tagsA = new byte[this.map.total];
                this.map.tagsB = new byte[this.map.total];
                this.map.timesA = new short[this.map.total];
                this.map.timesB = new short[this.map.total];
                this.map.tagsC = new byte[this.map.total];
                for (int i = 0; i < this.map.total; ++i) {
                    this.map.scoresA[i] = Fonts.readShort(dis);
                    this.map.scoresB[i] = Fonts.readShort(dis);
                    this.map.scoresC[i] = Fonts.readShort(dis);
                    this.map.tagsA[i] = dis.readByte();
                    this.map.tagsB[i] = dis.readByte();
                    this.map.timesA[i] = Fonts.readShort(dis);
                    this.map.timesB[i] = Fonts.readShort(dis);
                    this.map.tagsC[i] = dis.readByte();
                    // Type-1 objects are counted here so their compact arrays can be sized before
                    // the second pass.
                    if (this.map.tagsC[i] == 1) ++this.map.count2;
                }
                this.map.timesC = new short[this.map.count2];
                this.map.timesD = new short[this.map.count2];
                this.map.costsA = new short[this.map.count2];
                this.map.costsB = new short[this.map.count2];
                this.map.costsC = new short[this.map.count2];
                this.map.dirsA = new byte[this.map.count2];
                this.map.dirsB = new byte[this.map.count2];
                // j indexes the compact arrays; only type-1 objects are copied into them, in file
                // order.
                byte j = 0;
                for (int i = 0; i < this.map.total; ++i) {
                    if (this.map.tagsC[i] == 1) {
                        this.map.timesC[j] = this.map.scoresA[i];
                        this.map.timesD[j] = this.map.scoresB[i];
                        this.map.costsA[j] = this.map.scoresC[i];
                        this.map.dirsA[j] = this.map.tagsA[i];
                        this.map.dirsB[j] = this.map.tagsB[i];
                        this.map.costsB[j] = this.map.timesA[i];
                        this.map.costsC[j] = this.map.timesB[i];
                        ++j;
                    }
                }
            }
            // Each record's short value is replaced by its index in a 20-slot table of distinct
            // values. Example: values 7, 9, 7 fill xs with 7, 9 and leave ys as 0, 1, 0. colors
            // and flags are the column and row that getPassability blocks.
            if (this.map.mode > 0) {
                this.map.xs = new short[20];
                this.map.dataBytes = new byte[this.map.mode];
                this.map.ys = new short[this.map.mode];
                this.map.colors = new byte[this.map.mode];
                this.map.flags = new byte[this.map.mode];
                int j;
                for (int i = 0; i < this.map.mode; ++i) {
                    j = 1;
                    this.map.dataBytes[i] = dis.readByte();
                    this.map.ys[i] = Fonts.readShort(dis);
                    this.map.colors[i] = dis.readByte();
                    this.map.flags[i] = dis.readByte();
                    this.map.group = this.map.subType;
                    for (byte k = 0; k < this.map.xs.length; ++k)
                        if (this.map.xs[k] == this.map.ys[i]) {
                            j = 0;
                            this.map.group = k;
                        }
                    if (j != 0) {
                        this.map.xs[this.map.subType] = this.map.ys[i];
                        ++this.map.subType;
                    }
                    this.map.ys[i] = (short)this.map.group;
                }
            }
            // Same deduplication as above, using hpValues as the table and map.state as its fill
            // count.
            if (this.map.phase > 0) {
                this.map.hpValues = new short[20];
                this.map.mpValues = new short[this.map.phase];
                this.map.nameIndices = new byte[this.map.phase];
                this.map.auxA = new byte[this.map.phase];
                int j;
                for (int i = 0; i < this.map.phase; ++i) {
                    j = 1;
                    this.map.mpValues[i] = Fonts.readShort(dis);
                    this.map.nameIndices[i] = dis.readByte();
                    this.map.auxA[i] = dis.readByte();
                    this.map.group = this.map.state;
                    for (byte k = 0; k < this.map.hpValues.length; ++k)
                        if (this.map.hpValues[k] == this.map.mpValues[i]) {
                            j = 0;
                            this.map.group = k;
                        }
                    if (j != 0) {
                        this.map.hpValues[this.map.state] = this.map.mpValues[i];
                        ++this.map.state;
                    }
                    this.map.mpValues[i] = (short)this.map.group;
                }
            }
            // Each transition point is a tile column and row followed by four skipped bytes;
            // getTriggerAt and drawTelpoints read these two arrays.
            if (this.map.subMode > 0) {
                this.map.auxB = new byte[this.map.subMode];
                this.map.auxC = new byte[this.map.subMode];
                for (int i = 0; i < this.map.subMode; ++i) {
                    this.map.auxB[i] = dis.readByte(); // transition point x
                    this.map.auxC[i] = dis.readByte(); // transition point y
                    dis.skip(4);
                }
            }
            // One short per object image; loadTileImages uses them as file names.
            if (this.map.owner > 0) {
                this.map.positions = new short[this.map.owner];
                for (int i = 0; i < this.map.owner; ++i)
                    this.map.positions[i] = Fonts.readShort(dis);
            }
            dis.close();
        }
        // Computed even when load is false, from the current counts. Example: phase 2, mode 3,
        // count2 1 gives 2 + 3 + 1 + 3 + 20 = 29, and then 30.
        this.map.typeId = (byte)(this.map.phase + this.map.mode + this.map.count2 + 3 + 20);
        this.map.typeId += (byte)1;
    }

    /**
     * 加载完整地图（地图数据 + 对象数据 + 贴图）
     */
    public final void loadMap(short mapId) {
        String idStr;
        // format map ID with leading zeros
        if (mapId / 1000 > 0) idStr = new StringBuffer().append(mapId).toString();
        else if (mapId / 100 > 0) idStr = new StringBuffer("0").append(mapId).toString();
        else if (mapId / 10 > 0) idStr = new StringBuffer("00").append(mapId).toString();
        else idStr = new StringBuffer("000").append(mapId).toString();
        // Both files are read before either parser runs, so the layout parser and the object
        // parser see the same map.
        try {
            // The shipped files nk/NNNN.map and nk/NNNN.mdp of this map are the bytes both readers parse.
            String[] files = getMapFileNames(mapId);
            mapData = DataFiles.getInstance().readBytes(files[0]);
            objectData = DataFiles.getInstance().readBytes(files[1]);
            currentMapId = mapId;
            this.loadMapData(true);
            this.loadObjectData(true);
        } catch (IOException ex) {
            IOException error = ex;
            ex.printStackTrace();
        }
        // Runs even after an IOException, with whatever map.count and map.positions hold at that
        // point.
        this.loadTileImages(this.map.count, this.map.positions);
    }

    /**
     * 获取地图文件名字符串数组 [0]=地图文件名, [1]=对象文件名
     */
    public static String[] getMapFileNames(short mapId) {
        // Pads the id to four digits: 5 gives "0005" and 42 gives "0042"; ids of 1000 or more are
        // used as they are.
        String idStr;
        if (mapId / 1000 > 0) idStr = new StringBuffer().append(mapId).toString();
        else if (mapId / 100 > 0) idStr = new StringBuffer("0").append(mapId).toString();
        else if (mapId / 10 > 0) idStr = new StringBuffer("00").append(mapId).toString();
        else idStr = new StringBuffer("000").append(mapId).toString();
        // Index 0 is the layout file and index 1 is the object file; loadMap depends on this
        // order.
        String[] fileNames = new String[2];
        fileNames[0] = new StringBuffer("nk/").append(idStr).append(".map").toString();
        fileNames[1] = new StringBuffer("nk/").append(idStr).append(".mdp").toString();
        return fileNames;
    }

    /**
     * 获取像素坐标 (x,y) 处的通行性
     * @return -2 越界, -1 阻挡, 1 可通行
     */
    public final byte getPassability(int x, int y) {
        // Out-of-map positions return -2 before any array access, so the grid is only indexed
        // inside its bounds.
        if (y < 0 || y >= this.map.level * 16
                || x < 0 || x >= this.map.kind * 16) return -2;
        // Example: x 40, y 70 gives column 2, row 4.
        int col = x / 16;
        int row = y / 16;
        // A cell is blocked either by its tile flag or by being listed in the blocking-cell table.
        if (Fonts.isBlocking(this.map.grid[row][col])) return -1;
        for (byte i = 0; i < this.map.mode; ++i)
            if (col == this.map.colors[i] && row == this.map.flags[i]) return -1;
        return 1;
    }

    /**
     * 获取地图传送点ID
     */
    public final byte getTriggerAt(int x, int y) {
        // There is no bounds check; Java division truncates toward zero, so x from -15 to 15 all
        // give column 0.
        int row = y / 16;
        int col = x / 16;
        for (byte i = 0; i < this.map.subMode; ++i) {
            // Returns 100 plus the point's index, e.g. 102 for the third point, or -1 when no
            // point is on that cell.
            if (col == this.map.auxB[i] && row == this.map.auxC[i])
                return (byte)(100 + i);
        }
        return -1;
    }

    /**
     * 卸载当前地图数据
     */
    public final void unload() {
        // Only the tables listed here are released. grid, portraits and the per-object arrays that
        // paint reads stay set, along with auxB and auxC.
        this.map.positions = null;
        this.map.dataBytes = null;
        this.map.xs = null;
        this.map.mpValues = null;
        this.map.hpValues = null;
        this.map.nameIndices = null;
        this.map.auxA = null;
        this.map.timesD = null;
        this.map.costsA = null;
        this.map.timesC = null;
        this.map.costsB = null;
        this.map.costsC = null;
        this.map.dirsA = null;
        this.map.dirsB = null;
        this.map.ys = null;
        loaded = false;
        System.gc();
    }

    /**
     * 绘制地图上的传送点
     */
    private void drawTelpoints(Graphics gfx) {
        // The image is loaded once and reused on later frames.
        if (this.telpointImage == null) this.telpointImage = Fonts.loadImage("telpoint");
        // Resets to the full screen clip so no earlier clip cuts off the markers.
        gfx.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        for (byte i = 0; i < this.map.subMode; ++i) {
            // Tile cells become pixels; each marker is tested as 16 by 32 pixels against the view
            // and placed relative to the scroll.
            short pixelX = (short)(this.map.auxB[i] * 16);
            short pixelY = (short)(this.map.auxC[i] * 16);
            if (Fonts.overlaps(pixelX, pixelY, 16, 32,
                    this.scrollX, this.scrollY, this.viewWidth, this.viewHeight))
                gfx.drawImage(this.telpointImage, pixelX - this.scrollX, pixelY - this.scrollY, 20);
        }
    }

    /**
     * 裁剪绘制地图图像的统一方法
     */
    private static void drawImageClipped(Graphics gfx, Image img,
                                          int srcX, int srcY, int srcW, int srcH,
                                          int destX, int destY) {
        // The caller's clip is saved and restored, so each buffer piece leaves the clip as it
        // found it.
        int oldX = gfx.getClipX();
        int oldY = gfx.getClipY();
        int oldW = gfx.getClipWidth();
        int oldH = gfx.getClipHeight();
        gfx.setClip(destX, destY, srcW, srcH);
        // The whole image is drawn shifted so that (srcX, srcY) lands at (destX, destY), and the
        // clip keeps only srcW by srcH. Example: srcX 48 and destX 0 draws at -48.
        gfx.drawImage(img, destX - srcX, destY - srcY, 20);
        gfx.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Only setLoaded sets this flag to true; initBuffer and unload reset it to false.
     */
    public static boolean isLoaded() { return loaded; }
    public static void setLoaded(boolean v) { loaded = v; }
}
