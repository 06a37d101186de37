/*
 * Renders a scrolling map of 8-pixel tiles, plus overlays, into a 176x208 view using Nokia
 * DirectGraphics. setViewSize allocates a wrapping tile buffer with one extra tile on each side of
 * the view, and the view image itself. It reads tileSheet, palettes and tileData, so those must be
 * set before it is called. setCamera fills the whole buffer, while moveCamera redraws only the
 * buffer cells that scrolling exposes; both then copy the wrapped buffer into viewImage through
 * drawBackground. The tile, shape, icon and sparkle methods draw over viewImage in camera-relative
 * coordinates, and paint blits the finished view to the screen Graphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
	public GameCore game;
    
    public byte direction = 0; 
    public byte frameIndex = 0;
	
	/**
	 * Closed outline of the 176x208 view, five points with the last equal to the first, which
	 * paint fills translucently while the player state is 27.
	 */
	public int frameXs[] = { 0, 176, 176,   0,   0}; 
	public int frameYs[] = { 0,   0, 208, 208,   0 };
	
    /**
     * Ring buffer of map tiles: world pixel p is stored at buffer pixel p % bufferWidth, and
     * likewise vertically, so scrolling only rewrites the cells that change.
     */
    private Image tileBuffer;
    private Graphics tileBufferGraphics;
    
    /**
     * Composed frame: the background is copied from tileBuffer, then tiles, shapes and icons are
     * drawn over it; it is 16 pixels smaller than tileBuffer in each direction.
     */
    public Image viewImage;
    public Graphics viewGraphics;
    public DirectGraphics directGraphics;
       
    private int tileCols, tileRows;
    private int bufferWidth, bufferHeight;
    /**
     * World pixel of the tile buffer's scroll origin; it trails camX/camY by 8 pixels and is
     * clamped so the buffer never reaches past the map.
     */
    private int pixelX, pixelY;
    /**
     * World pixel at the view's top-left corner; every overlay subtracts it to get view
     * coordinates.
     */
    public int camX, camY;
    
    public Image tileSheet;
    /**
     * Per tile: td[0] and td[1] are the extents used by the rotation offsets and by the pixel-data
     * size, td[2] and td[3] the anchor offset, td[4..28] header bytes and td[29..] pixel data, all
     * copied into a PNG by buildTileImage.
     */
    public byte tileData[][];
    public byte palettes[][];
    /**
     * Map cells in row-major order with row length mapStride; bit 15 selects mirrorSheet, and the
     * low 15 bits give the tile's row in the sheet, where each tile is 8 pixels tall.
     */
    public short tileIndex[];
    public short altTileIndex[];
    public int mapStride;
    public int tileCount;
    public int mapWidth, mapHeight;
    
    private Image mirrorSheet;
    /**
     * PNG tiles built lazily by buildTileImage, indexed [palette][tile].
     */
    private Image tileCache[][];
    
    /**
     * Standard PNG file signature, the first bytes of every image built by buildTileImage.
     */
    private static final byte pngSignature[] = {
        (byte)137,80,78,71,13,10,26,10
    };
    
    private static final byte pngTransparency[] = {
        0,0,0,1, 116,82,78,83, 0,64,(byte)230,(byte)216,102
    };
    
    private static final byte pngEndChunk[] = {
         0,0,0,0, 73,69,78,68, (byte)174,66,96,(byte)130
    };
    
    public void setGame(GameCore game) {
    	this.game = game;
    } 
    
    public void setViewSize(int width, int height) {
        // Sizes are in tiles. The extra tile on each side is the 8-pixel margin that moveCamera
        // fills before it scrolls into view. With a 22x26 view the buffer is 24x28 tiles (192x224
        // pixels) and viewImage is 176x208.
        tileCols = width + 2;
        tileRows = height + 2;
        bufferWidth = (width + 2) << 3;
        bufferHeight = (height + 2) << 3;
        tileBuffer = Image.createImage(bufferWidth, bufferHeight);
        tileBufferGraphics = tileBuffer.getGraphics();
        viewImage = Image.createImage(bufferWidth - 16, bufferHeight - 16);
        viewGraphics = viewImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(viewGraphics);
        // horizontally mirrored copy of the tile sheet, used for tiles flagged with the high index bit
        Image temp = Image.createImage(8, tileSheet.getHeight());
        DirectUtils.getDirectGraphics(temp.getGraphics())
            .drawImage(tileSheet, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        // Image.createImage(Image) yields an immutable copy, which drawMapRegion then uses as a
        // tile source in the same way as tileSheet.
        mirrorSheet = Image.createImage(temp);
        // Sized from palettes and tileData as they are now; entries are filled on first use by
        // drawTile.
        tileCache = new Image[palettes.length][tileData.length];
    }
    
    // redraws a region of the wrapping tile buffer; b is the index offset of a neighbouring
    // tile, tiles equal to that neighbour are skipped (0 draws everything)
    private void drawMapRegion(int x, int y, int w, int h, int b) {
    	// ox/oy is the buffer column/row where the current ring period starts, and ix/iy is the
    	// map tile of buffer column/row 0 in that period. Example: with tileCols 24 and pixelX
    	// 200, ox is 1 and ix is 24, so buffer columns 1..23 hold map columns 25..47, and column
    	// 0, which lies left of ox, holds 48.
    	int ox = (pixelX >> 3) % tileCols;
        int oy = (pixelY >> 3) % tileRows;
        // rx/ry count how many rows of column ox (or columns of row oy) already hold the next
        // period, because moveCamera replaces a column over the 8 pixels of a tile step at
        // tileRows/8 rows per pixel. With tileRows 28 and pixelX & 7 equal to 4, the first 14 rows
        // of column ox already show the next map column.
        int rx = (pixelX & 7) * tileRows >> 3;
        int ry = (pixelY & 7) * tileCols >> 3;
        int ix = (pixelX >> 3) - ox;
        int iy = (pixelY >> 3) - oy;
        int dh, dw;
        // Walks the region in pieces that never cross a tile boundary, and the clip limits each
        // band to dh rows so that a partial band leaves its neighbours intact. Both cx and cy wrap
        // at the buffer size, so a region may run past the buffer edge.
        for (int cy = y; h > 0; h -= dh) {
            dh = 8 - (cy & 7);
            if (dh > h) {
            	dh = h;
            }
            tileBufferGraphics.setClip(0, cy, bufferWidth, dh);
            for (int cx = x, l = w; l > 0; l -= dw) {
                dw = 8 - (cx & 7);
                if (dw > l) {
                	dw = l;
                }
                int ti = ix + (cx >> 3);
                int tj = iy + (cy >> 3);
                // Cells before the ring start, and the first rx cells of column ox, belong to the
                // next period and so map tileCols further on; rows are handled the same way with
                // tileRows.
                if (cx >> 3 < ox || cx >> 3 == ox && cy >> 3 < rx) {
                	ti += tileCols;
                }
                if (cy >> 3 < oy || cy >> 3 == oy && cx >> 3 < ry) {
                	tj += tileRows;
                }
                int offset = ti + tj * mapStride;
                short index = tileIndex[offset];
                // b is the map distance to the tile this buffer cell showed one period earlier, so
                // a tile that has not changed is not redrawn.
                if (b == 0 || index != tileIndex[offset + b]) {
                    // The whole sheet is drawn shifted up by the mask result (the low 15 index
                    // bits times 8), which puts that tile's row on the cell; the sheet is 8 pixels
                    // wide, and the band clip keeps only this cell's rows.
                    tileBufferGraphics.drawImage(
                        (index & 32768) != 0 ? mirrorSheet : tileSheet,
                        cx & ~7, (cy & ~7) - ((index << 3) & 262136), 20);
                }
                if ((cx += dw) >= bufferWidth) {
                	cx -= bufferWidth;
                }
            }
            if ((cy += dh) >= bufferHeight) {
            	cy -= bufferHeight;
            }
        }
    }
    
    /**
     * Redraws a world-pixel rectangle after map cells change, clipped to the span the buffer
     * covers, from 16 pixels before camX/camY to bufferWidth/bufferHeight past it; if nothing is
     * left after clipping, it returns without drawing.
     */
    public void drawTileRegion(int x, int y, int w, int h) {
    	if (x < camX - 16) {
            w -= camX - 16 - x;
            x = camX - 16;
        }
        if (x + w > camX + bufferWidth) {
        	w = camX + bufferWidth - x;
        }
        if (w <= 0) {
        	return;
        }
        if (y < camY - 16) {
            h -= camY - 16 - y;
            y = camY - 16;
        }
        if (y + h > camY + bufferHeight) {
        	h = camY + bufferHeight - y;
        }
        if (h <= 0) {
        	return;
        }
        // World coordinates become buffer coordinates by modulo, matching the ring layout.
        drawMapRegion(x % bufferWidth, y % bufferHeight, w, h, 0);
    }
    
    private int clamp(int x, int xmin, int xmax) {
        if (x < xmin) {
        	return xmin;
        }
        if (x > xmax) {
        	return xmax;
        }
        return x;
    }
    
    private void drawBackground() {
        // Places the ring so that buffer pixel camX % bufferWidth lands at view x 0. With
        // bufferWidth 192 and camX 200, one copy at x -8 covers the view; with camX 300, copies at
        // -108 and 84 are needed across the wrap.
        for (int y = -camY % bufferHeight; y < bufferHeight - 16; y += bufferHeight) {
            for (int x = -camX % bufferWidth; x < bufferWidth - 16; x += bufferWidth) {
                viewGraphics.drawImage(tileBuffer, x, y, 20);
            }
        }
    }
    
    public void setCamera(int x, int y) {
    	// The camera range ends where the view's far edge meets the map edge. pixelX trails x by 8
    	// to give a tile of margin and is clamped so that the whole buffer lies inside the map.
    	// The short casts keep only 16 bits.
    	camX = (short)clamp(x, 0, mapWidth - bufferWidth + 16);
        camY = (short)clamp(y, 0, mapHeight - bufferHeight + 16);
        pixelX = (short)clamp(x - 8, 0, mapWidth - bufferWidth);
        pixelY = (short)clamp(y - 8, 0, mapHeight - bufferHeight);
        // Full redraw with b 0, because after a jump no buffer cell can be assumed to be current.
        drawMapRegion(0, 0, bufferWidth, bufferHeight, 0);
        drawBackground();
    }
    
    /**
     * Scrolls to (x, y) step by step, horizontal first, then vertical, then recopies the view.
     * Steps end on multiples of 8, so each step touches only one buffer column or row, and only
     * the newly exposed share of that column or row is drawn.
     */
    public void moveCamera(int x, int y) {
        for (x = clamp(x, 0, mapWidth - bufferWidth + 16); camX > x; ) {
            // Distance back to the previous multiple of 8: camX 21 gives 5, and camX 16 gives 8.
            int dx = camX - (camX - 1 & ~7);
            if (dx > camX - x) {
            	dx = camX - x;
            }
            camX -= dx;
            // pixelX only moves while the camera is at least 8 pixels inside its range; near the
            // map edges the buffer stays put and the view slides within its margin.
            if (camX >= 8 && camX < mapWidth - bufferWidth + 8) {
            	pixelX = pixelX - dx;
                // Pixel rows of the column to redraw, from the old progress point to the new one.
                // With tileRows 28, moving pixelX from 208 to 204 gives rx 112 and dw 224, so rows
                // 14..27 of buffer column 1 switch to the newly exposed map column. pixelX is
                // lowered first so that drawMapRegion classifies those rows with the new offset.
                int rx = (pixelX & 7) * tileRows & ~7;
                int dw = ((pixelX & 7) + dx) * tileRows & ~7;
                // b = tileCols compares each cell with the tile it held one period to the right.
                drawMapRegion((pixelX & ~7) % bufferWidth, rx, 8, dw - rx, tileCols);
            }
        }
        while (camX < x) {
            // Distance forward to the next multiple of 8: camX 16 gives 8, and camX 21 gives 3.
            int dx = (camX + 8 & -8) - camX;
            if (dx > x - camX) {
            	dx = x - camX;
            }
            camX += dx;
            if (camX > 8 && camX <= mapWidth - bufferWidth + 8) {
                int rx = (pixelX & 7) * tileRows & -8;
                int dw = ((pixelX & 7) + dx) * tileRows & -8;
                // cx keeps the column being replaced, because pixelX reaches the next tile when
                // (pixelX & 7) + dx is 8. pixelX is still advanced before the call, so the rows
                // below the new threshold count as the next period.
                int cx = pixelX;
                pixelX += dx;
                drawMapRegion((cx & ~7) % bufferWidth, rx, 8, dw - rx, -tileCols);
            }
        }
        // The vertical passes mirror the horizontal ones with rows and columns swapped; their b is
        // mapStride * tileRows, one ring period of map rows.
        for (y = clamp(y, 0, mapHeight - bufferHeight + 16); camY > y; ) {
            int dy = camY - (camY - 1 & ~7);
            if (dy > camY - y) {
            	dy = camY - y;
            }
            camY -= dy;
            if (camY >= 8 && camY < mapHeight - bufferHeight + 8) {
                pixelY = pixelY - dy;
                int ry = (pixelY & 7) * tileCols & ~7;
                int dh = ((pixelY & 7) + dy) * tileCols & ~7;
                drawMapRegion(ry, (pixelY & ~7) % bufferHeight, dh - ry, 8, mapStride * tileRows);
            }
        }
        while (camY < y) {
            int dy = (camY + 8 & -8) - camY;
            if (dy > y - camY) {
            	dy = y - camY;
            }
            camY += dy;
            if (camY > 8 && camY <= mapHeight - bufferHeight + 8) {
                int ry = (pixelY & 7) * tileCols & -8;
                int dh = ((pixelY & 7) + dy) * tileCols & -8;
                int cy = pixelY;
                pixelY += dy;
                drawMapRegion(ry, (cy & ~7) % bufferHeight, dh - ry, 8, -mapStride * tileRows);
            }
        }
        drawBackground();
    }

    // assembles a PNG from the tile's header and pixel data and the chosen palette
    public void buildTileImage(int i, int j) {
        byte td[] = tileData[i];
        byte pl[] = palettes[j];
        // Pixel-data length from td[0] and td[1]: with 16 and 16 it is 17 * 16 + 23 = 295 bytes,
        // making the file 838 + 295 = 1133. The 838 is the sum of the fixed parts below: 8
        // signature, 25 header, 780 palette, and the 13 and 12 bytes of the two constant tables.
        int idatChunkLength = (td[0] + 1) * td[1] + 23;
        byte image[] = new byte[838 + idatChunkLength];
        // Every part is copied verbatim and no checksum is computed here, so the stored bytes must
        // already form valid PNG data.
        int c = 0;
        for (int x = 0; x < 8; x++)
            image[c++] = pngSignature[x];
        for (int x = 0; x < 25; x++)
            image[c++] = td[x + 4];
        for (int x = 0; x < 780; x++)
            image[c++] = pl[x];
        for (int x = 0; x < 13; x++)
            image[c++] = pngTransparency[x];
        for (int x = 0; x < idatChunkLength; x++)
            image[c++] = td[x + 29];
        for (int x = 0; x < 12; x++)
            image[c++] = pngEndChunk[x];
        // Cached under palette first, then tile, the same order drawTile reads.
        tileCache[j][i] = Image.createImage(image, 0, image.length);
    }
    
    /**
     * Fills a translucent polygon over one of several fixed map areas, chosen by
     * GameCore.currentMap and beam; the points are world pixels minus the camera.
     */
    public void drawOverlayShape(int points, int beam){
    	try{
	    	// The caller must pass a point count that fits the branch taken for the current map
	    	// and beam. Too small a count throws and is caught below. For any other map or beam
	    	// all points stay at 0, so nothing visible is filled.
	    	int[] pointsXx=new int[points];
	        int[] pointsYy=new int[points];
	
	        viewGraphics.setColor(0xFFFFFF);
	        
	        // Points set per branch: map 1 sets 7, map 2 beam 1 sets 32, map 2 beam 2 sets 9, map
	        // 4 beam 1 sets 15, map 4 beam 2 sets 13 and map 5 sets 6; in each branch the last
	        // point repeats the first.
	        if (GameCore.currentMap == 1) {
	            pointsXx[0] = 1846 - camX;
	            pointsYy[0] = 152 - camY;
	            pointsXx[1] = 1854 - camX;
	            pointsYy[1] = 148 - camY;
	            pointsXx[2] = 1882 - camX;
	            pointsYy[2] = 148 - camY;
	            pointsXx[3] = 1890 - camX;
	            pointsYy[3] = 152 - camY;
	            pointsXx[4] = 1890 - camX;
	            pointsYy[4] = 250 - camY;
	            pointsXx[5] = 1776 - camX;
	            pointsYy[5] = 250 - camY;
	            pointsXx[6] = 1846 - camX;
	            pointsYy[6] = 152 - camY;
	
	        } else if (GameCore.currentMap == 2 && beam == 1) {
	            pointsXx[0] = 870 - camX;
	            pointsYy[0] = 104 - camY;
	            pointsXx[1] = 872 - camX;
	            pointsYy[1] = 101 - camY;
	            pointsXx[2] = 880 - camX;
	            pointsYy[2] = 99 - camY;
	            pointsXx[3] = 888 - camX;
	            pointsYy[3] = 101 - camY;
	            pointsXx[4] = 891 - camX;
	            pointsYy[4] = 104 - camY;
	            pointsXx[5] = 891 - camX;
	            pointsYy[5] = 115 - camY;
	            pointsXx[6] = 902 - camX;
	            pointsYy[6] = 104 - camY;
	            pointsXx[7] = 904 - camX;
	            pointsYy[7] = 101 - camY;
	            pointsXx[8] = 912 - camX;
	            pointsYy[8] = 99 - camY;
	            pointsXx[9] = 920 - camX;
	            pointsYy[9] = 101 - camY;
	            pointsXx[10] = 923 - camX;
	            pointsYy[10] = 104 - camY;
	            pointsXx[11] = 923 - camX;
	            pointsYy[11] = 115 - camY;
	            pointsXx[12] = 935 - camX;
	            pointsYy[12] = 104 - camY;
	            pointsXx[13] = 936 - camX;
	            pointsYy[13] = 101 - camY;
	            pointsXx[14] = 944 - camX;
	            pointsYy[14] = 99 - camY;
	            pointsXx[15] = 951 - camX;
	            pointsYy[15] = 101 - camY;
	            pointsXx[16] = 955 - camX;
	            pointsYy[16] = 104 - camY;
	            pointsXx[17] = 955 - camX;
	            pointsYy[17] = 115 - camY;
	            pointsXx[18] = 968 - camX;
	            pointsYy[18] = 104 - camY;
	            pointsXx[19] = 970 - camX;
	            pointsYy[19] = 101 - camY;
	            pointsXx[20] = 978 - camX;
	            pointsYy[20] = 99 - camY;
	            pointsXx[21] = 985 - camX;
	            pointsYy[21] = 101 - camY;
	            pointsXx[22] = 988 - camX;
	            pointsYy[22] = 104 - camY;
	            pointsXx[23] = 988 - camX;
	            pointsYy[23] = 144 - camY;
	            
	            pointsXx[24] = 970 - camX;
	            pointsYy[24] = 176 - camY;
	            pointsXx[25] = 937 - camX;
	            pointsYy[25] = 173 - camY;
	            pointsXx[26] = 905 - camX;
	            pointsYy[26] = 255 - camY;
	            pointsXx[27] = 855 - camX;
	            pointsYy[27] = 255 - camY;
	            pointsXx[28] = 855 - camX;
	            pointsYy[28] = 159 - camY;
	            pointsXx[29] = 820 - camX;
	            pointsYy[29] = 159 - camY;
	            pointsXx[30] = 870 - camX;
	            pointsYy[30] = 104 - camY;
	            pointsXx[31] = 870 - camX;
	            pointsYy[31] = 104 - camY;
	        } else if (GameCore.currentMap == 2 && beam == 2) {
	            pointsXx[0] = 1701 - camX;
	            pointsYy[0] = 169 - camY;
	            pointsXx[1] = 1703 - camX;
	            pointsYy[1] = 165 - camY;
	            pointsXx[2] = 1712 - camX;
	            pointsYy[2] = 163 - camY;
	            pointsXx[3] = 1720 - camX;
	            pointsYy[3] = 165 - camY;
	            pointsXx[4] = 1722 - camX;
	            pointsYy[4] = 169 - camY;
	            pointsXx[5] = 1722 - camX;
	            pointsYy[5] = 207 - camY;
	            pointsXx[6] = 1703 - camX;
	            pointsYy[6] = 247 - camY;
	            pointsXx[7] = 1633 - camX;
	            pointsYy[7] = 247 - camY;
	            pointsXx[8] = 1701 - camX;
	            pointsYy[8] = 169 - camY;
	        } else if (GameCore.currentMap == 4 && beam == 1) {
	            pointsXx[0] = 364 - camX;
	            pointsYy[0] = 17 - camY;
	            pointsXx[1] = 367 - camX;
	            pointsYy[1] = 15 - camY;
	            pointsXx[2] = 375 - camX;
	            pointsYy[2] = 12 - camY;
	            pointsXx[3] = 383 - camX;
	            pointsYy[3] = 15 - camY;
	            pointsXx[4] = 386 - camX;
	            pointsYy[4] = 18 - camY;
	            pointsXx[5] = 386 - camX;
	            pointsYy[5] = 57 - camY;
	            pointsXx[6] = 378 - camX;
	            pointsYy[6] = 81 - camY;
	            pointsXx[7] = 346 - camX;
	            pointsYy[7] = 81 - camY;
	            pointsXx[8] = 281 - camX;
	            pointsYy[8] = 233 - camY;
	            pointsXx[9] = 257 - camX;
	            pointsYy[9] = 233 - camY;
	            pointsXx[10] = 257 - camX;
	            pointsYy[10] = 255 - camY;
	            pointsXx[11] = 201 - camX;
	            pointsYy[11] = 255 - camY;
	            pointsXx[12] = 201 - camX;
	            pointsYy[12] = 233 - camY;
	            pointsXx[13] = 186 - camX;
	            pointsYy[13] = 233 - camY;
	            pointsXx[14] = 364 - camX;
	            pointsYy[14] = 17 - camY;
	
	        } else if (GameCore.currentMap == 4 && beam == 2) {
	            pointsXx[0] = 1918 - camX;
	            pointsYy[0] = 129 - camY;
	            pointsXx[1] = 1920 - camX;
	            pointsYy[1] = 125 - camY;
	            pointsXx[2] = 1952 - camX;
	            pointsYy[2] = 125 - camY;
	            pointsXx[3] = 1954 - camX;
	            pointsYy[3] = 129 - camY;
	            pointsXx[4] = 1954 - camX;
	            pointsYy[4] = 142 - camY;
	            pointsXx[5] = 1966 - camX;
	            pointsYy[5] = 129 - camY;
	            pointsXx[6] = 1968 - camX;
	            pointsYy[6] = 125 - camY;
	            pointsXx[7] = 2001 - camX;
	            pointsYy[7] = 125 - camY;
	            pointsXx[8] = 2003 - camX;
	            pointsYy[8] = 129 - camY;
	            pointsXx[9] = 2003 - camX;
	            pointsYy[9] = 182 - camY;
	            pointsXx[10] = 1962 - camX;
	            pointsYy[10] = 225 - camY;
	            pointsXx[11] = 1828 - camX;
	            pointsYy[11] = 225 - camY;
	            pointsXx[12] = 1918 - camX;
	            pointsYy[12] = 129 - camY;
	        } else if (GameCore.currentMap == 5) {
	
	            pointsXx[0] = 151 - camX;
	            pointsYy[0] = 127 - camY;
	            pointsXx[1] = 153 - camX;
	            pointsYy[1] = 125 - camY;
	            pointsXx[2] = 175 - camX;
	            pointsYy[2] = 125 - camY;
	            pointsXx[3] = 175 - camX;
	            pointsYy[3] = 255 - camY;
	            pointsXx[4] = 37 - camX;
	            pointsYy[4] = 255 - camY;
	            pointsXx[5] = 151 - camX;
	            pointsYy[5] = 127 - camY;
	        }
	        // Alpha 0x33 keeps the fill mostly transparent. The full array length is used, so a
	        // count larger than the branch sets adds extra points at (0, 0) relative to the view.
	        directGraphics.fillPolygon(pointsXx, 0, pointsYy, 0, pointsXx.length, 0x33EEEEEE);
	        pointsXx=null;
	        pointsYy=null;
        }catch(Exception e){
        	System.out.println(beam+" fgsgfsfsd "+e);
        }
    }
    
    /**
     * Draws four 30x30 cells from iconSheet at offsets (-5,-8), (-25,-8), (-20,-18) and (-5,-18)
     * from the world point. Each cell is cut out by a 30x30 clip with the sheet shifted left 30
     * pixels per frame; the frames are selectionNumber, 4 minus it, 2 minus it and 3 minus it, so
     * selectionNumber 1 shows frames 1, 3, 1 and 2. After each cell the clip is reset to the full
     * view.
     */
    public void drawSelectionIcons(int tileX,int tileY,int selectionNumber){
		viewGraphics.setClip(-camX + tileX - 5, -camY + tileY - 8, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet , -camX + tileX - (selectionNumber) * 30 - 5, -camY + tileY - 8, 20);
		viewGraphics.setClip(0, 0, 176, 208);
		
		viewGraphics.setClip(-camX + tileX -25, -camY + tileY - 8, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet , -camX + tileX - (4 - selectionNumber) * 30-25, -camY + tileY - 8, 20);
		viewGraphics.setClip(0, 0, 176, 208);
		
		viewGraphics.setClip(-camX + tileX- 20, -camY + tileY - 18, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet , -camX + tileX - (2 - selectionNumber) * 30-20, -camY + tileY - 18, 20);
		viewGraphics.setClip(0, 0, 176, 208);
		
		viewGraphics.setClip(-camX + tileX-5, -camY + tileY - 18, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet , -camX + tileX - (3 - selectionNumber) * 30-5, -camY + tileY - 18, 20);
		viewGraphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Same four cells as drawSelectionIcons, but (iconX, iconY) are already view coordinates, and
     * every cell is raised by offsetY.
     */
    public void drawSelectionIconsOffset(int iconX,int iconY,int selectionNumber,int offsetY){
		viewGraphics.setClip(iconX - 5, iconY - 8-offsetY, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet, iconX - (selectionNumber) * 30 - 5, iconY - 8-offsetY, 20);
		viewGraphics.setClip(0, 0, 176, 208);
		
		viewGraphics.setClip(iconX -25, iconY - 8-offsetY, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet, iconX - (4 - selectionNumber) * 30-25, iconY - 8-offsetY, 20);
		viewGraphics.setClip(0, 0, 176, 208);
		
		viewGraphics.setClip(iconX- 20, iconY - 18-offsetY, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet, iconX - (2 - selectionNumber) * 30-20, iconY - 18-offsetY, 20);
		viewGraphics.setClip(0, 0, 176, 208);
		
		viewGraphics.setClip(iconX-5, iconY - 18-offsetY, 30, 30);
		viewGraphics.drawImage(
		        GameCore.iconSheet, iconX - (3 - selectionNumber) * 30-5, iconY - 18-offsetY, 20);
		viewGraphics.setClip(0, 0, 176, 208);
    }
    
    public void drawSparkles(int tileX,int tileY){
		// A fresh Random on each call, so the positions change every frame.
		Random rnd = new Random();
		// particle count depends on the effect timer
		for(int i=0;i<(game.player.stateTimer <= 10 ? 5 : 10 - game.player.stateTimer / 4);i++){
    		
    		int newX=0,newY=0;
	    	
	        // Random spread of 0..60 by 0..50 pixels; it is halved and subtracted, so particles
	        // scatter up and left of the point, and they also rise 3 pixels per timer tick.
	        newX += Math.abs(rnd.nextInt() >>> 1) % 61;
	        newY += Math.abs(rnd.nextInt() >>> 1) % 51;
	    	
	        // Each iteration draws two sparkles 20 pixels apart vertically, each a random one of
	        // four 13-pixel frames cut from sparkleSheet by a 13x13 clip.
	        viewGraphics.setClip(
	                -camX + (GameCore.originX + tileX) - (newX / 2), 
	                -camY + (GameCore.originY + tileY) - (newY / 2) - (game.player.stateTimer*3), 
	                13, 13);
	        int frame = Math.abs(rnd.nextInt() >>> 1) % 4;
	        viewGraphics.drawImage(GameCore.sparkleSheet, 
	                -camX + (GameCore.originX + tileX)
	                - (newX / 2) - (frame * 13), 
	                -camY + (GameCore.originY + tileY)
	                - (newY / 2) - (game.player.stateTimer*3), 
	                20);
	        viewGraphics.setClip(0, 0, 176, 208);
	        
	        viewGraphics.setClip(-camX + (GameCore.originX + tileX) - (newX / 2), 
	                -camY + (GameCore.originY + tileY) - (newY / 2) - (game.player.stateTimer*3)+20, 13, 13);
	        frame = Math.abs(rnd.nextInt() >>> 1) % 4;
	        viewGraphics.drawImage(GameCore.sparkleSheet, 
	                -camX + (GameCore.originX + tileX)
	                - (newX / 2) - (frame * 13), 
	                -camY + (GameCore.originY + tileY)
	                - (newY / 2) - (game.player.stateTimer*3)+20, 
	                20);
	        viewGraphics.setClip(0, 0, 176, 208);
    	}
    }
    
    /**
     * Tints the top 176x168 of the view, but only on frame 11 of player state 44.
     */
    public void drawBorderIfReady(){
    	if(game.player.state==44){
    		if(game.player.frame==11){
    			int[] borderXx={0,176,176,0,0};
    		    int[] borderYy={0,0,168,168,0};
    			directGraphics.fillPolygon(borderXx, 0, borderYy, 0, borderXx.length, 0x33EEEEEE);
    			borderXx=null;
    			borderYy=null;
    		}
    	}
    }
    
    /**
     * Otherwise, tileNumber selects tileData, bg selects the palette and dir one of eight
     * orientations; any exception is written as text at (0, 20) instead of being thrown.
     */
    public void drawTile(int tileX,int tileY,int tileNumber,int bg,int dir) {
    	try{
    		viewGraphics.setColor(0xFFFFFF);
    		if(tileX==-1){
    			// a tileX of -1 draws a 32x72 sprite frame at (tileY, tileNumber), frame index bg
    			viewGraphics.setClip(-camX + tileY, -camY + tileNumber, 32, 72);
				viewGraphics.drawImage(
				        GameCore.spriteSheet , -camX + tileY - (bg) * 32, -camY + tileNumber, 20);
				viewGraphics.setClip(0, 0, 176, 208);
    		}else{
    			byte td[] = tileData[tileNumber];
                // The PNG for this tile and palette is built on first use and reused afterwards.
                if (tileCache[bg][tileNumber] == null)
                    buildTileImage(tileNumber, bg);
                if (dir == 0) {
                	// td[2] and td[3] are subtracted so that this pixel of the tile lands on
                	// (tileX, tileY).
                	viewGraphics.drawImage(tileCache[bg][tileNumber], tileX - camX - td[2], tileY - camY - td[3], 20);
                } else {
                    int ox = 0;
                    int oy = 0;
                    int r = 0;
                    // Each case recomputes where that anchor lies in the transformed image, with
                    // td[0] and td[1] trading roles in the 90 and 270 degree cases. At 180
                    // degrees, the anchor (td[2], td[3]) of a td[0] by td[1] tile moves to (td[0]
                    // - td[2], td[1] - td[3]). A dir outside 1..7 draws the tile untransformed
                    // with no offset.
                    switch (dir) {
	                    case 1:
	                        ox = td[1] - td[3];
	                        oy = td[2];
	                        r = 270;
	                        break;
	                    case 2:
	                        ox = td[0] - td[2];
	                        oy = td[1] - td[3];
	                        r = 180;
	                        break;
	                    case 3:
	                        ox = td[3];
	                        oy = td[0] - td[2];
	                        r = 90;
	                        break;
	                    case 4:
	                        ox = td[0] - td[2];
	                        oy = td[3];
	                        // The values 16474 and 8282 add a 90 degree rotation to FLIP_VERTICAL
	                        // and FLIP_HORIZONTAL.
	                        r = DirectGraphics.FLIP_HORIZONTAL;
	                        break;
	                    case 5:
	                        ox = td[2];
	                        oy = td[1] - td[3];
	                        r = DirectGraphics.FLIP_VERTICAL;
	                        break;
	                    case 6:
	                        ox = td[3];
	                        oy = td[2];
	                        r = 16474;
	                        break;
	                    case 7:
	                        ox = td[1] - td[3];
	                        oy = td[0] - td[2];
	                        r = 8282;
	                        break;
                    }
                    directGraphics.drawImage(tileCache[bg][tileNumber], 
                    		tileX - camX - ox, tileY - camY - oy, 20, r);
                }
    		}
    	}catch(Exception e){
            viewGraphics.setColor(0xFFFFFF);
            viewGraphics.drawString(""+e, 0, 20, 20);
        }
    }
    
    /**
     * In player state 27 the tint is drawn into viewImage itself, not onto g, before the view is
     * blitted at (x, y).
     */
    public void paint(Graphics g, int x, int y) {
    	if(game.player.state==27){
			directGraphics.fillPolygon(frameXs, 0, frameYs, 0, 5, 0x33EEEEEE);
		}
        g.drawImage(viewImage, x, y, 20);
    }
}
